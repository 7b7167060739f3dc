/*
 * Changes MapType only for MapType.VANILLA. getHeight can be overridden by a height that
 * NetherMapCompat has stored, and newly created or reused map items are tagged with the atlas's
 * height hint. Data that SurveyAtlas manages keeps the original getHeight result. A hint is
 * ignored when it is null, when SurveyAtlas treats it as auto height, or when m_41619_ is true for
 * the returned stack.
 */
package org.cysalor.bettermapatlases.compat.mixin;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.cysalor.bettermapatlases.compat.NetherMapCompat;
import org.cysalor.bettermapatlases.dynamic.SurveyAtlas;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pepjebs.mapatlases.utils.MapType;

@Mixin(value = MapType.class, remap = false)
public abstract class AtlasMapTypeMixin {
    @Inject(method = "getHeight", at = @At("HEAD"), cancellable = true)
    private void accurateMaps$bnmSlice(MapItemSavedData data,
                                       CallbackInfoReturnable<Integer> callback) {
        // The cast to Object lets the mixin compare its own instance with the enum constant; other
        // map types and managed data fall through to the original method.
        if ((Object) this != MapType.VANILLA || SurveyAtlas.isManaged(data))
            return;
        Integer expected = NetherMapCompat.getHeight(data);
        // A null result means no stored height, so the original computation runs; otherwise the
        // stored value is returned without running the method body.
        if (expected != null)
            callback.setReturnValue(expected);
    }

    @Inject(method = "createNewMapItem", at = @At("RETURN"))
    private void accurateMaps$propagateHeight(int x, int z, byte scale, Level level,
                                              Integer yHint, ItemStack atlasStack,
                                              CallbackInfoReturnable<ItemStack> callback) {
        if ((Object) this != MapType.VANILLA || yHint == null
                || SurveyAtlas.isAutoHeight(yHint) || callback.getReturnValue().m_41619_())
            return;
        // Passes the hint and the negation of level.m_6042_().f_63856_() as the last argument. The
        // stack is the one createNewMapItem returns, so callers receive it after initializeCreated
        // has run.
        NetherMapCompat.initializeCreated(level, callback.getReturnValue(), yHint,
                !level.m_6042_().f_63856_());
    }

    @Inject(method = "createExistingMapItem", at = @At("RETURN"))
    private void accurateMaps$restoreItemHeight(int mapId, Integer yHint,
                                                CallbackInfoReturnable<ItemStack> callback) {
        if ((Object) this != MapType.VANILLA || yHint == null
                || SurveyAtlas.isAutoHeight(yHint) || callback.getReturnValue().m_41619_())
            return;
        // Existing maps get no level here, so the hint is written straight into the returned
        // stack: the hint is stored under "yLevel" and true under "forceCave". For example, a hint
        // of 40 yields yLevel 40.
        callback.getReturnValue().m_41784_().m_128405_("yLevel", yHint);
        callback.getReturnValue().m_41784_().m_128379_("forceCave", true);
    }
}
