// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.jetbrains.annotations.Nullable;

import pepjebs.mapatlases.utils.MapDataHolder;
import pepjebs.mapatlases.utils.MapType;

/** Shared view state of the atlas screen's map and the HUD minimap. */
public abstract class AbstractAtlasWidget {
    public static final int MAP_DIMENSION = 128;

    protected boolean followingPlayer = true;
    protected boolean rotatesWithPlayer = false;
    protected double currentXCenter;
    protected double currentZCenter;
    protected float zoomLevel = 1.0f;
    /** World blocks covered by one page. */
    protected int mapBlocksSize = MAP_DIMENSION;
    @Nullable
    protected MapDataHolder originalCenterMap;

    protected AbstractAtlasWidget(int atlasesCount) {
    }

    protected void initialize(MapDataHolder originalCenterMap) {
        this.originalCenterMap = originalCenterMap;
        this.mapBlocksSize = MAP_DIMENSION << originalCenterMap.data.f_77890_;
        this.currentXCenter = originalCenterMap.data.f_256718_;
        this.currentZCenter = originalCenterMap.data.f_256789_;
    }

    /** Draws the pages around the current centre; drawing is a no-op here. */
    public void drawAtlas(GuiGraphics graphics, int x, int y, int width, int height, Player player,
                          float zoomLevelDim, boolean showBorders, MapType type, int light,
                          MapItemSavedData centerData) {
    }
}
