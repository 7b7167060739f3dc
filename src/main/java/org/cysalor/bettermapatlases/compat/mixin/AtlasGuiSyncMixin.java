/*
 * When MapAtlasItem.syncAndOpenGui calls updateMapDataAndSync for a map holder, a height sync is
 * first requested for that holder's data and the player. The original update then runs with the
 * same arguments.
 */
package org.cysalor.bettermapatlases.compat.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.cysalor.bettermapatlases.compat.NetherMapCompat;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import pepjebs.mapatlases.item.MapAtlasItem;
import pepjebs.mapatlases.utils.MapDataHolder;
import pepjebs.mapatlases.utils.TriState;

@Mixin(value = MapAtlasItem.class, remap = false)
public abstract class AtlasGuiSyncMixin {
    @WrapOperation(method = "syncAndOpenGui", at = @At(value = "INVOKE",
            target = "Lpepjebs/mapatlases/utils/MapAtlasesAccessUtils;updateMapDataAndSync(" +
                    "Lpepjebs/mapatlases/utils/MapDataHolder;" +
                    "Lnet/minecraft/server/level/ServerPlayer;" +
                    "Lnet/minecraft/world/item/ItemStack;" +
                    "Lpepjebs/mapatlases/utils/TriState;)V"))
    private static void accurateMaps$syncEveryPageHeight(MapDataHolder holder, ServerPlayer player,
                                                         ItemStack atlas, TriState carried,
                                                         Operation<Void> original) {
        // The request is issued before the original call, so it comes ahead of the map data update
        // for the same holder. Because the wrap applies to every updateMapDataAndSync call site in
        // syncAndOpenGui, each holder synced there gets the request.
        NetherMapCompat.requestHeightSync(holder.data, player);
        original.call(holder, player, atlas, carried);
    }
}
