// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.client.ui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import pepjebs.mapatlases.client.AbstractAtlasWidget;
import pepjebs.mapatlases.client.Anchoring;
import pepjebs.mapatlases.client.MapAtlasesClient;
import pepjebs.mapatlases.config.MapAtlasesClientConfig;
import pepjebs.mapatlases.integration.moonlight.ClientMarkersRenderer;
import pepjebs.mapatlases.item.MapAtlasItem;
import pepjebs.mapatlases.map_collection.IMapCollection;
import pepjebs.mapatlases.utils.MapDataHolder;
import pepjebs.mapatlases.utils.Slice;

/** The minimap drawn in a screen corner while an atlas is carried. Drawing itself is a no-op. */
public class MapAtlasesHUD extends AbstractAtlasWidget {
    private static final int BASE_SIZE = 64;

    private float globalScale = 1.0f;
    private boolean drawBigPlayerMarker = true;
    @Nullable
    private MapDataHolder currentMap;

    public MapAtlasesHUD() {
        super(1);
    }

    @Override
    protected void initialize(MapDataHolder mapData) {
        super.initialize(mapData);
        this.currentMap = mapData;
    }

    public void increaseZoom() {
        zoomLevel = Math.max(0.25f, zoomLevel / 2);
    }

    public void decreaseZoom() {
        zoomLevel = Math.min(4.0f, zoomLevel * 2);
    }

    public void render(GuiGraphics graphics, float partialTicks, int screenWidth, int screenHeight) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        ItemStack atlas = MapAtlasesClient.getCurrentActiveAtlas();
        if (player == null || atlas.m_41619_()) return;
        Level level = player.m_9236_();
        IMapCollection maps = MapAtlasItem.getMaps(atlas, level);
        Slice slice = MapAtlasItem.getSelectedSlice(atlas, level.m_46472_());
        MapDataHolder closest = maps.getClosest(player.m_20185_(), player.m_20189_(), slice);
        if (closest == null) return;
        if (closest != currentMap) initialize(closest);
        currentXCenter = player.m_20185_();
        currentZCenter = player.m_20189_();

        float zoom = MapAtlasesClientConfig.miniMapZoomMultiplier.get().floatValue() * zoomLevel;
        boolean border = MapAtlasesClientConfig.miniMapBorder.get();
        Anchoring anchoring = MapAtlasesClientConfig.miniMapAnchoring.get();
        int size = (int) (BASE_SIZE * globalScale);
        int gap = 5;
        int x = anchoring.isLeft ? gap : screenWidth - size - gap;
        int y = (anchoring.isUp ? gap : screenHeight - size - gap) + MapAtlasesClientConfig.miniMapVerticalOffset.get();

        MapAtlasesClient.setDecorationsScale(2 * zoomLevel / globalScale);
        MapAtlasesClient.setDecorationsTextScale(2 * zoomLevel / globalScale);
        drawAtlas(graphics, x, y, size, size, player, zoom, border, slice.type(), 0xF000F0, closest.data);
        graphics.m_280398_(MapAtlasesClient.MAP_HUD_BACKGROUND_TEXTURE, x, y, 0, 0, 0, size, size, size, size);
        Font font = minecraft.f_91062_;
        ClientMarkersRenderer.drawSmallPins(graphics, font, currentXCenter, currentZCenter, slice,
                mapBlocksSize * zoom, player, rotatesWithPlayer, maps);
        if (drawBigPlayerMarker) {
            graphics.m_280218_(MapAtlasesClient.MAP_HUD_BACKGROUND_TEXTURE, x + size / 2 - 4, y + size / 2 - 4,
                    0, 64, 8, 8);
        }

        float textScale = MapAtlasesClientConfig.minimapCoordsAndBiomeScale.get().floatValue();
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(0, 4 * textScale, 0);
        if (MapAtlasesClientConfig.drawMinimapCoords.get()) {
            drawMapComponentCoords(graphics, font, x, y + size, size, textScale,
                    player.m_20183_(), false);
        }
        if (MapAtlasesClientConfig.drawMinimapChunkCoords.get()) {
            drawMapComponentCoords(graphics, font, x, y + size + 10, size, textScale,
                    player.m_20183_(), true);
        }
        pose.m_85849_();
        if (MapAtlasesClientConfig.drawMinimapCardinals.get()) {
            graphics.m_280056_(font, "N", x + size / 2, y, 0xFFFFFF, true);
        }
    }

    public void drawMapComponentCoords(GuiGraphics graphics, Font font, int x, int y, int width, float scale,
                                       BlockPos pos, boolean chunkCoords) {
        String text = chunkCoords
                ? (pos.m_123341_() >> 4) + ", " + (pos.m_123343_() >> 4)
                : pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_();
        drawScaledComponent(graphics, font, x, y, text, scale, width, width);
    }

    /** The biome lookup has no stand-in; callers pass the biome's name. */
    public void drawMapComponentBiome(GuiGraphics graphics, Font font, int x, int y, int width, float scale,
                                      String biomeName) {
        drawScaledComponent(graphics, font, x, y, biomeName, scale, width, width);
    }

    /** Draws text centred under a map area, shrunk to fit labelMaxWidth. */
    public static void drawScaledComponent(GuiGraphics graphics, Font font, int x, int y, String text, float scale,
                                           int mapAreaWidth, int labelMaxWidth) {
        int textWidth = font.m_92895_(text);
        float fitted = Math.min(scale, labelMaxWidth / (float) Math.max(1, textWidth));
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x + mapAreaWidth / 2.0f, y, 5);
        pose.m_85841_(fitted, fitted, 1);
        graphics.m_280056_(font, text, -textWidth / 2, 0, 0xE0E0E0, true);
        pose.m_85849_();
    }
}
