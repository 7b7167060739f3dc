/*
 * Turns deleting a vanilla map marker from its atlas bookmark button into a server request. The
 * original deletion is cancelled and the player must carry shears. The decoration stored under
 * this button's id is then sent by hash for CartographyActions.removeMarker to handle. Nothing is
 * removed locally; AtlasMarkerRefreshMixin rebuilds the widgets once the decoration set changes.
 */
package org.cysalor.bettermapatlases.cartography.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.saveddata.maps.MapDecoration;

import org.cysalor.bettermapatlases.cartography.CartographyActions;
import org.cysalor.bettermapatlases.cartography.mixin.MapDecorationsAccessor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pepjebs.mapatlases.client.screen.AtlasOverviewScreen;
import pepjebs.mapatlases.client.screen.DecorationBookmarkButton;
import pepjebs.mapatlases.networking.C2SRemoveMarkerPacket;
import pepjebs.mapatlases.networking.MapAtlasesNetworking;
import pepjebs.mapatlases.utils.MapDataHolder;

@Mixin(value = DecorationBookmarkButton.Vanilla.class, remap = false)
public abstract class AtlasBannerMarkerDeleteMixin extends DecorationBookmarkButton {
    protected AtlasBannerMarkerDeleteMixin(int x, int y, AtlasOverviewScreen screen,
            MapDataHolder mapData, String decorationId) {
        super(x, y, screen, mapData, decorationId);
    }

    @Inject(method = "deleteMarker", at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$waitForServerDeletion(CallbackInfo callback) {
        // Cancelled before any check, so the original deletion never runs, even without a player.
        callback.cancel();
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        if (CartographyActions.findShears(player).m_41619_()) {
            CartographyActions.message(player, "shears_required");
            return;
        }

        MapDecoration decoration = ((MapDecorationsAccessor) this.mapData.data)
                .betterMapAtlases$getDecorations().get(this.decorationId);
        // A decoration absent from the client's copy under this id sends nothing.
        if (decoration != null) {
            // The packet carries the map's string id, the decoration's hashCode and false for
            // vanilla, which are the only identifiers the server gets.
            MapAtlasesNetworking.CHANNEL.sendToServer(new C2SRemoveMarkerPacket(this.mapData.stringId,
                    decoration.hashCode(), false));
        }
    }
}
