/*
 * Replaces PinButton.placePin, which the atlas screen's pin paths call, with a request. If the
 * local player carries a banner, a C2SMarkerPacket with the position and map string id goes to the
 * server, where AtlasAddPinPacketMixin hands it to CartographyActions.addPin.
 */
package org.cysalor.bettermapatlases.cartography.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ColumnPos;

import org.cysalor.bettermapatlases.cartography.CartographyActions;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pepjebs.mapatlases.client.screen.PinButton;
import pepjebs.mapatlases.networking.C2SMarkerPacket;
import pepjebs.mapatlases.networking.MapAtlasesNetworking;
import pepjebs.mapatlases.utils.MapDataHolder;

@Mixin(value = PinButton.class, remap = false)
public abstract class AtlasPinButtonMixin {
    @Inject(method = "placePin", at = @At("HEAD"), cancellable = true)
    private static void betterMapAtlases$requestBannerPin(MapDataHolder map,
            ColumnPos pos,
            String ignoredName,
            int ignoredIcon,
            CallbackInfo callback) {
        callback.cancel();
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        // Without a banner only banner_required is shown; the name and icon arguments are never
        // used, and the packet's third field is null.
        if (CartographyActions.findBanner(player).m_41619_()) {
            CartographyActions.message(player, "banner_required");
            return;
        }

        MapAtlasesNetworking.CHANNEL.sendToServer(new C2SMarkerPacket(pos, map.stringId, null));
    }
}
