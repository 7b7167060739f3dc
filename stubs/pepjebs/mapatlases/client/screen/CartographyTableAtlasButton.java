// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.jetbrains.annotations.Nullable;

import pepjebs.mapatlases.utils.AtlasCartographyTable;
import pepjebs.mapatlases.utils.Slice;

/** Arrow on the cartography table that steps through the atlas's pages; it shows the page's slice. */
public class CartographyTableAtlasButton extends AbstractWidget {
    protected final AbstractContainerMenu menu;
    private final boolean left;
    private int index;
    @Nullable
    private Component heightLabel;
    @Nullable
    private Component dimensionLabel;

    public CartographyTableAtlasButton(int x, int y, boolean left, AbstractContainerMenu menu) {
        super(x, y, 12, 12, Component.m_237113_(""));
        this.left = left;
        this.menu = menu;
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        if (menu instanceof AtlasCartographyTable table) {
            index = Math.max(0, index + (left ? -1 : 1));
            table.mapatlases$setSelectedMapIndex(index);
        }
    }

    // mixin target: renderWidget
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Unlike the real arrow button, this renderWidget draws nothing. It only refreshes the
        // height and dimension labels from the selected slice, and clears both when there is none.
        Slice slice = menu instanceof AtlasCartographyTable table ? table.mapatlases$getSelectedSlice() : null;
        if (slice == null) {
            heightLabel = null;
            dimensionLabel = null;
            return;
        }
        heightLabel = slice.height() == null ? null
                : Component.m_237110_("message.map_atlases.slice_height", slice.height());
        dimensionLabel = Component.m_237113_(AtlasOverviewScreen.getReadableName(slice.dimension().m_135782_()));
    }
}
