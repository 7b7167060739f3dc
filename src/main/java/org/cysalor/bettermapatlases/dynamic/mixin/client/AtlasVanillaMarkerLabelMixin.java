/*
 * Gives the atlas's vanilla-decoration bookmark buttons a fallback name: when a decoration has no
 * name, the name lookup returns text built from the decoration's type instead.
 */
package org.cysalor.bettermapatlases.dynamic.mixin.client;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.saveddata.maps.MapDecoration;

import org.cysalor.bettermapatlases.client.AtlasUiText;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pepjebs.mapatlases.client.screen.DecorationBookmarkButton;

@Mixin(value = DecorationBookmarkButton.Vanilla.class, remap = false)
public abstract class AtlasVanillaMarkerLabelMixin {
    @Shadow
    @Final
    private MapDecoration decoration;

    @Inject(method = "getDecorationName", at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$defaultMarkerName(CallbackInfoReturnable<Component> cir) {
        // Unnamed decorations get a name derived from their type.
        if (decoration.m_77810_() == null) {
            // Setting the return value ends the method here. Named decorations skip this branch,
            // and the native lookup runs.
            cir.setReturnValue(AtlasUiText.markerName(decoration.m_77803_()));
        }
    }
}
