/*
 * Keeps a per-map height, taken from Better Nether Map's item tags, as Moonlight custom map data,
 * and gives that height back when a map is sampled or sent to clients. Map creation and item
 * import write the height through set and HeightData.assign. assign bumps a shared revision
 * counter on every real change. Reads go through data, which returns null until register has run.
 * Maps that SurveyAtlas manages or treats as dynamic are skipped, so they get no stored height.
 */
package org.cysalor.bettermapatlases.compat;

import com.syric.betternethermap.config.BNMConfig;
import com.syric.betternethermap.getMapHeight;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import net.mehvahdjukaar.moonlight.api.map.CustomMapData;
import net.mehvahdjukaar.moonlight.api.map.ExpandedMapData;
import net.mehvahdjukaar.moonlight.api.map.MapDataRegistry;
import net.mehvahdjukaar.moonlight.core.misc.IHoldingPlayerExtension;
import net.mehvahdjukaar.moonlight.core.misc.IMapDataPacketExtension;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.jetbrains.annotations.Nullable;
import org.cysalor.bettermapatlases.dynamic.SurveyAtlas;

import pepjebs.mapatlases.item.MapAtlasItem;
import pepjebs.mapatlases.map_collection.IMapCollection;
import pepjebs.mapatlases.utils.MapType;
import pepjebs.mapatlases.utils.Slice;

/**
 * Stores Better Nether Map's height per map as Moonlight custom map data and supplies it when a map is sampled.
 */
public final class NetherMapCompat {
    private static final String TAG = "accurate_maps:nether_height";
    /**
     * Marker value that the import, creation and load paths treat as having no height.
     */
    private static final int UNMAPPED = -1000;
    /**
     * Null until register runs; until then data returns null, so every read and write here does
     * nothing.
     */
    private static CustomMapData.Type<HeightData> type;
    /**
     * Callers can compare heightRevision values to tell whether any map's height data changed
     * since they last looked.
     */
    private static final AtomicLong HEIGHT_REVISION = new AtomicLong();

    private NetherMapCompat() {}

    public static void register() {
        if (type == null) {
            type = MapDataRegistry.registerCustomMapSavedData(new ResourceLocation("accurate_maps", "nether_height"),
                HeightData::new);
        }
    }

    public static long heightRevision() {
        return HEIGHT_REVISION.get();
    }

    /**
     * With create false, a lookup never adds data; with true, missing data is created and stored
     * under the type's id.
     */
    private static @Nullable HeightData data(MapItemSavedData map, boolean create) {
        if (type == null || !(map instanceof ExpandedMapData expanded)) {return null;}
        CustomMapData<?> existing = expanded.getCustomData().get(type.id());
        if (existing instanceof HeightData height) {return height;}
        if (!create) {return null;}
        HeightData created = new HeightData();
        expanded.getCustomData().put(type.id(), created);
        return created;
    }

    public static @Nullable Integer getHeight(MapItemSavedData map) {
        if (SurveyAtlas.isManaged(map)) {return null;}
        HeightData height = data(map, false);
        // A stored height counts only while active, so a forced cave height reads as null once the
        // overworld mapping setting is off.
        return height != null && height.active() ? height.height : null;
    }

    public static @Nullable Integer sampleHeight(Level level, MapItemSavedData map) {
        if (SurveyAtlas.isManaged(map)) {return null;}
        HeightData height = data(map, false);
        // A map whose recorded dimension differs from the sampling level gives no height, and the
        // handler's own code runs instead.
        if (height == null || height.height == null || !map.f_77887_.equals(level.m_46472_())) {return null;}
        // && binds tighter than ||, so this reads ceiling OR (forceCave AND setting on).
        if (level.m_6042_().f_63856_() || height.forceCave && BNMConfig.enableOverworldMapping.get()) {
            return Mth.m_14045_(height.height, level.m_141937_(), level.m_151558_() - 1);
        }
        return null;
    }

    public static void includeHeightInPacket(MapItemSavedData map, @Nullable Packet<?> packet) {
        if (!(packet instanceof IMapDataPacketExtension extended)) {return;}
        HeightData height = data(map, false);
        if (height == null || height.height == null) {return;}
        CompoundTag existing = extended.moonlight$getCustomMapDataTag();
        // Starts from the packet's existing custom tag, or a new one if there is none, so other
        // custom data already on the packet is kept beside this entry.
        CompoundTag merged = existing == null ? new CompoundTag() : existing.m_6426_();
        merged.m_128365_(TAG, height.value());
        extended.moonlight$sendCustomMapDataTag(merged);
    }

