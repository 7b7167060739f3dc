/*
 * Redirects three AtlasOverviewScreen actions to requests. Placing a pin, including the quick pin
 * in pin-only mode, goes through PinButton.placePin, which AtlasPinButtonMixin turns into a banner
 * request to the server. Shearing a map sends a remove-map packet only when the player has shears.
 * Because the original bodies are skipped, each path clears the cursor action itself.
 */
package org.cysalor.bettermapatlases.cartography.mixin.client;

import com.mojang.datafixers.util.Pair;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ColumnPos;

import org.jetbrains.annotations.Nullable;
import org.cysalor.bettermapatlases.cartography.CartographyActions;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pepjebs.mapatlases.client.screen.AtlasOverviewScreen;
import pepjebs.mapatlases.client.screen.PinButton;
import pepjebs.mapatlases.networking.C2SRemoveMapPacket;
import pepjebs.mapatlases.networking.MapAtlasesNetworking;
import pepjebs.mapatlases.utils.MapDataHolder;

@Mixin(value = AtlasOverviewScreen.class, remap = false)
public abstract class AtlasActionScreenMixin {
    @Shadow @Final private boolean isPinOnly;
    @Shadow private Pair<MapDataHolder, ColumnPos> partialPin;
    @Shadow @Nullable protected abstract MapDataHolder findMapContaining(int x, int z);
    @Shadow public abstract void clearCursorAction();

    @Inject(method = "placePinAt", at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$placeCarriedBanner(ColumnPos pos, CallbackInfo callback) {
        callback.cancel();
        MapDataHolder map = this.findMapContaining(pos.f_140723_(), pos.f_140724_());
        if (map != null) {
            // When no map contains the position, no pin is requested, but the cursor state is
            // still reset.
            PinButton.placePin(map, pos, "", 0);
        }
        this.partialPin = null;
        this.clearCursorAction();
    }

    @Inject(method = "focusEditBox", at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$quickPinUsesBannerName(boolean on, CallbackInfo callback) {
        // Turning the box off, or a screen not in pin-only mode, keeps the original behaviour.
        if (!on || !this.isPinOnly) {
            return;
        }

        // In pin-only mode the edit box is skipped and the pending pin is placed at once, since
        // the banner request ignores the name; the screen's m_7379_ follows.
        callback.cancel();
        if (this.partialPin != null) {
            PinButton.placePin(this.partialPin.getFirst(), this.partialPin.getSecond(), "", 0);
        }
        this.partialPin = null;
        this.clearCursorAction();
        ((AtlasOverviewScreen) (Object) this).m_7379_();
    }

    @Inject(method = "shearMapAt", at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$requestMapCut(ColumnPos pos, CallbackInfo callback) {
        callback.cancel();
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            // Shears are checked on the client so a player without them sees shears_required and
            // no packet is sent; the server's cutMap gets only the map id.
            if (CartographyActions.findShears(player).m_41619_()) {
                CartographyActions.message(player, "shears_required");
            } else {
                MapDataHolder map = this.findMapContaining(pos.f_140723_(), pos.f_140724_());
                if (map != null) {
                    MapAtlasesNetworking.CHANNEL.sendToServer(new C2SRemoveMapPacket(map.id));
                }
            }
        }
        // Also reached when there is no local player, so the cursor action is cleared in every
        // case.
        this.clearCursorAction();
    }
}
