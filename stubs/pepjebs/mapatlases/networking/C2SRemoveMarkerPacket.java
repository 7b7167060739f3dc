// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.networking;

import java.util.ArrayList;
import java.util.Map;

import net.mehvahdjukaar.moonlight.api.map.CustomMapDecoration;
import net.mehvahdjukaar.moonlight.api.map.ExpandedMapData;
import net.mehvahdjukaar.moonlight.api.map.markers.MapBlockMarker;
import net.mehvahdjukaar.moonlight.api.platform.network.ChannelHandler;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import pepjebs.mapatlases.mixin.MapItemSavedDataAccessor;
import pepjebs.mapatlases.utils.MapDataHolder;

/** Asks the server to delete the marker whose decoration hashes to decoHash. */
public class C2SRemoveMarkerPacket implements ChannelHandler.Message {
    private final String mapId;
    private final int decoHash;
    private final boolean isCustom;

    public C2SRemoveMarkerPacket(String mapId, int decoHash, boolean isCustom) {
        this.mapId = mapId;
        this.decoHash = decoHash;
        this.isCustom = isCustom;
    }

    @Override
    public void writeToBuffer(FriendlyByteBuf buffer) {
        C2SMarkerPacket.writeString(buffer, mapId);
        buffer.writeInt(decoHash);
        buffer.writeBoolean(isCustom);
    }

    @Override
    public void handle(ChannelHandler.Context context) {
        if (!(context.getSender() instanceof ServerPlayer player)) return;
        MapDataHolder holder = MapDataHolder.findFromStringId(player.m_9236_(), mapId);
        if (holder == null) return;
        MapItemSavedData data = holder.data;
        if (isCustom && data instanceof ExpandedMapData expanded) {
            for (Map.Entry<String, MapBlockMarker<?>> entry : new ArrayList<>(expanded.getCustomMarkers().entrySet())) {
                CustomMapDecoration decoration = entry.getValue().createDecorationFromMarker(data);
                if (decoration != null && decoration.hashCode() == decoHash) {
                    expanded.removeCustomMarker(entry.getKey());
                    data.m_77762_();
                    return;
                }
            }
        } else if (!isCustom && data instanceof MapItemSavedDataAccessor accessor) {
            for (String id : new ArrayList<>(accessor.getBannerMarkers().keySet())) {
                MapDecoration decoration = accessor.getDecorations().get(id);
                if (decoration != null && decoration.hashCode() == decoHash) {
                    accessor.getBannerMarkers().remove(id);
                    accessor.invokeRemoveDecoration(id);
                    data.m_77762_();
                    return;
                }
            }
        }
    }
}
