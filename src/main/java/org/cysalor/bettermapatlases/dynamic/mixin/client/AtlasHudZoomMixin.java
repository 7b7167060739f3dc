/*
 * Makes the atlas mini-map HUD follow the user's HUD settings instead of the mod's client config.
 * At the start of every render call, the settings are copied into the widget's scale, rotation and
 * zoom fields, and the collected label is cleared. Config reads inside render are swapped for
 * suppliers that read the settings. The paper background is drawn under the map instead of after
 * it. Coordinate and biome text are gathered into one label, which is drawn centred under the map
 * when render reads the cardinals flag. The zoom keys change and save the settings, not the
 * widget.
 */
package org.cysalor.bettermapatlases.dynamic.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.cysalor.bettermapatlases.client.AtlasHudSettings;
import org.cysalor.bettermapatlases.client.AtlasHudText;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pepjebs.mapatlases.client.AbstractAtlasWidget;
import pepjebs.mapatlases.client.Anchoring;
import pepjebs.mapatlases.client.MapAtlasesClient;
import pepjebs.mapatlases.client.ui.MapAtlasesHUD;
import pepjebs.mapatlases.utils.MapDataHolder;
import pepjebs.mapatlases.utils.MapType;

@Mixin(value = MapAtlasesHUD.class, remap = false)
public abstract class AtlasHudZoomMixin extends AbstractAtlasWidget {
    /**
     * Shadowed HUD scale, rewritten on every apply. Several sizes below divide by it, so icons,
     * text and the label gap stay the same on screen as the scale changes.
     */
    @Shadow
    private float globalScale;
    /**
     * Text gathered from the coordinate and biome draws during one render call. It is reset to
     * empty at render HEAD; an empty label means nothing is drawn.
     */
    @Unique
    private String betterMapAtlases$label = "";
    /**
     * These hold the position, maximum width and scale of the first non-blank part collected in
     * the current render. They place and size the joined label.
     */
    @Unique
    private int betterMapAtlases$labelX;
    @Unique
    private int betterMapAtlases$labelY;
    @Unique
    private int betterMapAtlases$labelWidth;
    @Unique
    private float betterMapAtlases$labelScale;

    protected AtlasHudZoomMixin(int count) {
        super(count);
    }

    // --- Settings sync ------------------------------------------------------------------------

    /**
     * Applies the user's HUD settings onto the widget fields the mod already uses to draw itself.
     */
    @Unique
    private void betterMapAtlases$apply() {
        AtlasHudSettings settings = AtlasHudSettings.get();
        Window window = Minecraft.m_91087_().m_91268_();
        // Recomputed on every call from the window's dimensions, so a resize or settings change
        // takes effect on the next frame.
        this.globalScale = settings.displayScale(window.m_85445_(), window.m_85446_());
        this.rotatesWithPlayer = !settings.northUp();
        // zoomLevel is pinned to 1 so the only zoom source is the settings value swapped into the
        // config read below. The decoration size formulas multiply by zoomLevel, so they also see
        // 1.
        this.zoomLevel = 1.0f;
    }

    @Inject(method = "initialize", at = @At("RETURN"))
    private void betterMapAtlases$initSettings(MapDataHolder mapData, CallbackInfo ci) {
        // Applied once after initialization so the widget holds the settings before its first
        // render.
        this.betterMapAtlases$apply();
    }

    @Inject(method = "render", at = @At("HEAD"))
    private void betterMapAtlases$liveSettings(GuiGraphics gfx, float partialTick, int mouseX, int mouseY, CallbackInfo ci) {
        this.betterMapAtlases$apply();
        // Cleared before this render's coordinate and biome draws add to it, so text from the
        // previous frame never carries over.
        this.betterMapAtlases$label = "";
    }

    // --- Geometry -----------------------------------------------------------------------------

    @ModifyExpressionValue(method = "render", at = @At(value = "FIELD",
            target = "Lpepjebs/mapatlases/config/MapAtlasesClientConfig;miniMapZoomMultiplier:Ljava/util/function/Supplier;"))
    private Supplier<Double> betterMapAtlases$zoom(Supplier<Double> original) {
        // The lambda reads the settings on every get, so a zoom change shows up on the next read;
        // the native config supplier is ignored.
        return () -> AtlasHudSettings.get().zoom();
    }

    @ModifyExpressionValue(method = "render", at = @At(value = "FIELD",
            target = "Lpepjebs/mapatlases/config/MapAtlasesClientConfig;miniMapBorder:Ljava/util/function/Supplier;"))
    private Supplier<Boolean> betterMapAtlases$pageBorders(Supplier<Boolean> original) {
        return () -> AtlasHudSettings.get().pageBorders();
    }