    public static void requestHeightSync(MapItemSavedData map, ServerPlayer player) {
        HeightData height = data(map, false);
        if (height == null || height.height == null) {return;}
        IHoldingPlayerExtension holding = (IHoldingPlayerExtension) map.m_77916_(player);
        // Marks this type dirty on the player's holding record so the height is sent to that
        // player on a later update.
        holding.moonlight$setCustomDataDirty(type, CustomMapData.SimpleDirtyCounter::markDirty);
    }

    /**
     * Reports the stored and active values for diagnostics; the LinkedHashMap keeps keys in
     * insertion order.
     */
    public static Map<String, Object> describe(MapItemSavedData map) {
        Map<String, Object> result = new LinkedHashMap<>();
        HeightData height = data(map, false);
        result.put("registered", type != null);
        result.put("storedHeight", height == null ? null : height.height);
        result.put("atlasHeight", getHeight(map));
        result.put("ceilingDimension", height != null && height.ceilingDimension);
        result.put("forceCave", height != null && height.forceCave);
        result.put("format", 1);
        return result;
    }

    /**
     * Copies Better Nether Map's `yLevel`/`forceCave` item tags into the map's height data when the map's dimension
     * has a ceiling or the cave view was forced.
     */
    public static void importItem(Level level, ItemStack stack, @Nullable MapItemSavedData map) {
        if (map == null || SurveyAtlas.isDynamic(map) || !(stack.m_41720_() instanceof MapItem) || stack.m_41783_() == null) {return;}
        CompoundTag tag = stack.m_41783_();
        // NBT type 3 is an int; a missing yLevel or one of another type skips the import.
        if (!tag.m_128425_("yLevel", 3)) {return;}
        int y = tag.m_128451_("yLevel");
        if (y == UNMAPPED || SurveyAtlas.isAutoHeight(y)) {return;}
        // An already stored height is kept.
        HeightData existing = data(map, false);
        if (existing != null && existing.height != null) {return;}
        boolean ceiling = hasCeiling(level, map);
        boolean force = tag.m_128471_("forceCave");
        // Example: y 64 in a dimension without a ceiling and without forceCave stores nothing.
        if (ceiling || force) {set(map, y, ceiling, force);}
    }

    /** Imports the height tags of the stack into the map it refers to. */
    public static void importItem(Level level, ItemStack stack) {
        // Resolves the map id on the stack and delegates; a stack without an id does nothing.
        Integer id = MapItem.m_151131_(stack);
        if (id != null) {importItem(level, stack, level.m_7489_(MapItem.m_42848_(id)));}
    }

    /**
     * Checked in this order: the current level when dimensions match, then the server's loaded
     * level for the map's dimension, then a Nether comparison.
     */
    private static boolean hasCeiling(Level level, MapItemSavedData map) {
        if (map.f_77887_.equals(level.m_46472_())) {return level.m_6042_().f_63856_();}
        if (level instanceof ServerLevel server) {
            ServerLevel target = server.m_7654_().m_129880_(map.f_77887_);
            if (target != null) {return target.m_6042_().f_63856_();}
        }
        // Without a loaded target level, only the Nether is treated as having a ceiling.
        return map.f_77887_.equals(Level.f_46429_);
    }

    public static ItemStack initializeCreated(Level level, ItemStack filled, int y, boolean forceCave) {
        if (SurveyAtlas.isAutoHeight(y)) {return filled;}
        // The tags are written even for UNMAPPED, but only a real height reaches the map data
        // below.
        filled.m_41784_().m_128405_("yLevel", y);
        if (forceCave) {filled.m_41784_().m_128379_("forceCave", true);}
        Integer id = MapItem.m_151131_(filled);
        if (id == null || y == UNMAPPED) {return filled;}
        MapItemSavedData map = level.m_7489_(MapItem.m_42848_(id));
        if (map != null && SurveyAtlas.isDynamic(map)) {
            // Dynamic maps carry no Better Nether Map height tags.
            filled.m_41784_().m_128473_("yLevel");
            filled.m_41784_().m_128473_("forceCave");
            return filled;
        }
        // Uses the creating level's ceiling rather than a lookup of the map's dimension as
        // importItem does.
        boolean ceiling = level.m_6042_().f_63856_();
        if (map != null && (ceiling || forceCave)) {set(map, y, ceiling, forceCave);}
        return filled;
    }

    private static void set(MapItemSavedData map, int y, boolean ceiling, boolean forceCave) {
        HeightData height = data(map, true);
        // When assign reports no change, the map is not marked dirty, so unchanged heights cause
        // no save or sync.
        if (height == null || !height.assign(y, ceiling, forceCave)) {return;}
        height.setDirty(map, CustomMapData.SimpleDirtyCounter::markDirty);
        map.m_77762_();
    }

