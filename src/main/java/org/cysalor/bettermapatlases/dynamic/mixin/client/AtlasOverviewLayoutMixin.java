/*
 * Makes the atlas overview screen fill the window. Before init runs, the size fields are reset
 * from the window size and the global scale is set to 1. During init, the map widget's y is moved
 * inside the resized book. After init, a settings button is added beside the book. render is
 * replaced entirely: it draws the book stretched to those sizes, then its children, then the edit
 * box on top.
 */
package org.cysalor.bettermapatlases.dynamic.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.LecternBlockEntity;

import org.cysalor.bettermapatlases.client.AtlasSettingsButton;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pepjebs.mapatlases.client.MapAtlasesClient;
import pepjebs.mapatlases.client.screen.AtlasOverviewScreen;
import pepjebs.mapatlases.client.screen.PinButton;
import pepjebs.mapatlases.client.screen.PinNameBox;
import pepjebs.mapatlases.client.screen.ShearButton;

@Mixin(value = AtlasOverviewScreen.class, remap = false)
public abstract class AtlasOverviewLayoutMixin extends Screen {
    /**
     * The size fields are final in the screen but made writable so each init can resize them to
     * the current window.
     */
    @Shadow
    @Final
    @Mutable
    private int BOOK_WIDTH;
    @Shadow
    @Final
    @Mutable
    private int BOOK_HEIGHT;
    @Shadow
    @Final
    @Mutable
    private int MAP_WIDGET_WIDTH;
    @Shadow
    @Final
    @Mutable
    public float globalScale;

    @Shadow
    @Final
    private boolean isPinOnly;
    @Shadow
    @Final
    private LecternBlockEntity lectern;
    @Shadow
    private PinNameBox editBox;

    @Shadow
    @Final
    @Mutable
    private int MAP_WIDGET_HEIGHT;

    protected AtlasOverviewLayoutMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", remap = true, at = @At("HEAD"))
    private void betterMapAtlases$fitWindow(CallbackInfo ci) {
        // Size the book to the window, leaving more room below when opened from a lectern.
        this.globalScale = 1.0f;
        // For a 480 by 270 window, the book is 392 by 246, or 392 by 206 from a lectern. The 128
        // and 104 floors apply only to very small windows.
        this.BOOK_WIDTH = Math.max(128, this.f_96543_ - 88);
        this.BOOK_HEIGHT = Math.max(104, this.f_96544_ - (this.lectern == null ? 24 : 64));
        // The map area is 34 smaller than the book on each axis, 17 per side, which matches the
        // +17 used for the map's y.
        this.MAP_WIDGET_WIDTH = BOOK_WIDTH - 34;
        this.MAP_WIDGET_HEIGHT = BOOK_HEIGHT - 34;
    }

    @ModifyArg(method = "init", remap = true, at = @At(value = "INVOKE", remap = false,
            target = "Lpepjebs/mapatlases/client/screen/MapWidget;<init>(IIIIILpepjebs/mapatlases/client/screen/AtlasOverviewScreen;Lpepjebs/mapatlases/utils/MapDataHolder;)V"), index = 1)
    private int betterMapAtlases$mapInsideBinding(int original) {
        // Top of the centred book plus 17. With window height 270 and book height 246, that is
        // (270 - 246) / 2 + 17 = 29.
        return (this.f_96544_ - this.BOOK_HEIGHT) / 2 + 17;
    }

    @Inject(method = "init", remap = true, at = @At("RETURN"))
    private void betterMapAtlases$settingsControl(CallbackInfo ci) {
        // Pin-only screens get no settings button.
        if (this.isPinOnly) return;
        // 20 pixels right of the book's right edge. With width 480 and book width 392, that is
        // (480 + 392) / 2 + 20 = 456.
        int x = (this.f_96543_ + this.BOOK_WIDTH) / 2 + 20;
        int y = (this.f_96544_ - this.BOOK_HEIGHT) / 2 + 16;
        // Place the settings button below the pin and shear buttons.
        for (GuiEventListener element : this.m_6702_()) {
            if (element instanceof PinButton || element instanceof ShearButton) {
                // Each pin or shear button pushes y to 20 below its own top, so the new button
                // lands under the lowest of them.
                y = Math.max(y, ((AbstractWidget) element).m_252907_() + 20);
            }
        }
        this.m_142416_(new AtlasSettingsButton(x, y, (AtlasOverviewScreen) (Object) this));
    }

    /*
     * Replaces the native render: draws the book nine-sliced to the window size, then the edit box on top.
     */
    @Inject(method = "render", remap = true, at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$renderWindow(GuiGraphics context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        this.m_280273_(context);
        if (!this.isPinOnly) {
            RenderSystem.enableDepthTest();
            context.m_280260_(MapAtlasesClient.ATLAS_BACKGROUND_TEXTURE,
                    (this.f_96543_ - this.BOOK_WIDTH) / 2, (this.f_96544_ - this.BOOK_HEIGHT) / 2,
                    this.BOOK_WIDTH, this.BOOK_HEIGHT, 12, 162, 167, 0, 0);
            super.m_88315_(context, mouseX, mouseY, delta);
        }
        // When the edit box flag is set, the box is drawn in a pose moved 22 along z so it stays
        // above the book and children. The push and pop keep that shift local.
        if (this.editBox.f_93623_) {
            context.m_280168_().m_85836_();
            context.m_280168_().m_252880_(0.0f, 0.0f, 22.0f);
            this.m_280273_(context);
            this.editBox.m_88315_(context, mouseX, mouseY, delta);
            context.m_280168_().m_85849_();
        }
        // Cancelling here means the native render never runs.
        ci.cancel();
    }
}
