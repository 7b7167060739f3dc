// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;

import net.mehvahdjukaar.moonlight.core.misc.IMapDataPacketExtension;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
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

    @Override
    public CompoundTag moonlight$getCustomMapDataTag() {
        return customMapDataTag;
    }

    @Override
    public void moonlight$sendCustomMapDataTag(CompoundTag tag) {
        customMapDataTag = tag;
    }
}
