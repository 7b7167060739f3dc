// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.level.saveddata.maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.mehvahdjukaar.moonlight.api.map.CustomMapData;
import net.mehvahdjukaar.moonlight.api.map.CustomMapDecoration;
import net.mehvahdjukaar.moonlight.api.map.ExpandedMapData;
import net.mehvahdjukaar.moonlight.api.map.MapDataRegistry;
import net.mehvahdjukaar.moonlight.api.map.markers.MapBlockMarker;
import net.mehvahdjukaar.moonlight.core.misc.IHoldingPlayerExtension;
import net.mehvahdjukaar.moonlight.core.misc.IMapDataPacketExtension;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundMapItemDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import pepjebs.mapatlases.mixin.MapItemSavedDataAccessor;

// A 128x128 map: colour bytes (colour id << 2 | brightness), centre, scale, dimension, banners and
// decorations, plus the per-player sync state. It also carries Moonlight's custom data and markers.
// In the game Moonlight and Map Atlases mix their interfaces into this class; the mod tests them
// with instanceof, so here every map is made as the subclass Mixed, which declares them.
public class MapItemSavedData extends SavedData {
    // centerX, centerZ
    public final int f_256718_;
    public final int f_256789_;
    // dimension
    public final ResourceKey<Level> f_77887_;
    private final boolean trackingPosition;
    private final boolean unlimitedTracking;
    // scale
    public final byte f_77890_;
    // colors, row-major: x + z * 128
    public byte[] f_77891_ = new byte[16384];
    // locked
    public final boolean f_77892_;
    // carriedBy
    public final List<HoldingPlayer> f_77893_ = new ArrayList<>();
    private final Map<Player, HoldingPlayer> carriedByPlayers = new HashMap<>();
    private final Map<String, MapBanner> bannerMarkers = new HashMap<>();
    // mixin target: decorations
    final Map<String, MapDecoration> f_77896_ = new LinkedHashMap<>();
    private final Map<ResourceLocation, CustomMapData<?>> customData = new LinkedHashMap<>();
    private final Map<String, MapBlockMarker<?>> customMarkers = new LinkedHashMap<>();
    private final Map<String, CustomMapDecoration> customDecorations = new LinkedHashMap<>();

    private MapItemSavedData(int centerX, int centerZ, byte scale, boolean trackingPosition, boolean unlimitedTracking,
            boolean locked, ResourceKey<Level> dimension) {
        this.f_256718_ = centerX;
        this.f_256789_ = centerZ;
        this.f_77890_ = scale;
        this.trackingPosition = trackingPosition;
        this.unlimitedTracking = unlimitedTracking;
        this.f_77892_ = locked;
        this.f_77887_ = dimension;
        for (CustomMapData.Type<?> type : MapDataRegistry.getCustomMapDataTypes()) {
            customData.put(type.id(), type.factory().get());
        }
    }

    // createFresh: the centre snaps to the grid of map tiles of this scale that contains x, z.
    public static MapItemSavedData m_164780_(double x, double z, byte scale, boolean trackingPosition,
            boolean unlimitedTracking, ResourceKey<Level> dimension) {
        int size = 128 * (1 << scale);
        int centerX = Mth.m_14107_((x + 64.0D) / size) * size + size / 2 - 64;
        int centerZ = Mth.m_14107_((z + 64.0D) / size) * size + size / 2 - 64;
        return new Mixed(centerX, centerZ, scale, trackingPosition, unlimitedTracking, false, dimension);
    }

    // createForClient: the client learns only scale, lock and dimension from the map packets.
    public static MapItemSavedData createForClient(byte scale, boolean locked, ResourceKey<Level> dimension) {
        return new Mixed(0, 0, scale, false, false, locked, dimension);
    }

