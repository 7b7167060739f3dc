/*
 * Lets NetherMapCompat choose the atlas slice used during MapAtlasesServerEvents.onPlayerTick.
 * Each getSelectedSlice call in that method is wrapped: the original slice is computed first, then
 * passed with the ticking player and the atlas stack to NetherMapCompat.initialSlice.
 */
package org.cysalor.bettermapatlases.compat.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.cysalor.bettermapatlases.compat.NetherMapCompat;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import pepjebs.mapatlases.lifecycle.MapAtlasesServerEvents;
import pepjebs.mapatlases.utils.Slice;

@Mixin(value = MapAtlasesServerEvents.class, remap = false)
public abstract class AtlasServerEventsMixin {
    /**
     * player is taken from onPlayerTick's own parameters, which WrapOperation allows after the
     * Operation. NetherMapCompat.initialSlice gets the slice from the original call and returns
     * the one actually used.
     */
    @WrapOperation(method = "onPlayerTick", at = @At(value = "INVOKE",
            target = "Lpepjebs/mapatlases/item/MapAtlasItem;getSelectedSlice(" +
                    "Lnet/minecraft/world/item/ItemStack;" +
                    "Lnet/minecraft/resources/ResourceKey;)" +
                    "Lpepjebs/mapatlases/utils/Slice;"))
    private static Slice accurateMaps$initializeCaveLayer(ItemStack atlas,
                                                          ResourceKey<Level> dimension,
                                                          Operation<Slice> original,
                                                          Player player) {
        // Whatever initialSlice returns, including the unchanged original, replaces the
        // getSelectedSlice result in onPlayerTick. The dimension argument goes only to the
        // original call, not to initialSlice.
        return NetherMapCompat.initialSlice(player, atlas, original.call(atlas, dimension));
    }
}
