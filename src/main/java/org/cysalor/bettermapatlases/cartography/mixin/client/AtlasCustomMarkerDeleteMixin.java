/*
 * Routes deletion of Moonlight custom markers from the atlas screen to the server, while leaving
 * client-only markers to the original code. Either kind needs a present player carrying shears.
 * Server-side markers are looked up by id among the map's custom decorations and sent by hash with
 * the custom flag set, for CartographyActions.removeMarker.
 */
package org.cysalor.bettermapatlases.cartography.mixin.client;

import net.mehvahdjukaar.moonlight.api.map.CustomMapDecoration;
import net.mehvahdjukaar.moonlight.api.map.ExpandedMapData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.cysalor.bettermapatlases.cartography.CartographyActions;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pepjebs.mapatlases.client.screen.AtlasOverviewScreen;
import pepjebs.mapatlases.client.screen.DecorationBookmarkButton;
import pepjebs.mapatlases.integration.moonlight.ClientMarkers;
import pepjebs.mapatlases.integration.moonlight.CustomDecorationButton;
import pepjebs.mapatlases.networking.C2SRemoveMarkerPacket;
import pepjebs.mapatlases.networking.MapAtlasesNetworking;
import pepjebs.mapatlases.utils.MapDataHolder;

@Mixin(value = CustomDecorationButton.class, remap = false)
public abstract class AtlasCustomMarkerDeleteMixin extends DecorationBookmarkButton {
    protected AtlasCustomMarkerDeleteMixin(int x, int y, AtlasOverviewScreen screen,
            MapDataHolder mapData, String decorationId) {
        super(x, y, screen, mapData, decorationId);
    }

    @Inject(method = "deleteMarker", at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$waitForServerDeletion(CallbackInfo callback) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // The shears check runs before the client-only test, so even client markers cannot be
        // deleted without shears.
        if (player == null || CartographyActions.findShears(player).m_41619_()) {
            callback.cancel();
            if (player != null) {
                CartographyActions.message(player, "shears_required");
            }
            return;
        }

        // Client-only markers are left to the original deletion.
        if (ClientMarkers.send(this.mapData.id, this.mapData.data).stream()
                .anyMatch(marker -> marker.getMarkerId().equals(this.decorationId))) {
            return;
        }
        // From here the marker is server-side, so the original deletion is skipped.
        callback.cancel();

        // The cast requires the map data to implement ExpandedMapData; a decoration missing under
        // this id sends no packet.
        CustomMapDecoration decoration = ((ExpandedMapData) this.mapData.data)
                .getCustomDecorations().get(this.decorationId);
        if (decoration != null) {
            MapAtlasesNetworking.CHANNEL.sendToServer(new C2SRemoveMarkerPacket(this.mapData.stringId,
                    decoration.hashCode(), true));
        }
    }
}
