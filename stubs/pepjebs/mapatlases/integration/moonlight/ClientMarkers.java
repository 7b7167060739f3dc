// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.integration.moonlight;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.mehvahdjukaar.moonlight.api.map.markers.MapBlockMarker;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** Markers that exist only on this client, kept per map id. */
public final class ClientMarkers {
    private static final Map<Integer, Set<MapBlockMarker<?>>> MARKERS = new HashMap<>();

    private ClientMarkers() {}

    public static boolean removeMarker(int mapId, String markerId) {
        Set<MapBlockMarker<?>> markers = MARKERS.get(mapId);
        return markers != null && markers.removeIf(marker -> marker.getMarkerId().equals(markerId));
    }

    /** The client markers of a map that lie on it. */
    public static Set<MapBlockMarker<?>> send(int mapId, MapItemSavedData data) {
        Set<MapBlockMarker<?>> result = new LinkedHashSet<>();
        int half = 64 << data.f_77890_;
        for (MapBlockMarker<?> marker : MARKERS.getOrDefault(mapId, Set.of())) {
            BlockPos pos = marker.getPos();
            if (pos != null && Math.abs(pos.m_123341_() - data.f_256718_) <= half
                    && Math.abs(pos.m_123343_() - data.f_256789_) <= half) {
                result.add(marker);
            }
        }
        return result;
    }
}
