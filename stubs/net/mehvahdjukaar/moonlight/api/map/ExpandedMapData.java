// Stand-in for Moonlight (host code that cannot be had here); not part of the mod.
package net.mehvahdjukaar.moonlight.api.map;

import java.util.Map;

import net.mehvahdjukaar.moonlight.api.map.markers.MapBlockMarker;
import net.minecraft.resources.ResourceLocation;

// Implemented by MapItemSavedData, which holds the state.
public interface ExpandedMapData {

    Map<ResourceLocation, CustomMapData<?>> getCustomData();

    Map<String, MapBlockMarker<?>> getCustomMarkers();

    Map<String, CustomMapDecoration> getCustomDecorations();

    void addCustomMarker(MapBlockMarker<?> marker);

    boolean removeCustomMarker(String id);

    void setCustomDecorationsDirty();
}
