// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ColumnPos;

import org.jetbrains.annotations.Nullable;

import pepjebs.mapatlases.client.AbstractAtlasWidget;
import pepjebs.mapatlases.client.MapAtlasesClient;
import pepjebs.mapatlases.client.ui.MapAtlasesHUD;
import pepjebs.mapatlases.config.MapAtlasesClientConfig;
import pepjebs.mapatlases.utils.MapDataHolder;

/** The map area of the atlas screen: a view centre that eases toward its target, plus zoom. */
public class MapWidget extends AbstractAtlasWidget implements GuiEventListener {
    private static final float DEFAULT_ZOOM = 1.0f;

    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final AtlasOverviewScreen mapScreen;
    private double targetXCenter;
    private double targetZCenter;
    /** Where a right click asked to teleport; the command itself is not sent here. */
    @Nullable
    private BlockPos teleportTarget;

    public MapWidget(int x, int y, int width, int height, int atlasesCount, AtlasOverviewScreen screen,
                     @Nullable MapDataHolder originalCenterMap) {
        super(atlasesCount);
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.mapScreen = screen;
        if (originalCenterMap != null) initialize(originalCenterMap);
        this.targetXCenter = currentXCenter;
        this.targetZCenter = currentZCenter;
    }

    private boolean isOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** The world column under the mouse: one page (mapBlocksSize blocks) spans width / zoom pixels. */
    public ColumnPos getHoveredPos(double mouseX, double mouseY) {
        double blocksPerPixel = zoomLevel * mapBlocksSize / width;
        return new ColumnPos((int) Math.floor(currentXCenter + (mouseX - (x + width / 2.0)) * blocksPerPixel),
                (int) Math.floor(currentZCenter + (mouseY - (y + height / 2.0)) * blocksPerPixel));
    }

    public void resetZoom() {
        zoomLevel = DEFAULT_ZOOM;
        followingPlayer = true;
    }

    public void centerOn(double worldX, double worldZ) {
        targetXCenter = worldX;
        targetZCenter = worldZ;
        followingPlayer = false;
    }

    public void tick() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (followingPlayer && player != null) {
            targetXCenter = player.m_20185_();
            targetZCenter = player.m_20189_();
        }
        currentXCenter += (targetXCenter - currentXCenter) * 0.5;
        currentZCenter += (targetZCenter - currentZCenter) * 0.5;
    }

    // mixin target: render
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean borders = MapAtlasesClientConfig.worldMapBorder.get();
        float scale = width / (float) MAP_DIMENSION / zoomLevel;
        MapAtlasesClient.setDecorationsScale(scale);
        MapAtlasesClient.setDecorationsTextScale(scale);
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (originalCenterMap != null && player != null) {
            drawAtlas(graphics, x, y, width, height, player, zoomLevel, borders,
                    mapScreen.getSelectedSlice().type(), 0xF000F0, originalCenterMap.data);
        }
        if (isOver(mouseX, mouseY) && MapAtlasesClientConfig.drawWorldMapCoords.get()) {
            renderPositionText(graphics, Minecraft.m_91087_().f_91062_, mouseX, mouseY);
        }
    }

    protected void renderPositionText(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        ColumnPos pos = getHoveredPos(mouseX, mouseY);
        String text = Component.m_237110_("message.map_atlases.coordinates", pos.f_140723_(), pos.f_140724_())
                .getString();
        float scale = MapAtlasesClientConfig.worldMapCoordsScale.get().floatValue();
        MapAtlasesHUD.drawScaledComponent(graphics, font, x, y + height + 8, text, scale, width, width);
    }

    // mixin target: mouseClicked
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!isOver(mouseX, mouseY)) return false;
        ColumnPos pos = getHoveredPos(mouseX, mouseY);
        if (button == 0 && mapScreen.isPlacingPin()) {
            mapScreen.placePinAt(pos);
            return true;
        }
        if (button == 0 && mapScreen.isShearing()) {
            mapScreen.shearMapAt(pos);
            return true;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (button == 1 && player != null) {
            Integer height = mapScreen.getSelectedSlice().height();
            teleportTarget = new BlockPos(pos.f_140723_(), height == null ? (int) player.m_20186_() : height,
                    pos.f_140724_());
            return true;
        }
        return false;
    }
}