    // mixin target: load
    public static MapItemSavedData m_164807_(CompoundTag tag) {
        MapItemSavedData data = new Mixed(tag.m_128451_("xCenter"), tag.m_128451_("zCenter"),
                (byte) Mth.m_14045_(tag.m_128445_("scale"), 0, 4),
                !tag.m_128425_("trackingPosition", 1) || tag.m_128471_("trackingPosition"),
                tag.m_128471_("unlimitedTracking"), tag.m_128471_("locked"), dimension(tag));
        byte[] colors = tag.m_128463_("colors");
        if (colors.length == 16384) data.f_77891_ = colors;
        // Only banners and Moonlight markers are read back here; Minecraft also reloads item-frame
        // markers from the "frames" list as frame decorations, and its save writes that list,
        // which this save never does.
        ListTag banners = tag.m_128437_("banners", 10);
        for (int i = 0; i < banners.size(); i++) {
            MapBanner banner = MapBanner.load(banners.m_128728_(i));
            data.bannerMarkers.put(banner.getId(), banner);
            data.addDecoration(banner.m_77782_(), banner.getId(), banner.getPos().m_123341_(), banner.getPos().m_123343_(),
                    180.0D, banner.getName());
        }
        ListTag markers = tag.m_128437_("customMarkers", 10);
        for (int i = 0; i < markers.size(); i++) {
            MapBlockMarker<?> marker = MapBlockMarker.loadFromNBT(markers.m_128728_(i));
            if (marker != null) data.putMarker(marker);
        }
        data.customData.values().forEach(custom -> custom.load(tag));
        return data;
    }

    // The dimension is a location string; old maps stored -1, 0 or 1.
    private static ResourceKey<Level> dimension(CompoundTag tag) {
        if (tag.m_128425_("dimension", 99)) {
            int legacy = tag.m_128451_("dimension");
            // Any stored number other than -1 and 1 gives the last key here, while Minecraft
            // accepts only -1, 0 and 1 and throws for any other number.
            return legacy == -1 ? Level.f_46429_ : legacy == 1 ? Level.f_46430_ : Level.f_46428_;
        }
        ResourceLocation location = tag.m_128425_("dimension", 8) ? ResourceLocation.m_135820_(tag.m_128461_("dimension")) : null;
        if (location == null) throw new IllegalArgumentException("Invalid map dimension: " + tag.m_128423_("dimension"));
        return ResourceKey.m_135785_(Registries.f_256858_, location);
    }

