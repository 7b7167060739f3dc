/*
 * Makes each client map render instance repaint when the mod's data for its map changes, and
 * paints overlays into the texture before upload. The id captured in the constructor keys every
 * ClientMaps and ClientSurvey lookup. On each draw, the map revision, the resource epoch and the
 * survey render epoch are compared with the last values seen. Any difference sets f_182565_ and
 * stores all three. The texture upload inside updateTexture is redirected so the ClientMaps
 * overlay and then the ClientSurvey overlay are written into the pixel buffer first.
 */
package org.cysalor.bettermapatlases.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.MapRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.cysalor.bettermapatlases.client.ClientMaps;
import org.cysalor.bettermapatlases.client.ClientSurvey;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.gui.MapRenderer$MapInstance")
public abstract class MapInstanceMixin {
    @Shadow private MapItemSavedData f_93280_;
    @Shadow private boolean f_182565_;
    @Unique private int accurateMaps$id;
    /**
     * Long.MIN_VALUE starts every counter as unseen, so the first draw sets f_182565_ unless all
     * three lookups also return Long.MIN_VALUE.
     */
    @Unique private long accurateMaps$revision = Long.MIN_VALUE, accurateMaps$epoch = Long.MIN_VALUE,
            accurateMaps$surveyEpoch = Long.MIN_VALUE;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void accurateMaps$init(MapRenderer renderer, int id, MapItemSavedData data, CallbackInfo callback) {
        accurateMaps$id = id;
    }

    /**
     * At HEAD, so f_182565_ is already set before the rest of draw runs.
     */
    @Inject(method = "draw", at = @At("HEAD"))
    private void accurateMaps$refresh(PoseStack stack, MultiBufferSource buffers, boolean flat, int light,
            CallbackInfo callback) {
        long revision = ClientMaps.revision(accurateMaps$id), epoch = ClientMaps.resourceEpoch();
        long surveyEpoch = ClientSurvey.renderEpoch(accurateMaps$id, f_93280_);
        if (revision != accurateMaps$revision || epoch != accurateMaps$epoch
                || surveyEpoch != accurateMaps$surveyEpoch) {
            // All three counters are stored together, so a later draw sets f_182565_ again only
            // when at least one of them has moved.
            f_182565_ = true;
            accurateMaps$revision = revision;
            accurateMaps$epoch = epoch;
            accurateMaps$surveyEpoch = surveyEpoch;
        }
    }

    // Paints the overlays into the texture pixels before uploading them
    @Redirect(method = "updateTexture", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/texture/DynamicTexture;upload()V"))
    private void accurateMaps$overlay(DynamicTexture texture) {
        // The survey overlay is painted after the map overlay, so where both write a pixel the
        // survey's value is what gets uploaded. The redirect removes the original upload() call,
        // so m_117985_ is invoked here once both overlays are done.
        ClientMaps.overlay(accurateMaps$id, f_93280_, texture.m_117991_());
        ClientSurvey.overlay(accurateMaps$id, f_93280_, texture.m_117991_());
        texture.m_117985_();
    }
}
