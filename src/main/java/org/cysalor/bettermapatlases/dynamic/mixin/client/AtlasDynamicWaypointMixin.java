/*
 * While Xaero waypoints load, each auto slice reports Integer.MAX_VALUE in place of its
 * heightOrTop value. Every other slice goes through the original call, so markers on auto slices
 * get no real height limit.
 */
package org.cysalor.bettermapatlases.dynamic.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.cysalor.bettermapatlases.dynamic.SurveyAtlas;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import pepjebs.mapatlases.integration.XaeroMinimapCompat;
import pepjebs.mapatlases.utils.Slice;

@Mixin(value = XaeroMinimapCompat.class, remap = false)
public abstract class AtlasDynamicWaypointMixin {

    @WrapOperation(method = "loadXaeroWaypoints",
                   at = @At(value = "INVOKE",
                            target = "Lpepjebs/mapatlases/utils/Slice;heightOrTop()I"))
    private static int accurateMaps$logicalMarkerHeight(
            Slice slice,
            Operation<Integer> original) {
        return SurveyAtlas.isAutoSlice(slice)
                ? Integer.MAX_VALUE
                : original.call(slice);
    }
}
