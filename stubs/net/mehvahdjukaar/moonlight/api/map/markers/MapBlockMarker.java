// Stand-in for Moonlight (host code that cannot be had here); not part of the mod.
package net.mehvahdjukaar.moonlight.api.map.markers;

import net.mehvahdjukaar.moonlight.api.map.CustomMapDecoration;
import net.mehvahdjukaar.moonlight.api.map.MapDataRegistry;
import net.mehvahdjukaar.moonlight.api.map.type.MapDecorationType;
import net.mehvahdjukaar.moonlight.api.util.Utils;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.jetbrains.annotations.Nullable;

// A marker stored on a map at a world position; it produces the decoration shown for it.
public abstract class MapBlockMarker<D extends CustomMapDecoration> {
    protected final MapDecorationType<D, ?> type;
    @Nullable
    private BlockPos pos;
    private int rotation;
    @Nullable
    private Component name;
    private boolean persistent;

    public MapBlockMarker(MapDecorationType<D, ?> type) {
        this.type = type;
    }

    public MapDecorationType<D, ?> getType() {
        return type;
    }

    public String getTypeId() {
        return Utils.getID(type).toString();
    }

    public String getMarkerId() {
        return pos == null ? getTypeId()
                : getTypeId() + "-" + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    @Nullable
    public BlockPos getPos() {
        return pos;
    }

    public void setPos(@Nullable BlockPos pos) {
        this.pos = pos;
    }

    // Degrees, clockwise from north.
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    @Nullable
    public Component getName() {
        return name;
    }

    public void setName(@Nullable Component name) {
        this.name = name;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    // Non-persistent markers are rechecked against the world when the map updates.
    public boolean shouldRefresh() {
        return !persistent;
    }

    public boolean shouldSave() {
        return pos != null;
    }

    // Null when the marker has no position or lies outside the map.
    @Nullable
    public D createDecorationFromMarker(MapItemSavedData data) {
        if (pos == null) {
            return null;
        }
        float scale = 1 << data.f_77890_;
        float dx = (pos.m_123341_() - data.f_256718_) / scale;
        float dz = (pos.m_123343_() - data.f_256789_) / scale;
        if (dx < -64 || dx >= 64 || dz < -64 || dz >= 64) {
            return null;
        }
        byte rot = (byte) Math.floorMod(Math.round(rotation * 16 / 360f), 16);
        return doCreateDecoration(toMapByte(dx), toMapByte(dz), rot);
    }

    private static byte toMapByte(float pixels) {
        return (byte) Math.max(-128, Math.min(127, Math.round(pixels * 2)));
    }

    @Nullable
    protected abstract D doCreateDecoration(byte mapX, byte mapY, byte rotation);

    public CompoundTag saveToNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("type", getTypeId());
        if (pos != null) {
            tag.m_128405_("x", pos.m_123341_());
            tag.m_128405_("y", pos.m_123342_());
            tag.m_128405_("z", pos.m_123343_());
        }
        tag.m_128405_("rotation", rotation);
        tag.m_128379_("persistent", persistent);
        if (name != null) {
            tag.m_128359_("name", Component.Serializer.m_130703_(name));
        }
        return tag;
    }

    // Inverse of saveToNBT; null when the stored type is not registered.
    @Nullable
    public static MapBlockMarker<?> loadFromNBT(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("type"));
        MapBlockMarker<?> marker = id == null ? null
                : MapDataRegistry.getOptional(id).map(MapDecorationType::createEmptyMarker).orElse(null);
        if (marker == null) {
            return null;
        }
        if (tag.m_128441_("x")) {
            marker.pos = new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
        }
        marker.rotation = tag.m_128451_("rotation");
        marker.persistent = tag.m_128471_("persistent");
        marker.name = tag.m_128441_("name") ? Component.Serializer.m_130701_(tag.m_128461_("name")) : null;
        return marker;
    }
}
