/*
 * Replaces the server's handling of the atlas remove-marker packet. The original handler is
 * cancelled, and the map id, decoration hash and custom flag go to CartographyActions.removeMarker
 * for the sending player.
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

import pepjebs.mapatlases.networking.C2SRemoveMarkerPacket;

@Mixin(value = C2SRemoveMarkerPacket.class, remap = false)
public abstract class AtlasRemoveMarkerPacketMixin {
    @Shadow @Final private int decoHash;
    @Shadow @Final private String mapId;
    @Shadow @Final private boolean isCustom;

    @Inject(method = "handle", at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$chargeShears(ChannelHandler.Context context, CallbackInfo callback) {
        // Cancelled unconditionally, so packets without a ServerPlayer sender are dropped.
        callback.cancel();
        if (context.getSender() instanceof ServerPlayer player) {
            // isCustom is true when sent from the custom-decoration delete button and false from
            // the vanilla marker button.
            CartographyActions.removeMarker(player, this.mapId, this.decoHash, this.isCustom);
        }
    }
}
