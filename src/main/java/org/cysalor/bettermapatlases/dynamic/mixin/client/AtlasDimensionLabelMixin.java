/*
 * Replaces the tooltip of a dimension bookmark button. createTooltip is cancelled at its head on
 * every call, and it returns a tooltip built by Tooltip.m_257550_ from AtlasUiText.dimensionName
 * applied to the shadowed dimension key's m_135782_ value.
 */
package org.cysalor.bettermapatlases.dynamic.mixin.client;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.cysalor.bettermapatlases.client.AtlasUiText;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pepjebs.mapatlases.client.screen.DimensionBookmarkButton;

@Mixin(value = DimensionBookmarkButton.class, remap = false)
public abstract class AtlasDimensionLabelMixin {
    @Shadow
    @Final
    private ResourceKey<Level> dimension;

    @Inject(method = "createTooltip", at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$dimensionTooltip(
            CallbackInfoReturnable<Tooltip> callback
    ) {
        // Setting the return value on a cancellable HEAD injection stops the original body, so the
        // button's own tooltip is never built.
        callback.setReturnValue(Tooltip.m_257550_(AtlasUiText.dimensionName(
                this.dimension.m_135782_()
        )));
    }
}