    public static ItemStack createVanilla(Level level, Player player, ItemStack filled) {
        return initializeCreated(level, filled,
            getMapHeight.getVanillaMapHeight(player, level), false);
    }

    public static ItemStack createAlternate(Level level, Player player, ItemStack blank,
                                            ItemStack filled) {
        return initializeCreated(level, filled,
            getMapHeight.getAltMapHeight(blank, player, level),
            BNMConfig.enableOverworldMapping.get());
    }

    public static Slice initialSlice(Player player, ItemStack atlas, Slice selected) {
        Level level = player.m_9236_();
        // Only an unlocked atlas with an unset vanilla slice in a ceiling dimension gets a default
        // slice.
        if (MapAtlasItem.isLocked(atlas) || selected.type() != MapType.VANILLA
            || selected.height() != null || !level.m_6042_().f_63856_()) {return selected;}
        IMapCollection maps = MapAtlasItem.getMaps(atlas, level);
        if (maps.getHeightTree(level.m_46472_(), MapType.VANILLA).stream()
            .anyMatch(y -> y != Integer.MAX_VALUE && !SurveyAtlas.isAutoHeight(y))) {return selected;}
        int y = getMapHeight.getVanillaMapHeight(player, level);
        if (y == UNMAPPED) {return selected;}
        Slice result = Slice.of(MapType.VANILLA, y, level.m_46472_());
        MapAtlasItem.setSelectedSlice(atlas, result);
        return result;
    }

    /**
     * Holds one map's height, whether the map's dimension had a ceiling and whether the cave view
     * was forced; only assign changes them.
     */
    public static final class HeightData implements CustomMapData<CustomMapData.SimpleDirtyCounter> {
        private @Nullable Integer height;
        private boolean ceilingDimension;
        private boolean forceCave;

        private boolean active() {
            return height != null && (ceilingDimension || forceCave && BNMConfig.enableOverworldMapping.get());
        }
        @Override public CustomMapData.Type<HeightData> getType() {return type;}
        @Override public CustomMapData.SimpleDirtyCounter createDirtyCounter() {return new CustomMapData.SimpleDirtyCounter();}

        @Override public void load(CompoundTag tag) {
            // NBT type 10 is a compound; saved data without the entry is cleared rather than
            // keeping earlier values.
            if (tag.m_128425_(TAG, 10)) {loadUpdateTag(tag);}
            else {assign(null, false, false);}
        }

        @Override public void loadUpdateTag(CompoundTag tag) {
            if (!tag.m_128425_(TAG, 10)) {return;}
            CompoundTag value = tag.m_128469_(TAG);
            // Any other format number clears the data instead of reading fields of unknown layout.
            if (value.m_128451_("format") != 1) {assign(null, false, false);return;}
            Integer loadedHeight = value.m_128425_("height", 3) ? value.m_128451_("height") : null;
            // Reject coordinates that no dimension can display.
            if (loadedHeight != null && (loadedHeight == UNMAPPED || loadedHeight < DimensionType.f_156653_
                || loadedHeight > DimensionType.f_156652_)) {loadedHeight = null;}
            // A height rejected above is stored as null, while both flags are still read.
            assign(loadedHeight, value.m_128471_("ceiling_dimension"), value.m_128471_("force_cave"));
        }

        private boolean assign(@Nullable Integer nextHeight, boolean ceiling, boolean forced) {
            // Returns false when nothing would change, so the revision counter moves only on real
            // changes.
            if (Objects.equals(height, nextHeight) && ceilingDimension == ceiling && forceCave == forced) {return false;}
            height = nextHeight;
            ceilingDimension = ceiling;
            forceCave = forced;
            HEIGHT_REVISION.incrementAndGet();
            return true;
        }

        private CompoundTag value() {
            CompoundTag value = new CompoundTag();
            value.m_128405_("format", 1);
            if (height != null) {value.m_128405_("height", height);}
            value.m_128379_("ceiling_dimension", ceilingDimension);
            value.m_128379_("force_cave", forceCave);
            return value;
        }
        /**
         * Save writes the entry only when a height exists, so load clears data that was saved
         * without one; the update tag is always written, even without a height.
         */
        @Override public void save(CompoundTag tag) {if (height != null) {tag.m_128365_(TAG, value());}}
        @Override public void saveToUpdateTag(CompoundTag tag, CustomMapData.SimpleDirtyCounter dirtyCounter) {
            tag.m_128365_(TAG, value());
        }
    }
}
