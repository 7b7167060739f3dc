/*
 * Holds the atlas HUD display options as one lazily created shared instance, backed by a
 * pretty-printed JSON file in the config directory. The first get() seeds size, zoom and anchoring
 * from MapAtlasesClientConfig, then swaps in the file's contents if the file parses. Every setter
 * marks the object dirty, and the numeric setters bound their input. save() writes only when
 * something changed, so calling it without changes does no disk work.
 */
package org.cysalor.bettermapatlases.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraftforge.fml.loading.FMLPaths;

import pepjebs.mapatlases.client.Anchoring;
import pepjebs.mapatlases.config.MapAtlasesClientConfig;

public final class AtlasHudSettings {

    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    private static AtlasHudSettings instance;

    private int size = 96;
    private double zoom = 0.5;
    private boolean northUp = true;
    private Anchoring position = Anchoring.UPPER_LEFT;
    private double iconScale = 0.65;
    private double playerIconScale = 0.75;
    private double textScale = 0.75;
    private boolean pageBorders = true;
    /**
     * Wrapped in an ArrayList because validate() removes entries in place and the default list is
     * immutable.
     */
    private List<AtlasDimensionNavigation.Link> coordinateLinks = new ArrayList<>(AtlasDimensionNavigation.defaultLinks());
    /**
     * transient keeps this flag out of the JSON file, since Gson skips transient fields.
     */
    private transient boolean dirty;

    public static AtlasHudSettings get() {
        if (instance == null) {
            instance = new AtlasHudSettings();
            // Example: a config scale of 1.5 gives round(1.5 × 64) = 96, which is inside the
            // 48–320 bounds.
            instance.size = Mth.m_14045_((int) Math.round(MapAtlasesClientConfig.miniMapScale.get() * 64), 48, 320);
            instance.zoom = Mth.m_14008_(MapAtlasesClientConfig.miniMapZoomMultiplier.get(), 0.25, 4);
            instance.position = MapAtlasesClientConfig.miniMapAnchoring.get();
            if (Files.isRegularFile(file())) {
                try (var reader = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
                    // Gson builds the loaded object through the class's no-argument constructor,
                    // so any field missing from the file takes the initializer default above, not
                    // the config-seeded value.
                    AtlasHudSettings loaded = JSON.fromJson(reader, AtlasHudSettings.class);
                    if (loaded != null) {
                        loaded.validate();
                        instance = loaded;
                    }
                } catch (IOException | RuntimeException exception) {
                    LogUtils.getLogger().warn("Could not read Better Map Atlases client display settings", exception);
                }
            }
        }
        return instance;
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("better_map_atlases-client.json");
    }

    /**
     * Re-applies the setters' bounds to values read from the file, and substitutes the field
     * default for a non-finite number, a null position or a null link list.
     */
    private void validate() {
        size = Mth.m_14045_(size, 48, 320);
        zoom = Double.isFinite(zoom) ? Mth.m_14008_(zoom, 0.25, 4) : 0.5;
        iconScale = Double.isFinite(iconScale) ? Mth.m_14008_(iconScale, 0.35, 1.5) : 0.65;
        playerIconScale = Double.isFinite(playerIconScale) ? Mth.m_14008_(playerIconScale, 0.35, 1.5) : 0.75;
        textScale = Double.isFinite(textScale) ? Mth.m_14008_(textScale, 0.5, 1.5) : 0.75;
        if (position == null) position = Anchoring.UPPER_LEFT;
        if (coordinateLinks == null) coordinateLinks = new ArrayList<>(AtlasDimensionNavigation.defaultLinks());
        else coordinateLinks.removeIf(link -> !AtlasDimensionNavigation.isValidLink(link));
    }

    public int size() { return size; }
    public double zoom() { return zoom; }
    public boolean northUp() { return northUp; }
    public Anchoring position() { return position; }
    public double iconScale() { return iconScale; }
    public double playerIconScale() { return playerIconScale; }
    public double textScale() { return textScale; }
    public boolean pageBorders() { return pageBorders; }
    public List<AtlasDimensionNavigation.Link> coordinateLinks() { return List.copyOf(coordinateLinks); }

    public int labelSpace() {
        return AtlasHudText.reservedHeight(MapAtlasesClientConfig.drawMinimapCoords.get(), MapAtlasesClientConfig.drawMinimapChunkCoords.get(), MapAtlasesClientConfig.drawMinimapBiome.get(), textScale);
    }

    /**
     * Takes the smallest of the preferred size, the width less a 10-pixel margin, and the height
     * less the label band and margin, never below 24, measured in units of 64 pixels. Example:
     * size 96 with 200 × 150 available and one label line at text scale 0.75 (12 + 10 = 22) gives
     * min(96, 190, 128) = 96, so 1.5.
     */
    public float displayScale(int availableWidth, int availableHeight) {
        int textSpace = labelSpace() + 10;
        return Math.max(24, Math.min(size, Math.min(availableWidth - 10, availableHeight - textSpace))) / 64f;
    }

    public void size(int value) {
        size = Mth.m_14045_(value, 48, 320);
        dirty = true;
    }

    public void zoom(double value) {
        zoom = Double.isFinite(value) ? Mth.m_14008_(value, 0.25, 4) : 0.5;
        dirty = true;
    }

    public void northUp(boolean value) { northUp = value; dirty = true; }
    public void position(Anchoring value) { position = value; dirty = true; }
    public void iconScale(double value) { iconScale = Double.isFinite(value) ? Mth.m_14008_(value, 0.35, 1.5) : 0.65; dirty = true; }
    public void playerIconScale(double value) { playerIconScale = Double.isFinite(value) ? Mth.m_14008_(value, 0.35, 1.5) : 0.75; dirty = true; }
    public void textScale(double value) { textScale = Double.isFinite(value) ? Mth.m_14008_(value, 0.5, 1.5) : 0.75; dirty = true; }
    public void pageBorders(boolean value) { pageBorders = value; dirty = true; }

    /**
     * Restores every display field to its initializer value but leaves coordinateLinks as they
     * are.
     */
    public void reset() {
        size = 96;
        zoom = 0.5;
        northUp = true;
        position = Anchoring.UPPER_LEFT;
        iconScale = 0.65;
        playerIconScale = 0.75;
        textScale = 0.75;
        pageBorders = true;
        dirty = true;
    }

    public void save() {
        if (!dirty) return;
        Path path = file();
        // The JSON is written to a sibling .tmp file first, so the real file is touched only by
        // the final move.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(temporary, JSON.toJson(this) + System.lineSeparator(), StandardCharsets.UTF_8);
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            dirty = false;
        } catch (IOException exception) {
            LogUtils.getLogger().warn("Could not save Better Map Atlases client display settings", exception);
        }
    }
}
