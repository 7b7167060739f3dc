// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

import pepjebs.mapatlases.utils.Slice;

/** Shows the selected slice; a click cycles the slice type. */
public class SliceBookmarkButton extends BookmarkButton {
    private Slice slice;

    public SliceBookmarkButton(int x, int y, Slice slice, AtlasOverviewScreen screen) {
        super(x, y, 24, 18, 48, 167, screen);
        this.slice = slice;
        m_257544_(createTooltip());
    }

    public void setSlice(Slice slice) {
        this.slice = slice;
        m_257544_(createTooltip());
    }

    /** Active when the dimension has several heights or several slice types to switch between. */
    public void refreshState(boolean hasSlices, boolean hasTypes) {
        setActive(hasSlices || hasTypes);
    }

    @Override
    public Tooltip createTooltip() {
        return Tooltip.m_257550_(slice.height() == null
                ? Component.m_237115_("message.map_atlases.surface")
                : Component.m_237110_("message.map_atlases.slice_height", slice.height()));
    }

    // mixin target: renderWidget
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_87963_(graphics, mouseX, mouseY, partialTick);
        if (slice.height() != null) {
            graphics.m_280056_(Minecraft.m_91087_().f_91062_, String.valueOf(slice.height()),
                    m_252754_() + 4, m_252907_() + 5, 0xFFFFFF, false);
        }
    }

    // mixin target: isValidClickButton
    @Override
    protected boolean m_7972_(int button) {
        return button == 0 || button == 1;
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        parentScreen.cycleSliceType();
    }
}
