// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.client.screen;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class DimensionBookmarkButton extends BookmarkButton {
    private final ResourceKey<Level> dimension;

    public DimensionBookmarkButton(int x, int y, ResourceKey<Level> dimension, AtlasOverviewScreen screen) {
        super(x, y, 24, 18, 0, 167, screen);
        this.dimension = dimension;
        m_257544_(createTooltip());
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    @Override
    public Tooltip createTooltip() {
        return Tooltip.m_257550_(Component.m_237113_(AtlasOverviewScreen.getReadableName(dimension.m_135782_())));
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        parentScreen.selectDimension(dimension);
    }
}
