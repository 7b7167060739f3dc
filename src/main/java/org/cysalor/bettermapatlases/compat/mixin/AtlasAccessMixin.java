/*
 * Hooks two static methods of MapAtlasesAccessUtils so that NetherMapCompat can act on atlas map
 * data. Before findMapFromItemStack runs, the stack and its level go to
 * NetherMapCompat.importItem. When syncMapDataToClient builds an update packet for a map, that
 * packet and its data go to NetherMapCompat.includeHeightInPacket before the packet is returned to
 * the caller.
 */
package org.cysalor.bettermapatlases.compat.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.cysalor.bettermapatlases.compat.NetherMapCompat;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pepjebs.mapatlases.utils.MapAtlasesAccessUtils;
import pepjebs.mapatlases.utils.MapDataHolder;

@Mixin(value = MapAtlasesAccessUtils.class, remap = false)
public abstract class AtlasAccessMixin {
    @Inject(method = "findMapFromItemStack", at = @At("HEAD"))
    private static void accurateMaps$importBeforeAtlas(Level level, ItemStack stack,
                                                       CallbackInfoReturnable<MapDataHolder> callback) {
        // Runs at HEAD, so whatever importItem does to the stack or level is done before the
        // lookup reads them; the lookup's return value is left untouched.
        NetherMapCompat.importItem(level, stack);
    }

    @WrapOperation(method = "syncMapDataToClient", remap = false,
            at = @At(value = "INVOKE", remap = true,
                    target = "Lnet/minecraft/world/level/saveddata/maps/MapItemSavedData;" +
                            "getUpdatePacket(ILnet/minecraft/world/entity/player/Player;)" +
                            "Lnet/minecraft/network/protocol/Packet;"))
    private static Packet<?> accurateMaps$includeAtlasHeight(MapItemSavedData data,
                                                              int id, Player player,
                                                              Operation<Packet<?>> original) {
        var packet = original.call(data, id, player);
        // The original packet is built first and then passed together with its data, so
        // includeHeightInPacket works on the same packet object that syncMapDataToClient receives;
        // no replacement packet is returned.
        NetherMapCompat.includeHeightInPacket(data, packet);
        return packet;
    }
}
