/*
 * Replaces MapWidget's hovered-position lookup with a column computed by AtlasPinPosition from the
 * cursor position. The injection runs at the head and always sets a return value, so the original
 * body never runs. The widget's bounds, shadowed below, give the screen-space center. The
 * inherited current center, block size and zoom level give the world mapping.
 */
package org.cysalor.bettermapatlases.cartography.mixin.client;

import net.minecraft.server.level.ColumnPos;

import org.cysalor.bettermapatlases.cartography.client.AtlasPinPosition;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pepjebs.mapatlases.client.AbstractAtlasWidget;
import pepjebs.mapatlases.client.screen.MapWidget;

@Mixin(value = MapWidget.class, remap = false)
public abstract class AtlasPinPositionMixin extends AbstractAtlasWidget {

    @Shadow @Final private int x;
    @Shadow @Final private int y;
    @Shadow @Final private int width;
    @Shadow @Final private int height;

    protected AtlasPinPositionMixin(int zoomLevel) {
        super(zoomLevel);
    }

    /**
     * cancellable must be true because setReturnValue cancels the rest of the target method.
     */
    @Inject(method = "getHoveredPos", at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$renderedWorldColumn(double mouseX, double mouseY,
                                                      CallbackInfoReturnable<ColumnPos> callback) {
        int columnX = AtlasPinPosition.blockCoordinate(
                mouseX, x + width / 2.0, currentXCenter, width, mapBlocksSize, zoomLevel);
        int columnZ = AtlasPinPosition.blockCoordinate(
                mouseY, y + height / 2.0, currentZCenter, width, mapBlocksSize, zoomLevel);
        callback.setReturnValue(new ColumnPos(columnX, columnZ));
    }
}
