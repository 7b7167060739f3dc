/*
 * Extends the atlas map widget so other code can read and restore its center and follow state
 * through AtlasViewport. While following, each tick sets the target center to the local player's
 * two coordinates. The page border flag comes from the HUD settings instead of the world map
 * config. The coordinate readout is replaced by one that includes the overview screen's view
 * height. Decoration icon and text scales are divided by the widget width, and auto slices get
 * their teleport height from SurveyAtlas.
 */
package org.cysalor.bettermapatlases.dynamic.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ColumnPos;

import org.cysalor.bettermapatlases.client.AtlasDimensionNavigation;
import org.cysalor.bettermapatlases.client.AtlasHudSettings;
import org.cysalor.bettermapatlases.client.AtlasOverviewHeight;
import org.cysalor.bettermapatlases.client.AtlasViewport;
import org.cysalor.bettermapatlases.dynamic.SurveyAtlas;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pepjebs.mapatlases.client.AbstractAtlasWidget;
import pepjebs.mapatlases.client.screen.AtlasOverviewScreen;
import pepjebs.mapatlases.client.screen.MapWidget;
import pepjebs.mapatlases.client.ui.MapAtlasesHUD;
import pepjebs.mapatlases.config.MapAtlasesClientConfig;
import pepjebs.mapatlases.utils.Slice;

@Mixin(value = MapWidget.class, remap = false)
public abstract class AtlasDynamicMapWidgetMixin extends AbstractAtlasWidget
        implements AtlasViewport {

    @Shadow
    @Final
    private int width;
    @Shadow
    @Final
    private int height;
    @Shadow
    @Final
    private int x;
    @Shadow
    @Final
    private int y;
    @Shadow
    @Final
    private AtlasOverviewScreen mapScreen;
    @Shadow
    private double targetXCenter;
    @Shadow
    private double targetZCenter;

    @Shadow
    public abstract ColumnPos getHoveredPos(double x, double y);

    protected AtlasDynamicMapWidgetMixin(int count) {
        super(count);
    }

    /**
     * Reports the current center, not the target, so a restored view starts where the map is drawn
     * now.
     */
    public AtlasDimensionNavigation.Center betterMapAtlases$center() {
        return new AtlasDimensionNavigation.Center(currentXCenter, currentZCenter);
    }

    public boolean betterMapAtlases$followsPlayer() {
        return followingPlayer;
    }

    /**
     * Writes the center to both the target and current fields, so the two agree as soon as the
     * call returns.
     */
    public void betterMapAtlases$center(AtlasDimensionNavigation.Center center, boolean follows) {
        targetXCenter = currentXCenter = center.x();
        targetZCenter = currentZCenter = center.z();
        followingPlayer = follows;
    }

    /**
     * The lambda reads AtlasHudSettings on every get, so a changed setting shows on the next
     * render without rebuilding the widget.
     */
    @ModifyExpressionValue(method = "render", remap = true, at = @At(value = "FIELD",
            target = "Lpepjebs/mapatlases/config/MapAtlasesClientConfig;worldMapBorder:Ljava/util/function/Supplier;",
            remap = false))
    private Supplier<Boolean> betterMapAtlases$pageBorders(Supplier<Boolean> original) {
        return () -> AtlasHudSettings.get().pageBorders();
    }

    /**
     * Runs after the original tick, so these targets override whatever that tick set while
     * following. The player null check covers ticks with no local player.
     */
    @Inject(method = "tick", at = @At("RETURN"))
    private void betterMapAtlases$exactFollowing(CallbackInfo callback) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (followingPlayer && player != null) {
            targetXCenter = player.m_20185_();
            targetZCenter = player.m_20189_();
        }
    }

    @Inject(method = "renderPositionText", at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$xyz(
            GuiGraphics graphics,
            Font font,
            int mouseX,
            int mouseY,
            CallbackInfo callback) {
        // Cancelled first, so the original text is never drawn, including when coordinates are off
        // and the method returns early.
        callback.cancel();
        if (!MapAtlasesClientConfig.drawWorldMapCoords.get()) {
            return;
        }
        ColumnPos pos = getHoveredPos(mouseX, mouseY);
        // The screen stores height in sixteenths: 1000 gives 62.5 and is shown as "62.5", while
        // 1024 gives 64.0 and is shown as "64".
        double viewY = ((AtlasOverviewHeight) mapScreen).betterMapAtlases$heightY16() / 16.0;
        String heightText = viewY == Math.floor(viewY) ? Integer.toString((int) viewY) : Double.toString(viewY);
        String text = Component
                .m_237110_("better_map_atlases.coordinates", pos.f_140723_(), heightText,
                        pos.f_140724_())
                .getString();
        float scale = MapAtlasesClientConfig.worldMapCoordsScale.get().floatValue();
        // Placed 8 pixels below the widget's bottom edge, starting at the widget's left x, with
        // the widget width passed for both width arguments.
        MapAtlasesHUD.drawScaledComponent(graphics, font, x, y + height + 8, text, scale, width,
                width);
    }

    @ModifyArg(method = "render", remap = true, at = @At(value = "INVOKE",
            target = "Lpepjebs/mapatlases/client/MapAtlasesClient;setDecorationsScale(F)V",
            remap = false, ordinal = 0), index = 0)
    private float betterMapAtlases$windowIndependentIcons(float original) {
        // Multiplies by 128 over the width, so a 256-wide map halves the icon scale and a 128-wide
        // map keeps it unchanged.
        return original * 128 / width;
    }

    @ModifyArg(method = "render", remap = true, at = @At(value = "INVOKE",
            target = "Lpepjebs/mapatlases/client/MapAtlasesClient;setDecorationsTextScale(F)V",
            remap = false, ordinal = 0), index = 0)
    private float betterMapAtlases$windowIndependentText(float original) {
        // Uses the same 128-over-width factor as the icon scale, so text and icons change size
        // together.
        return original * 128 / width;
    }

    // Auto slices take their teleport height from the survey atlas.
    @WrapOperation(method = "mouseClicked", remap = true, at = @At(value = "INVOKE",
            target = "Lpepjebs/mapatlases/utils/Slice;height()Ljava/lang/Integer;",
            remap = false))
    private Integer accurateMaps$teleportCoordinate(Slice slice, Operation<Integer> original) {
        return SurveyAtlas.isAutoSlice(slice)
                ? SurveyAtlas.coordinateHeight(slice)
                : original.call(slice);
    }
}
