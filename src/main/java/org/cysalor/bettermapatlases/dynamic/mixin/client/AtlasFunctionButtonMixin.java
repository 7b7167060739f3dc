/*
 * Replaces each six-argument blit inside BookmarkButton.renderWidget for buttons drawn through
 * that method. Buttons other than pin and shear buttons are drawn unchanged. Selected pin and
 * shear buttons keep their size, and only the shear icon moves one pixel right. Unselected pin and
 * shear buttons are drawn one pixel right, with the icon scaled into a 12-pixel width.
 */
package org.cysalor.bettermapatlases.dynamic.mixin.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import pepjebs.mapatlases.client.screen.BookmarkButton;
import pepjebs.mapatlases.client.screen.PinButton;
import pepjebs.mapatlases.client.screen.ShearButton;

@Mixin(value = BookmarkButton.class, remap = false)
public abstract class AtlasFunctionButtonMixin {

    // Shift the selected shear icon one pixel right; unselected pin and shear icons are drawn 12 pixels wide.
    @Redirect(method = "renderWidget",
            remap = true,
            at = @At(value = "INVOKE",
                    target =
                            "Lnet/minecraft/client/gui/GuiGraphics;blit(Lnet/minecraft/resources/ResourceLocation;IIIIII)V",
                    remap = true))
    private void betterMapAtlases$alignFunctionIcon(
            GuiGraphics graphics,
            ResourceLocation texture,
            int x,
            int y,
            int u,
            int v,
            int w,
            int h) {
        // The cast goes through Object because the mixin class is not a BookmarkButton subtype in
        // Java's eyes, yet at runtime this is the button being drawn.
        BookmarkButton button = (BookmarkButton) (Object) this;
        boolean facesRight = button instanceof PinButton || button instanceof ShearButton;
        if (!facesRight) {
            graphics.m_280218_(texture, x, y, u, v, w, h);
        } else if (button.selected()) {
            graphics.m_280218_(texture, x + (button instanceof PinButton ? 0 : 1), y, u, v, w, h);
        } else {
            // The longer overload takes a 12-pixel draw width separately from the w×h source
            // region on a 256×256 sheet, so the source region is scaled to fit the narrower width.
            graphics.m_280411_(texture, x + 1, y, 12, h, u, v, w, h, 256, 256);
        }
    }
}