    // mixin target: save
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("dimension", StringTag.m_129297_(f_77887_.m_135782_().toString()));
        tag.m_128405_("xCenter", f_256718_);
        tag.m_128405_("zCenter", f_256789_);
        tag.m_128344_("scale", f_77890_);
        tag.m_128382_("colors", f_77891_);
        tag.m_128379_("trackingPosition", trackingPosition);
        tag.m_128379_("unlimitedTracking", unlimitedTracking);
        tag.m_128379_("locked", f_77892_);
        ListTag banners = new ListTag();
        for (MapBanner banner : bannerMarkers.values()) banners.add(banner.save());
        tag.m_128365_("banners", banners);
        ListTag markers = new ListTag();
        for (MapBlockMarker<?> marker : customMarkers.values()) if (marker.shouldSave()) markers.add(marker.saveToNBT());
        if (!markers.isEmpty()) tag.m_128365_("customMarkers", markers);
        customData.values().forEach(custom -> custom.save(tag));
        return tag;
    }

    // mixin target: locked
    public MapItemSavedData m_164775_() {
        MapItemSavedData copy = new Mixed(f_256718_, f_256789_, f_77890_, trackingPosition, unlimitedTracking,
                true, f_77887_);
        copy.bannerMarkers.putAll(bannerMarkers);
        copy.f_77896_.putAll(f_77896_);
        copy.f_77891_ = f_77891_.clone();
        for (MapBlockMarker<?> marker : customMarkers.values()) {
            MapBlockMarker<?> copied = MapBlockMarker.loadFromNBT(marker.saveToNBT());
            if (copied != null) copy.putMarker(copied);
        }
        copyCustomData(copy, false);
        copy.m_77762_();
        return copy;
    }

    // mixin target: scaled
    public MapItemSavedData m_164787_(int scaleIncrement) {
        MapItemSavedData scaled = m_164780_(f_256718_, f_256789_, (byte) Mth.m_14045_(f_77890_ + scaleIncrement, 0, 4),
                trackingPosition, unlimitedTracking, f_77887_);
        copyCustomData(scaled, true);
        return scaled;
    }

    // Custom data that asks to persist is carried over by saving it and loading a fresh instance.
    private void copyCustomData(MapItemSavedData target, boolean rescale) {
        customData.forEach((id, data) -> {
            if (rescale ? data.persistOnRescale() : data.persistOnCopyOrLock()) {
                CompoundTag tag = new CompoundTag();
                data.save(tag);
                CustomMapData<?> copy = data.getType().factory().get();
                copy.load(tag);
                target.customData.put(id, copy);
            }
        });
    }

    // mixin target: setColor
    public void m_164803_(int x, int z, byte color) {
        f_77891_[x + z * 128] = color;
        m_77762_();
        for (HoldingPlayer holder : f_77893_) holder.markColorsDirty(x, z);
    }

    // updateColor: sets the colour only when it differs, and tells whether it did.
    public boolean m_164792_(int x, int z, byte color) {
        if (f_77891_[x + z * 128] == color) return false;
        m_164803_(x, z, color);
        return true;
    }

    // getHoldingPlayer: the player's sync state for this map, created on first use.
    public HoldingPlayer m_77916_(Player player) {
        return carriedByPlayers.computeIfAbsent(player, p -> {
            HoldingPlayer holder = new HoldingPlayer(p);
            f_77893_.add(holder);
            return holder;
        });
    }

    // mixin target: getUpdatePacket
    public Packet<?> m_164796_(int mapId, Player player) {
        HoldingPlayer holder = carriedByPlayers.get(player);
        return holder == null ? null : holder.nextUpdatePacket(mapId);
    }

    // getBanners
    public Collection<MapBanner> m_164809_() {
        return bannerMarkers.values();
    }

    // A decoration at a world position; one off the map (more than 63 pixels out) is removed instead.
    private void addDecoration(MapDecoration.Type type, String id, double worldX, double worldZ, double rotation, Component name) {
        int scale = 1 << f_77890_;
        float x = (float) (worldX - f_256718_) / scale;
        float z = (float) (worldZ - f_256789_) / scale;
        // Every decoration that falls off the map is dropped here; Minecraft instead keeps a
        // player icon, pinned to the edge as an off-map icon within 320 map pixels or, with
        // unlimited tracking, as an off-limits icon beyond that.
        if (x < -63.0F || z < -63.0F || x > 63.0F || z > 63.0F) {
            removeDecoration(id);
            return;
        }
        // The angle always comes from the rotation argument here, while Minecraft swaps in a
        // time-based spin for maps of the Nether when a level is given.
        rotation += rotation < 0.0D ? -8.0D : 8.0D;
        MapDecoration decoration = new MapDecoration(type, (byte) (int) (x * 2.0F + 0.5D), (byte) (int) (z * 2.0F + 0.5D),
                (byte) (int) (rotation * 16.0D / 360.0D), name);
        if (!decoration.equals(f_77896_.put(id, decoration))) setDecorationsDirty();
    }

    private void removeDecoration(String id) {
        // Dirty flags are set only when an entry was really removed, whereas Minecraft marks
        // decorations dirty on every removal call, found or not.
        if (f_77896_.remove(id) != null) setDecorationsDirty();
    }

    public Map<String, MapBanner> getBannerMarkers() {
        return bannerMarkers;
    }

    public Map<String, MapDecoration> getDecorations() {
        return f_77896_;
    }

    public void invokeRemoveDecoration(String id) {
        removeDecoration(id);
    }

    private void setDecorationsDirty() {
        m_77762_();
        for (HoldingPlayer holder : f_77893_) holder.dirtyDecorations = true;
    }

    public Map<ResourceLocation, CustomMapData<?>> getCustomData() {
        return customData;
    }

    public Map<String, MapBlockMarker<?>> getCustomMarkers() {
        return customMarkers;
    }

    public Map<String, CustomMapDecoration> getCustomDecorations() {
        return customDecorations;
    }

    public void addCustomMarker(MapBlockMarker<?> marker) {
        putMarker(marker);
        setCustomDecorationsDirty();
    }

    private void putMarker(MapBlockMarker<?> marker) {
        customMarkers.put(marker.getMarkerId(), marker);
        CustomMapDecoration decoration = marker.createDecorationFromMarker(this);
        if (decoration != null) customDecorations.put(marker.getMarkerId(), decoration);
        else customDecorations.remove(marker.getMarkerId());
    }

    public boolean removeCustomMarker(String id) {
        customDecorations.remove(id);
        if (customMarkers.remove(id) == null) return false;
        setCustomDecorationsDirty();
        return true;
    }

    public void setCustomDecorationsDirty() {
        setDecorationsDirty();
    }

    // What one player holding the map has yet to receive: a dirty rectangle of colours, the
    // decorations, and Moonlight's per-type custom data counters.
    public class HoldingPlayer implements IHoldingPlayerExtension {
        private boolean dirtyData = true;
        private int minDirtyX;
        private int minDirtyY;
        private int maxDirtyX = 127;
        private int maxDirtyY = 127;
        private boolean dirtyDecorations = true;
        private int tick;
        // step
        public int f_77960_;
        private final Map<ResourceLocation, CustomMapData.DirtyCounter> customDirty = new HashMap<>();

        /**
         * The player argument is ignored here, unlike Minecraft's HoldingPlayer, which keeps it in
         * a public field.
         */
        HoldingPlayer(Player player) {
        }

        void markColorsDirty(int x, int z) {
            if (dirtyData) {
                minDirtyX = Math.min(minDirtyX, x);
                minDirtyY = Math.min(minDirtyY, z);
                maxDirtyX = Math.max(maxDirtyX, x);
                maxDirtyY = Math.max(maxDirtyY, z);
            } else {
                dirtyData = true;
                minDirtyX = maxDirtyX = x;
                minDirtyY = maxDirtyY = z;
            }
        }

        private MapPatch createPatch() {
            int width = maxDirtyX + 1 - minDirtyX;
            int height = maxDirtyY + 1 - minDirtyY;
            byte[] colors = new byte[width * height];
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) colors[i + j * width] = f_77891_[minDirtyX + i + (minDirtyY + j) * 128];
            }
            return new MapPatch(minDirtyX, minDirtyY, width, height, colors);
        }

        // Null when nothing is due; decorations go out at most every fifth call.
        Packet<?> nextUpdatePacket(int mapId) {
            MapPatch patch = null;
            if (dirtyData) {
                dirtyData = false;
                patch = createPatch();
            }
            Collection<MapDecoration> decorations = null;
            if (dirtyDecorations && tick++ % 5 == 0) {
                dirtyDecorations = false;
                decorations = List.copyOf(f_77896_.values());
            }
            CompoundTag custom = null;
            for (Map.Entry<ResourceLocation, CustomMapData<?>> entry : customData.entrySet()) {
                CustomMapData.DirtyCounter counter = customDirty.computeIfAbsent(entry.getKey(), id -> entry.getValue().createDirtyCounter());
                if (counter.isDirty()) {
                    if (custom == null) custom = new CompoundTag();
                    writeUpdate(entry.getValue(), custom, counter);
                    counter.clearDirty();
                }
            }
            if (patch == null && decorations == null && custom == null) return null;
            ClientboundMapItemDataPacket packet = new ClientboundMapItemDataPacket(mapId, f_77890_, f_77892_, decorations, patch);
            if (custom != null) ((IMapDataPacketExtension) packet).moonlight$sendCustomMapDataTag(custom);
            return packet;
        }

        @SuppressWarnings("unchecked")
        private static <C extends CustomMapData.DirtyCounter> void writeUpdate(CustomMapData<C> data, CompoundTag tag,
                CustomMapData.DirtyCounter counter) {
            data.saveToUpdateTag(tag, (C) counter);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <H extends CustomMapData.DirtyCounter> void moonlight$setCustomDataDirty(
                CustomMapData.Type<? extends CustomMapData<H>> type, Consumer<H> dirtySetter) {
            CustomMapData<?> data = customData.get(type.id());
            if (data == null) return;
            dirtySetter.accept((H) customDirty.computeIfAbsent(type.id(), id -> data.createDirtyCounter()));
        }
    }

    private static final class Mixed extends MapItemSavedData implements ExpandedMapData, MapItemSavedDataAccessor {
        Mixed(int centerX, int centerZ, byte scale, boolean trackingPosition, boolean unlimitedTracking, boolean locked,
                ResourceKey<Level> dimension) {
            super(centerX, centerZ, scale, trackingPosition, unlimitedTracking, locked, dimension);
        }
    }

    // A rectangle of colour bytes, row-major within the rectangle.
    public static class MapPatch {
        public final int startX;
        public final int startY;
        public final int width;
        public final int height;
        public final byte[] mapColors;

        public MapPatch(int startX, int startY, int width, int height, byte[] mapColors) {
            this.startX = startX;
            this.startY = startY;
            this.width = width;
            this.height = height;
            this.mapColors = mapColors;
        }
    }
}
