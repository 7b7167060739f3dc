/*
 * Builds plain key-value snapshots of a map for inspection, combining the map's own fields, the
 * DeferredMapSamples state and the attached MapLayer when there is one.
 */
package org.cysalor.bettermapatlases;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public final class Diagnostics {
    private Diagnostics() {}

    public static Map<String, Object> describe(MapItemSavedData map) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("vanillaColorsLength", map.f_77891_.length);
        out.put("vanillaColorsHash", Arrays.hashCode(map.f_77891_));
        int known = 0;
        // Counts the non-zero color bytes, so a zero byte is treated as an unfilled pixel.
        for (byte color : map.f_77891_) if (color != 0) known++;
        out.put("knownPixels", known);
        out.put("dimension", map.f_77887_.m_135782_().toString());
        out.put("dirty", map.m_77764_());
        out.put("centerX", map.f_256718_);
        out.put("centerZ", map.f_256789_);
        out.put("scale", map.f_77890_);
        out.put("locked", map.f_77892_);
        out.put("deferredSampling", DeferredMapSamples.describe(map));
        // Passing false avoids attaching a layer just to inspect it; the cast requires the map to
        // implement MapLayerAccess.
        MapLayer layer = ((MapLayerAccess) map).accurateMaps$getLayer(false);
        out.put("layer", layer == null ? null : layer.describe());
        return out;
    }

    public static Map<String, Object> pixel(MapItemSavedData map, int x, int z) {
        MapLayer layer = ((MapLayerAccess) map).accurateMaps$getLayer(false);
        // With no layer only present=false is returned; otherwise MapLayer.pixel checks x and z.
        return layer == null ? Map.of("present", false) : layer.pixel(x, z);
    }
}
