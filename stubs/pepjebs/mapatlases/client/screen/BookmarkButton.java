// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

import pepjebs.mapatlases.client.MapAtlasesClient;

/** A tab on the atlas book, drawn from the atlas background sheet at (u, v). */
public abstract class BookmarkButton extends AbstractWidget {
    protected final AtlasOverviewScreen parentScreen;
    protected final int u;
    protected final int v;
    private boolean selected;

    protected BookmarkButton(int x, int y, int width, int height, int u, int v, AtlasOverviewScreen screen) {
        super(x, y, width, height, Component.m_237113_(""));
        this.u = u;
        this.v = v;
        this.parentScreen = screen;
    }

    public boolean selected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setActive(boolean active) {
        this.f_93623_ = active;
    }

    @Nullable
    public Tooltip createTooltip() {
        return null;
    }

    // mixin target: renderWidget
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (parentScreen.isEditingText()) this.f_93622_ = false;
        graphics.m_280218_(MapAtlasesClient.ATLAS_BACKGROUND_TEXTURE, m_252754_(), m_252907_(),
                u + (selected ? f_93618_ : 0), v, f_93618_, f_93619_);
    }
}
