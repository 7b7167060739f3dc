// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.mixin;

import java.util.Map;

import net.minecraft.world.level.saveddata.maps.MapBanner;
import net.minecraft.world.level.saveddata.maps.MapDecoration;

/** Implemented by MapItemSavedData (an accessor mixin in the atlas mod). */
public interface MapItemSavedDataAccessor {
    Map<String, MapBanner> getBannerMarkers();

    Map<String, MapDecoration> getDecorations();

    void invokeRemoveDecoration(String id);
}
