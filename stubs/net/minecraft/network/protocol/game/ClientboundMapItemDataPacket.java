// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;

import net.mehvahdjukaar.moonlight.api.map.CustomMapData;
import net.mehvahdjukaar.moonlight.api.map.ExpandedMapData;
import net.mehvahdjukaar.moonlight.core.misc.IMapDataPacketExtension;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** Map contents sent to a client; Moonlight adds a custom-data tag to it. */
public class ClientboundMapItemDataPacket implements Packet<Object>, IMapDataPacketExtension {
    private final int mapId;
    private final byte scale;
    private final boolean locked;
    private final List<MapDecoration> decorations;
    private final MapItemSavedData.MapPatch colorPatch;
    private CompoundTag customMapDataTag;

    public ClientboundMapItemDataPacket(int mapId, byte scale, boolean locked,
            Collection<MapDecoration> decorations, MapItemSavedData.MapPatch colorPatch) {
        this.mapId = mapId;
        this.scale = scale;
        this.locked = locked;
        this.decorations = decorations == null ? null : List.copyOf(decorations);
        this.colorPatch = colorPatch;
    }

    // handleMapItemData, as the client's packet listener does it: the map of this id in the client
    // level, made on first sight, takes the colour patch and decorations, and, as Moonlight adds,
    // the custom data tag.
    public void handle(Level level) {
        String name = MapItem.m_42848_(mapId);
        MapItemSavedData data = level.m_7489_(name);
        if (data == null) {
            data = MapItemSavedData.createForClient(scale, locked, level.m_46472_());
            level.m_142325_(name, data);
        }
        if (colorPatch != null) {
            for (int i = 0; i < colorPatch.width; i++) {
                for (int j = 0; j < colorPatch.height; j++) {
                    data.f_77891_[colorPatch.startX + i + (colorPatch.startY + j) * 128] = colorPatch.mapColors[i + j * colorPatch.width];
                }
            }
        }
        if (decorations != null) {
            data.getDecorations().clear();
            for (int i = 0; i < decorations.size(); i++) data.getDecorations().put("icon-" + i, decorations.get(i));
        }
        if (customMapDataTag != null) {
            for (CustomMapData<?> custom : ((ExpandedMapData) data).getCustomData().values()) custom.loadUpdateTag(customMapDataTag);
        }
    }

    @Override
    public CompoundTag moonlight$getCustomMapDataTag() {
        return customMapDataTag;
    }

    @Override
    public void moonlight$sendCustomMapDataTag(CompoundTag tag) {
        customMapDataTag = tag;
    }
}
