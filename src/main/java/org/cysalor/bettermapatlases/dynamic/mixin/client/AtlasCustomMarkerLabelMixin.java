/*
 * Mixin into the map atlas mod's custom decoration button that supplies a fallback name. When the
 * wrapped decoration has no display name, getDecorationName is answered at its head with
 * AtlasUiText's custom marker name, built from the ID of the decoration's type, and the original
 * method is skipped.
 */
package org.cysalor.bettermapatlases.dynamic.mixin.client;

import net.mehvahdjukaar.moonlight.api.map.CustomMapDecoration;
import net.mehvahdjukaar.moonlight.api.util.Utils;
import net.minecraft.network.chat.Component;

import org.cysalor.bettermapatlases.client.AtlasUiText;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pepjebs.mapatlases.integration.moonlight.CustomDecorationButton;

@Mixin(value = CustomDecorationButton.class, remap = false)
public abstract class AtlasCustomMarkerLabelMixin {
    @Shadow
    @Final
    private CustomMapDecoration decoration;

    @Inject(method = "getDecorationName", at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$defaultCustomMarkerName(
            CallbackInfoReturnable<Component> callback
    ) {
        // A non-null display name leaves the callback untouched, so the original getDecorationName
        // runs and returns its own label.
        if (this.decoration.getDisplayName() == null) {
            callback.setReturnValue(AtlasUiText.customMarkerName(
                    Utils.getID(decoration.getType())
            ));
        }
    }
}