    @WrapOperation(method = "render", at = @At(value = "INVOKE",
            target = "Lpepjebs/mapatlases/client/ui/MapAtlasesHUD;drawAtlas(Lnet/minecraft/client/gui/GuiGraphics;IIIILnet/minecraft/world/entity/player/Player;FZLpepjebs/mapatlases/utils/MapType;ILnet/minecraft/world/level/saveddata/maps/MapItemSavedData;)V"))
    private void betterMapAtlases$paperBeforeMap(MapAtlasesHUD instance, GuiGraphics gfx, int x, int y, int width, int height, Player player, float alpha, boolean border, MapType type, int playerOffset, MapItemSavedData savedData, Operation<Void> original) {
        // Draw the 64x64 paper centred around the map before the map itself; the later paper draw is skipped.
        int pad = (64 - width) / 2;
        // The pad from width is used on both axes. With width 32, pad is (64 - 32) / 2 = 16, so
        // the paper starts 16 left of and above the map and is centred on it. Depth testing is
        // off, so the paper at z -2 is drawn whatever depth is already written.
        RenderSystem.disableDepthTest();
        gfx.m_280398_(MapAtlasesClient.MAP_HUD_BACKGROUND_TEXTURE, x - pad, y - pad, -2, 0.0F, 0.0F, 64, 64, 64, 64);
        original.call(instance, gfx, x, y, width, height, player, alpha, border, type, playerOffset, savedData);
    }

    @WrapOperation(method = "render", at = @At(value = "INVOKE", remap = true,
            target = "Lnet/minecraft/client/gui/GuiGraphics;blit(Lnet/minecraft/resources/ResourceLocation;IIIFFIIII)V"))
    private void betterMapAtlases$skipLatePaper(GuiGraphics instance, ResourceLocation texture, int x, int y, int z, float u, float v, int width, int height, int textureWidth, int textureHeight, Operation<Void> original) {
        // Every background-texture draw through this signature in render is dropped because the
        // paper was already drawn under the map. All other textures pass through unchanged.
        if (!texture.equals(MapAtlasesClient.MAP_HUD_BACKGROUND_TEXTURE)) {
            original.call(instance, texture, x, y, z, u, v, width, height, textureWidth, textureHeight);
        }
    }

    @ModifyExpressionValue(method = "render", at = @At(value = "FIELD",
            target = "Lpepjebs/mapatlases/config/MapAtlasesClientConfig;miniMapAnchoring:Ljava/util/function/Supplier;"))
    private Supplier<Anchoring> betterMapAtlases$position(Supplier<Anchoring> original) {
        return () -> AtlasHudSettings.get().position();
    }

    @ModifyExpressionValue(method = "render", at = @At(value = "FIELD",
            target = "Lpepjebs/mapatlases/config/MapAtlasesClientConfig;miniMapVerticalOffset:Ljava/util/function/Supplier;"))
    private Supplier<Integer> betterMapAtlases$spaceBelowBottomMap(Supplier<Integer> original) {
        // Position is read once here, so the up/down choice is fixed at the moment render reads
        // the field. For a bottom anchor with offset 10 and label space 12, the supplier yields
        // -2.
        AtlasHudSettings settings = AtlasHudSettings.get();
        // Shift bottom anchors up to leave room for the label below the page.
        return settings.position().isUp ? original : () -> original.get() - settings.labelSpace();
    }

    @ModifyExpressionValue(method = "render", at = @At(value = "FIELD",
            target = "Lpepjebs/mapatlases/config/MapAtlasesClientConfig;drawMinimapCardinals:Ljava/util/function/Supplier;"))
    private Supplier<Boolean> betterMapAtlases$hideCardinals(Supplier<Boolean> original) {
        // Always false, so the native cardinal letters never draw. This same field read is where
        // the joined label is drawn.
        return () -> false;
    }

    /**
     * With no ordinal, every int constant 5 in render is replaced with 0.
     */
    @ModifyConstant(method = "render", constant = @Constant(intValue = 5))
    private int betterMapAtlases$screenEdgePadding(int original) {
        // Removes the native gap between the HUD and the screen edge.
        return 0;
    }

    // --- Decorations --------------------------------------------------------------------------

