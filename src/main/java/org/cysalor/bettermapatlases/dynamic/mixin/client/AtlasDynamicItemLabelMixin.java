/*
 * Wraps each Component.translatable call in MapAtlasItem's appendHoverText so that the atlas
 * tooltip shows an auto label instead of the raw sentinel height. When the key is the tooltip
 * slice message and its single Integer argument passes SurveyAtlas.isAutoHeight, a component built
 * by Component.m_237115_ from the auto key is returned. Every other call goes to the original.
 */
package org.cysalor.bettermapatlases.dynamic.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.cysalor.bettermapatlases.dynamic.SurveyAtlas;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import pepjebs.mapatlases.item.MapAtlasItem;

@Mixin(value = MapAtlasItem.class, remap = false)
public abstract class AtlasDynamicItemLabelMixin {
    @WrapOperation(
            method = "appendHoverText", // NoSonar
            remap = true,
            at = @At(
                    value = "INVOKE",
                    remap = true,
                    target = "Lnet/minecraft/network/chat/Component;"
                            + "translatable(Ljava/lang/String;"
                            + "[Ljava/lang/Object;)"
                            + "Lnet/minecraft/network/chat/MutableComponent;"
            )
    )
    private MutableComponent accurateMaps$hideSentinel(
            String key,
            Object[] arguments,
            Operation<MutableComponent> original
    ) {
        // All four conditions must hold. Other tooltip lines, and slices with numeric heights,
        // render unchanged.
        if (key.equals("item.map_atlases.atlas.tooltip_slice")
                && arguments.length == 1
                && arguments[0] instanceof Integer height
                && SurveyAtlas.isAutoHeight(height)) {
            return Component.m_237115_("better_map_atlases.slice.auto");
        }
        return original.call(key, arguments);
    }
}
