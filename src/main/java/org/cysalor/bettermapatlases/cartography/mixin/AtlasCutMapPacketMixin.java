/*
 * Replaces the server's handling of the atlas remove-map packet by cancelling the original handler
 * and passing the sending player and map id to CartographyActions.cutMap.
 */
package org.cysalor.bettermapatlases.cartography.mixin;

import net.mehvahdjukaar.moonlight.api.platform.network.ChannelHandler;
import net.minecraft.server.level.ServerPlayer;

import org.cysalor.bettermapatlases.cartography.CartographyActions;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pepjebs.mapatlases.networking.C2SRemoveMapPacket;

@Mixin(value = C2SRemoveMapPacket.class, remap = false)
public abstract class AtlasCutMapPacketMixin {
    @Shadow @Final private int mapId;

    @Inject(method = "handle", at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$chargeShears(ChannelHandler.Context context, CallbackInfo callback) {
        // The original never runs; a packet whose sender is not a ServerPlayer does nothing at
        // all.
        callback.cancel();
        if (context.getSender() instanceof ServerPlayer player) {
            // cutMap receives the numeric map id, unlike the string id carried by the add and
            // remove-marker packets.
            CartographyActions.cutMap(player, this.mapId);
        }
    }
}