    @ModifyArg(method = "render", index = 0, at = @At(value = "INVOKE", ordinal = 0,
            target = "Lpepjebs/mapatlases/client/MapAtlasesClient;setDecorationsScale(F)V"))
    private float betterMapAtlases$fixedIconSize(float original) {
        AtlasHudSettings settings = AtlasHudSettings.get();
        // Only the first setDecorationsScale call in render is changed. zoomLevel is 1 after
        // apply, so with zoom 1.5, iconScale 1 and globalScale 2 the scale is 2 * 1 * 1.5 * 1 / 2
        // = 1.5.
        return (float) (2.0f * this.zoomLevel * settings.zoom() * settings.iconScale() / this.globalScale);
    }

    @ModifyArg(method = "render", index = 0, at = @At(value = "INVOKE", ordinal = 0,
            target = "Lpepjebs/mapatlases/client/MapAtlasesClient;setDecorationsTextScale(F)V"))
    private float betterMapAtlases$fixedTextSize(float original) {
        // Same formula without the icon factor: zoom 1.5 at globalScale 2 gives a text scale of
        // 1.5.
        return (float) (2.0f * this.zoomLevel * AtlasHudSettings.get().zoom() / this.globalScale);
    }

    @Inject(method = "render", at = @At(value = "FIELD",
            target = "Lpepjebs/mapatlases/client/ui/MapAtlasesHUD;drawBigPlayerMarker:Z"))
    private void betterMapAtlases$playerPointer(GuiGraphics gfx, float partialTick, int mouseX, int mouseY, CallbackInfo ci) {
        // Scales the player marker by the configured icon size, independent of globalScale.
        float scale = (float) AtlasHudSettings.get().playerIconScale() / this.globalScale;
        // Runs just before render reads drawBigPlayerMarker, so the marker drawn after it uses
        // this pose. With playerIconScale 1 and globalScale 2, the pose is scaled by 0.5.
        gfx.m_280168_().m_85841_(scale, scale, 1.0f);
    }

    // --- Labels -------------------------------------------------------------------------------

    @ModifyExpressionValue(method = "render", at = @At(value = "FIELD",
            target = "Lpepjebs/mapatlases/config/MapAtlasesClientConfig;minimapCoordsAndBiomeScale:Ljava/util/function/Supplier;"))
    private Supplier<Double> betterMapAtlases$labelSize(Supplier<Double> original) {
        // The native label scale now comes from the settings each time render reads this supplier.
        return () -> AtlasHudSettings.get().textScale();
    }

    /*
     * Removes the vertical offset applied before the coordinate label is drawn.
     */
    @ModifyArg(method = "render", index = 1, at = @At(value = "INVOKE", ordinal = 0, remap = true,
            target = "Lcom/mojang/blaze3d/vertex/PoseStack;translate(FFF)V"), slice = @Slice(
            from = @At(value = "FIELD", target = "Lpepjebs/mapatlases/config/MapAtlasesClientConfig;minimapCoordsAndBiomeScale:Ljava/util/function/Supplier;"),
            to = @At(value = "INVOKE", target = "Lpepjebs/mapatlases/client/ui/MapAtlasesHUD;drawMapComponentCoords(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;IIIFLnet/minecraft/core/BlockPos;Z)V", ordinal = 0)))
    private float betterMapAtlases$bottomLabelOffset(float original) {
        // The slice limits this to the first translate between the scale read and the first
        // coordinates draw. Only its y argument (index 1) becomes 0.
        return 0.0f;
    }

    @Redirect(method = "drawMapComponentCoords", at = @At(value = "INVOKE",
            target = "Lpepjebs/mapatlases/client/ui/MapAtlasesHUD;drawScaledComponent(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;IILjava/lang/String;FII)V"))
    private void betterMapAtlases$collectCoordinates(GuiGraphics gfx, Font font, int cX, int cY, String component, float xScale, int mapAreaWidth, int labelMaxWidth) {
        // Nothing is drawn here. The coordinate text is only collected and appended after any
        // biome text, and the font and map area width are dropped.
        this.betterMapAtlases$collectHudLabel(cX, cY, component, xScale, labelMaxWidth, false);
    }

    @Redirect(method = "drawMapComponentBiome", at = @At(value = "INVOKE",
            target = "Lpepjebs/mapatlases/client/ui/MapAtlasesHUD;drawScaledComponent(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;IILjava/lang/String;FII)V"))
    private void betterMapAtlases$collectBiome(GuiGraphics gfx, Font font, int cX, int cY, String component, float xScale, int mapAreaWidth, int labelMaxWidth) {
        // Biome text is put in front, so the label reads biome then coordinates whichever of the
        // two draws runs first.
        this.betterMapAtlases$collectHudLabel(cX, cY, component, xScale, labelMaxWidth, true);
    }

