/*
 * Derives translation keys from dimension ids and marker types. Names other than banners carry
 * AtlasOverviewScreen's readable name alongside the key, while banner markers reuse the vanilla
 * banner block keys.
 */
package org.cysalor.bettermapatlases.client;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.saveddata.maps.MapDecoration;

import pepjebs.mapatlases.client.screen.AtlasOverviewScreen;

/** Translatable names for dimensions and map markers. */
public final class AtlasUiText {

    private AtlasUiText() {}

    public static MutableComponent dimensionName(ResourceLocation dimension) {
        // Example: minecraft:the_nether gives dimension.minecraft.the_nether, and any slashes in
        // the path become dots.
        String key = "dimension." + dimension.m_135827_() + "." + dimension.m_135815_().replace('/', '.');
        return Component.m_264568_(key, AtlasOverviewScreen.getReadableName(dimension));
    }

    public static MutableComponent markerName(MapDecoration.Type type) {
        String name = type.name().toLowerCase(Locale.ROOT);
        // Example: BANNER_RED lowercases to banner_red and maps to block.minecraft.red_banner.
        if (name.startsWith("banner_")) {
            return Component.m_237115_("block.minecraft." + name.substring("banner_".length()) + "_banner");
        }
        return Component.m_264568_(
            "better_map_atlases.marker." + name, AtlasOverviewScreen.getReadableName(name));
    }

    public static MutableComponent customMarkerName(ResourceLocation type) {
        String name = type.m_135815_();
        // Only this mod's banner_pin_ ids get the banner block key; ids from other namespaces use
        // map_marker_type.<namespace>.<path>.
        if (type.m_135827_().equals("better_map_atlases") && name.startsWith("banner_pin_")) {
            return Component.m_237115_("block.minecraft." + name.substring("banner_pin_".length()) + "_banner");
        }
        String key = "map_marker_type." + type.m_135827_() + "." + name.replace('/', '.');
        return Component.m_264568_(key, AtlasOverviewScreen.getReadableName(type));
    }
}
