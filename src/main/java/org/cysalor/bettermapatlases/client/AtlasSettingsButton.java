/*
 * Draws two layered gear textures in place of BookmarkButton's own drawing. On click it replaces
 * the current screen with AtlasSettingsScreen and passes the overview screen as parent, so closing
 * the settings goes back to it. The button keeps BookmarkButton's placement and its parentScreen
 * reference.
 */
package org.cysalor.bettermapatlases.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import pepjebs.mapatlases.client.screen.AtlasOverviewScreen;
import pepjebs.mapatlases.client.screen.BookmarkButton;

/** A gear button that opens the atlas display settings. */
public final class AtlasSettingsButton extends BookmarkButton {
    private static final int BUTTON_SIZE = 16;
    private static final int ICON_SIZE = 12;
    private static final int GEAR_TEXTURE_SIZE = 32;
    private static final int GEAR_MIDDLE_TEXTURE_SIZE = 16;
    private static final ResourceLocation GEAR_TEXTURE =
        new ResourceLocation("better_map_atlases", "textures/gui/legacy_gear.png");
    private static final ResourceLocation GEAR_MIDDLE_TEXTURE =
        new ResourceLocation("better_map_atlases", "textures/gui/legacy_gear_middle.png");

    public AtlasSettingsButton(int x, int y, AtlasOverviewScreen screen) {
        super(x, y, BUTTON_SIZE, BUTTON_SIZE, 30, 152, screen);
        // The translated title also feeds the tooltip, so both show the same text.
        this.m_93666_(Component.m_237115_("better_map_atlases.settings.title"));
        this.m_257544_(Tooltip.m_257550_(m_6035_()));
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Nothing is drawn unless both inherited flags are set.
        if (!this.f_93624_ || !this.f_93623_) return;
        // While the parent screen is editing text, f_93622_ is cleared on every draw.
        if (this.parentScreen.isEditingText()) this.f_93622_ = false;
        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        // The 12-pixel icon sits 1 pixel right and 2 pixels down inside the 16-pixel button.
        int iconX = this.m_252754_() + 1;
        int iconY = this.m_252907_() + 2;
        graphics.m_280411_(GEAR_TEXTURE, iconX, iconY, ICON_SIZE, ICON_SIZE, 0, 0,
            GEAR_TEXTURE_SIZE, GEAR_TEXTURE_SIZE, GEAR_TEXTURE_SIZE, GEAR_TEXTURE_SIZE);
        // The middle texture is drawn second at the same spot, so it lies over the first.
        graphics.m_280411_(GEAR_MIDDLE_TEXTURE, iconX, iconY, ICON_SIZE, ICON_SIZE, 0, 0,
            GEAR_MIDDLE_TEXTURE_SIZE, GEAR_MIDDLE_TEXTURE_SIZE, GEAR_MIDDLE_TEXTURE_SIZE, GEAR_MIDDLE_TEXTURE_SIZE);
    }

    @Override
    public void m_5716_(double ignoredMouseX, double ignoredMouseY) {
        this.parentScreen.getMinecraft().m_91152_(new AtlasSettingsScreen(this.parentScreen));
    }
}