    @Unique
    private void betterMapAtlases$collectHudLabel(int mapX, int mapY, String component, float scale, int labelMaxWidth, boolean biome) {
        // Blank parts are skipped, so they neither join into the text nor claim the label
        // position.
        if (component.isBlank()) return;
        // Only the first non-blank part of a frame sets position, scale and width; later parts
        // only extend the text.
        if (this.betterMapAtlases$label.isEmpty()) {
            this.betterMapAtlases$labelX = mapX;
            this.betterMapAtlases$labelY = mapY;
            this.betterMapAtlases$labelScale = scale;
            this.betterMapAtlases$labelWidth = labelMaxWidth;
        }

        this.betterMapAtlases$label = biome
                ? AtlasHudText.join(component, this.betterMapAtlases$label)
                : AtlasHudText.join(this.betterMapAtlases$label, component);
    }

    @Inject(method = "render", at = @At(value = "FIELD",
            target = "Lpepjebs/mapatlases/config/MapAtlasesClientConfig;drawMinimapCardinals:Ljava/util/function/Supplier;"))
    private void betterMapAtlases$drawHudLabel(GuiGraphics gfx, float partialTick, int mouseX, int mouseY, CallbackInfo ci) {
        // Empty when no non-blank coordinate or biome text was collected earlier in this render;
        // the method then draws nothing.
        if (this.betterMapAtlases$label.isEmpty()) return;

        Font font = Minecraft.m_91087_().f_91062_;
        int textWidth = font.m_92895_(this.betterMapAtlases$label);
        // Shrinks the text to fit the width but never enlarges it past the collected scale. For
        // labelScale 0.8, width 100 and textWidth 150, the result is min(0.8, 0.667) = 0.667.
        // Math.max(1, ...) stops an empty-width string from dividing by zero.
        float scale = Math.min(this.betterMapAtlases$labelScale, this.betterMapAtlases$labelWidth / (float) Math.max(1, textWidth));
        PoseStack poseStack = gfx.m_280168_();
        // The push here and the pop at the end keep this translate and scale from reaching later
        // draws.
        poseStack.m_85836_();
        // The origin is the middle of the width, and the text is drawn from -textWidth/2 so it
        // stays centred. 2/globalScale keeps the gap constant after global scaling; at globalScale
        // 2 that is 1 unit.
        poseStack.m_252880_(this.betterMapAtlases$labelX + this.betterMapAtlases$labelWidth / 2.0f,
                this.betterMapAtlases$labelY + 2.0f / this.globalScale, 5.0f);
        poseStack.m_85841_(scale, scale, 1.0f);
        // Drawn from -textWidth/2 at the translated origin. Scaling happens around that origin, so
        // the text stays centred while it shrinks.
        gfx.m_280056_(font, this.betterMapAtlases$label, -textWidth / 2, 0, 0xFFE0E0E0, true);
        poseStack.m_85849_();
    }

    /**
     * Index 5 is the float argument of drawSmallPins; with zoom 2, a range of 64 becomes 128.
     */
    @ModifyArg(method = "render", index = 5, at = @At(value = "INVOKE",
            target = "Lpepjebs/mapatlases/integration/moonlight/ClientMarkersRenderer;drawSmallPins(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;DDLpepjebs/mapatlases/utils/Slice;FLnet/minecraft/world/entity/player/Player;ZLpepjebs/mapatlases/map_collection/IMapCollection;)V"))
    private float betterMapAtlases$trackingRange(float original) {
        // Scales the pin range with the configured zoom.
        return original * (float) AtlasHudSettings.get().zoom();
    }

    // --- Controls -----------------------------------------------------------------------------

    @Inject(method = "increaseZoom", at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$zoomIn(CallbackInfo ci) {
        AtlasHudSettings settings = AtlasHudSettings.get();
        // Zooming in lowers the value by 0.25, for example from 1.5 to 1.25. The change is saved
        // at once and the native handler is cancelled; apply resets zoomLevel to 1 anyway.
        settings.zoom(settings.zoom() - 0.25);
        settings.save();
        ci.cancel();
    }

    @Inject(method = "decreaseZoom", at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$zoomOut(CallbackInfo ci) {
        AtlasHudSettings settings = AtlasHudSettings.get();
        // The reverse of zoom in: adds 0.25 (1.5 becomes 1.75), saves, and cancels the native
        // handler.
        settings.zoom(settings.zoom() + 0.25);
        settings.save();
        ci.cancel();
    }
}
