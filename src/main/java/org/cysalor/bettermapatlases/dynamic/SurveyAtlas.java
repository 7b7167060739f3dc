/*
 * Tags map pages as dynamic (carrying a survey layer) or surface through a per-map custom data
 * entry, persists that tag and sends it to clients. Existing atlases are migrated: each legacy
 * dynamic page's surface pixels are moved into a separate vanilla page, merged, re-added or
 * copied. The class also picks an atlas's starting slice for auto-eligible players, limits
 * creation of surface and auto-height pages, and checks map access through held atlases, inventory
 * and a recently used lectern. register() must run first, because until then every kind lookup
 * returns null and tagging does nothing. Behaviour is configured through static callbacks, and
 * every kind change bumps one shared revision counter.
 */
package org.cysalor.bettermapatlases.dynamic;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.mehvahdjukaar.moonlight.api.map.CustomMapData;
import net.mehvahdjukaar.moonlight.api.map.ExpandedMapData;
import net.mehvahdjukaar.moonlight.api.map.MapDataRegistry;
import net.mehvahdjukaar.moonlight.core.misc.IHoldingPlayerExtension;
import net.mehvahdjukaar.moonlight.core.misc.IMapDataPacketExtension;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.jetbrains.annotations.Nullable;
import org.cysalor.bettermapatlases.MapLayer;
import org.cysalor.bettermapatlases.MapLayerAccess;

import pepjebs.mapatlases.config.MapAtlasesConfig;
import pepjebs.mapatlases.item.MapAtlasItem;
import pepjebs.mapatlases.map_collection.IMapCollection;
import pepjebs.mapatlases.map_collection.MapKey;
import pepjebs.mapatlases.utils.MapAtlasesAccessUtils;
import pepjebs.mapatlases.utils.MapDataHolder;
import pepjebs.mapatlases.utils.MapType;
import pepjebs.mapatlases.utils.Slice;

@SuppressWarnings("UnstableApiUsage")
public final class SurveyAtlas {

    // Sentinel slice height marking the slice that follows the player's view height
    public static final int AUTO_HEIGHT = -2147483451;
    public static final int DISCOVERY_REACH = 32;

    /**
     * Key for KindData's compound, used both in saved map NBT and in the custom data tag sent with
     * map packets.
     */
    private static final String KIND_TAG = "accurate_maps:page_kind";
    /**
     * Int array on the atlas stack listing the ids of pages already migrated; it is written
     * sorted.
     */
    private static final String MIGRATED_TAG = "better_map_atlases:migrated_pages";
    /**
     * Bumped by assign each time a page's dynamic or surface flag changes, so readers of
     * kindRevision can detect that some kind changed.
     */
    private static final AtomicLong KIND_REVISION = new AtomicLong();
    private static final Map<ServerPlayer, LecternAccess> LECTERN_ACCESS = new WeakHashMap<>();
    /**
     * Remembers each collection's map count after its last migration, letting migratePages skip
     * work until the count changes.
     */
    private static final Map<IMapCollection, Integer> MIGRATED_COUNTS = new WeakHashMap<>();

    /**
     * Null until register runs.
     */
    private static CustomMapData.Type<KindData> type;
    /**
     * Defaults: auto mode is off for everyone, view height is unknown (NaN, so labels fall back
     * and coordinateHeight returns null), and the history UI does nothing.
     */
    private static Predicate<ServerPlayer> autoEligibility = player -> false;
    private static ToDoubleFunction<ResourceKey<Level>> viewYProvider = dimension -> Double.NaN;
    private static HistoryUi historyUi = new HistoryUi() {
    };

    private SurveyAtlas() {
    }

    /**
     * Idempotent; a second call keeps the first registration.
     */
    public static void register() {
        if (type == null) {
            type = MapDataRegistry.registerCustomMapSavedData(new ResourceLocation("accurate_maps", "page_kind"), KindData::new);
        }
    }

    public static void configureAuto(Predicate<ServerPlayer> eligibility) {
        autoEligibility = eligibility;
    }

    public static void setViewYProvider(ToDoubleFunction<ResourceKey<Level>> provider) {
        viewYProvider = provider;
    }

    public static void configureHistoryUi(HistoryUi callbacks) {
        historyUi = callbacks;
    }

    public static HistoryUi historyUi() {
        return historyUi;
    }

    public static double viewY(ResourceKey<Level> dimension) {
        return viewYProvider.applyAsDouble(dimension);
    }

    public static boolean isAutoHeight(@Nullable Integer height) {
        return height != null && height == AUTO_HEIGHT;
    }

    public static boolean isAutoSlice(@Nullable Slice slice) {
        return slice != null && slice.type() == MapType.VANILLA && isAutoHeight(slice.height());
    }

    public static long kindRevision() {
        return KIND_REVISION.get();
    }

    /**
     * A live survey layer counts as dynamic even before KindData exists; otherwise the persisted
     * flag decides.
     */
    public static boolean isDynamic(MapItemSavedData map) {
        if (map instanceof SurveyAccess access && access.accurateMaps$getSurvey(false) != null) {
            return true;
        }
        KindData kind = data(map, false);
        return kind != null && kind.dynamic;
    }

    public static boolean isManaged(MapItemSavedData map) {
        KindData kind = data(map, false);
        return isDynamic(map) || (kind != null && kind.surface);
    }

    /**
     * Drops the survey layer first, so isDynamic can only be true afterwards through the stored
     * flag, which assign clears here; the copy id is reset because a surface page has no separate
     * surface copy.
     */
    public static void markSurface(MapItemSavedData map) {
        ((SurveyAccess) map).accurateMaps$setSurvey(null);
        KindData kind = data(map, true);
        if (kind != null) {
            kind.assign(false, true);
            kind.separated = true;
            kind.legacyMixed = false;
            kind.surfaceCopyId = -1;
            kind.setDirty(map, CustomMapData.SimpleDirtyCounter::markDirty);
        }
        map.m_77762_();
    }

    /**
     * Order matters: synchronizeKind may create KindData flagged legacyMixed, and that flag is
     * cleared right after, so a freshly marked page is never treated as a legacy page by
     * migratePages.
     */
    public static void markDynamic(MapItemSavedData map) {
        ((SurveyAccess) map).accurateMaps$getSurvey(true);
        synchronizeKind(map);
        KindData kind = data(map, false);
        if (kind != null) {
            kind.separated = true;
            kind.legacyMixed = false;
        }
        map.m_77762_();
    }

    /**
     * Only maps that currently carry a survey layer are touched. A layer found without KindData is
     * taken to be an old mixed page, and dirty is flagged only when assign reports an actual
     * change.
     */
    public static void synchronizeKind(MapItemSavedData map) {
        if (!(map instanceof SurveyAccess access) || access.accurateMaps$getSurvey(false) == null) {
            return;
        }
        KindData kind = data(map, false);
        if (kind == null) {
            kind = data(map, true);
            if (kind != null) {
                kind.legacyMixed = true;
            }
        }
        if (kind != null && kind.assign(true, false)) {
            kind.setDirty(map, CustomMapData.SimpleDirtyCounter::markDirty);
        }
    }

    @Nullable
    private static KindData data(MapItemSavedData map, boolean create) {
        if (type == null || !(map instanceof ExpandedMapData expanded)) {
            return null;
        }
        CustomMapData<?> existing = expanded.getCustomData().get(type.id());
        if (existing instanceof KindData kind) {
            return kind;
        }
        if (!create) {
            return null;
        }
        KindData created = new KindData();
        expanded.getCustomData().put(type.id(), created);
        return created;
    }

    /**
     * Works on a copy of any custom tag already on the packet, so other data entries are kept, and
     * adds the kind only for pages with a flag set.
     */
    public static void includeKindInPacket(MapItemSavedData map, @Nullable Packet<?> packet) {
        if (!(packet instanceof IMapDataPacketExtension extended)) {
            return;
        }
        KindData kind = data(map, false);
        if (kind == null || (!kind.dynamic && !kind.surface)) {
            return;
        }
        CompoundTag previous = extended.moonlight$getCustomMapDataTag();
        CompoundTag merged = previous == null ? new CompoundTag() : previous.m_6426_();
        merged.m_128365_(KIND_TAG, kind.value());
        extended.moonlight$sendCustomMapDataTag(merged);
    }

    /**
     * Marks the kind entry dirty on this player's per-map tracker, so it is sent to that player
     * again.
     */
    public static void requestKindSync(MapItemSavedData map, ServerPlayer player) {
        synchronizeKind(map);
        KindData kind = data(map, false);
        if (kind != null && (kind.dynamic || kind.surface)) {
            ((IHoldingPlayerExtension) map.m_77916_(player))
                    .moonlight$setCustomDataDirty(type, CustomMapData.SimpleDirtyCounter::markDirty);
        }
    }

    /**
     * Returns selected unchanged unless the player is a server player who passes the auto check
     * and the slice is vanilla. Otherwise it migrates pages, chooses the auto-height slice when
     * the current view is a cave and the plain surface slice when it is not, and stores that
     * choice on the atlas.
     */
    public static Slice initialSlice(Player player, ItemStack atlas, Slice selected) {
        if (!(player instanceof ServerPlayer serverPlayer)
                || !autoEligibility.test(serverPlayer)
                || selected.type() != MapType.VANILLA) {
            return selected;
        }
        IMapCollection maps = MapAtlasItem.getMaps(atlas, player.m_9236_());
        migratePages(serverPlayer, atlas, maps);
        SurveyView view = SurveyRecorder.currentView(serverPlayer);
        if (view == null) {
            return selected;
        }
        Slice actual = Slice.of(MapType.VANILLA, view.cave() ? AUTO_HEIGHT : null, player.m_9236_().m_46472_());
        // Every unmarked page in the plain vanilla section becomes a surface page, so it is kept
        // apart from dynamic ones.
        for (var holder : maps.selectSection(Slice.of(MapType.VANILLA, null, player.m_9236_().m_46472_()))) {
            if (!isManaged(holder.data)) {
                markSurface(holder.data);
            }
        }
        // An atlas with no tag is seeded with the configured pity count of empty maps, the same
        // value canCreateDynamic assumes for a missing tag.
        if (atlas.m_41783_() == null) {
            MapAtlasItem.setEmptyMaps(atlas, MapAtlasesConfig.pityActivationMapCount.get());
        }
        if (!actual.equals(selected)) {
            MapAtlasItem.setSelectedSlice(atlas, actual);
        }
        return actual;
    }

    public static void migratePages(ServerPlayer player, ItemStack atlas, IMapCollection maps) {
        // A collection never seen before defaults to -1, so it is always processed at least once.
        if (MIGRATED_COUNTS.getOrDefault(maps, -1) == maps.getCount()) {
            return;
        }
        Level level = player.m_9236_();
        Set<Integer> migrated = new HashSet<>();
        if (atlas.m_41782_()) {
            for (int id : atlas.m_41783_().m_128465_(MIGRATED_TAG)) {
                migrated.add(id);
            }
        }
        boolean changed = false;
        // Iterates over a copy because maps.add inside the loop changes the collection.
        for (var holder : List.copyOf(maps.getAll())) {
            MapItemSavedData cave = holder.data;
            if (!isDynamic(cave)) {
                continue;
            }
            synchronizeKind(cave);
            KindData kind = data(cave, false);
            // Only legacy mixed dynamic pages not yet listed on this atlas are migrated.
            if (kind == null || !kind.legacyMixed || migrated.contains(holder.id)) {
                continue;
            }
            MapDataHolder existing = maps.select(cave.f_256718_, cave.f_256789_,
                    Slice.of(MapType.VANILLA, null, cave.f_77887_));
            // A surface page at the same centre and dimension already exists, so the cave page's
            // pixels only fill that page's empty pixels.
            if (existing != null) {
                mergeSurface(cave, existing.data);
                markSurface(existing.data);
            } else if (kind.surfaceCopyId >= 0 && level.m_7489_(MapItem.m_42848_(kind.surfaceCopyId)) != null) {
                maps.add(kind.surfaceCopyId, level);
            } else if (hasSurfacePixels(cave)) {
                // Copies the page through its saved tag with the survey entry removed, giving a
                // plain map that has the same pixels.
                CompoundTag saved = cave.m_7176_(new CompoundTag());
                saved.m_128473_("accurate_maps_survey");
                MapItemSavedData surface = MapItemSavedData.m_164807_(saved.m_6426_());
                markSurface(surface);
                // The copy gets a fresh map id, is registered in the level, and has its id stored
                // on the cave page for reuse.
                int id = level.m_7354_();
                level.m_142325_(MapItem.m_42848_(id), surface);
                kind.surfaceCopyId = id;
                maps.add(id, level);
            }
            // Reached even when no branch ran (no surface pixels), so the page is still recorded
            // as migrated.
            kind.separated = true;
            kind.setDirty(cave, CustomMapData.SimpleDirtyCounter::markDirty);
            cave.m_77762_();
            migrated.add(holder.id);
            changed = true;
        }
        if (changed) {
            atlas.m_41784_().m_128385_(MIGRATED_TAG, migrated.stream().mapToInt(Integer::intValue).sorted().toArray());
        }
        // Records the count after any additions, so the maps added in this pass do not trigger
        // another run.
        MIGRATED_COUNTS.put(maps, maps.getCount());
    }

    private static boolean hasSurfacePixels(MapItemSavedData map) {
        for (byte colour : map.f_77891_) {
            if (colour != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only fills pixels that are zero in the target and non-zero in the source, so existing
     * surface data is never overwritten. Index i maps to x = i & 127 and z = i >> 7; for example,
     * i = 300 gives x = 44, z = 2.
     */
    private static void mergeSurface(MapItemSavedData from, MapItemSavedData to) {
        MapLayer source = ((MapLayerAccess) from).accurateMaps$getLayer(false);
        MapLayer target = ((MapLayerAccess) to).accurateMaps$getLayer(true);
        for (int i = 0; i < from.f_77891_.length; i++) {
            if (to.f_77891_[i] != 0 || from.f_77891_[i] == 0) {
                continue;
            }
            to.m_164803_(i & 127, i >> 7, from.f_77891_[i]);
            // Layer details are copied only where the source layer has a state for that index.
            if (source != null && source.state(i) != null) {
                target.set(i, source.state(i), source.biome(i), source.position(i));
            }
        }
        to.m_77762_();
    }

    /**
     * Non-vanilla slices and fixed-height slices are not limited here. Surface and auto slices
     * need an eligible player, an unlocked atlas, a free spot at the key, and room under a
     * non-negative capacity.
     */
    public static boolean canCreateDynamic(ServerPlayer player, ItemStack atlas, IMapCollection maps, Slice slice, int x, int z) {
        if (slice.type() != MapType.VANILLA || (slice.height() != null && !isAutoSlice(slice))) {
            return true;
        }
        if (!autoEligibility.test(player) || MapAtlasItem.isLocked(atlas) || maps.select(MapKey.at(maps.getScale(), x, z, slice)) != null) {
            return false;
        }
        int capacity = MapAtlasItem.getMaxMapCount();
        if (capacity >= 0 && maps.getCount() >= capacity) {
            return false;
        }
        int emptyMaps = atlas.m_41783_() == null ? MapAtlasesConfig.pityActivationMapCount.get() : MapAtlasItem.getEmptyMaps(atlas);
        // Needs a spare empty map unless the player is in creative mode or the config does not
        // require empty maps.
        return emptyMaps > 0 || player.m_7500_() || !MapAtlasesConfig.requireEmptyMapsToExpand.get();
    }

    /**
     * Floors the view height for the label, so y = -3.2 shows as -4; an unknown height gives the
     * plain label.
     */
    public static Component autoLabel(ResourceKey<Level> dimension) {
        double y = viewYProvider.applyAsDouble(dimension);
        return Double.isFinite(y)
                ? Component.m_237110_("better_map_atlases.slice_y", (int) Math.floor(y))
                : Component.m_237115_("better_map_atlases.slice");
    }

    /**
     * Non-auto slices return their stored height, which may be null. Auto slices floor the view
     * height and clamp it to the DimensionType bounds, and a NaN height gives null.
     */
    @Nullable
    public static Integer coordinateHeight(Slice slice) {
        if (!isAutoSlice(slice)) {
            return slice.height();
        }
        double y = viewYProvider.applyAsDouble(slice.dimension());
        return Double.isFinite(y) ? (int) Math.max(DimensionType.f_156653_, Math.min(DimensionType.f_156652_, Math.floor(y))) : null;
    }

    /**
     * Checks the configured atlas, then every inventory slot, then the recorded lectern. The
     * lectern counts only in the same dimension, within a squared distance of 64 from its centre,
     * with its chunk returned by the chunk source and a lectern block entity still there.
     */
    public static boolean canAccessMap(ServerPlayer player, int id) {
        if (containsMap(player, MapAtlasesAccessUtils.getAtlasFromPlayerByConfig(player), id)) {
            return true;
        }
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (containsMap(player, player.m_150109_().m_8020_(i), id)) {
                return true;
            }
        }
        LecternAccess access = LECTERN_ACCESS.get(player);
        if (access == null
                || !access.dimension.equals(player.m_9236_().m_46472_())
                || player.m_20238_(access.pos.m_252807_()) > 64
                || player.m_284548_().m_7726_().m_7131_(access.pos.m_123341_() >> 4, access.pos.m_123343_() >> 4) == null
                || !(player.m_9236_().m_7702_(access.pos) instanceof LecternBlockEntity lectern)) {
            return false;
        }
        return containsMap(player, lectern.m_59566_(), id);
    }

    private static boolean containsMap(ServerPlayer player, ItemStack atlas, int id) {
        return atlas.m_41720_() instanceof MapAtlasItem && MapAtlasItem.getMaps(atlas, player.m_9236_()).hasId(id);
    }

    /**
     * A null position clears the entry. A lectern more than 8 blocks away (squared distance above
     * 64) is ignored and leaves any previous entry in place.
     */
    public static void recordGuiAccess(ServerPlayer player, @Nullable BlockPos lecternPos) {
        if (lecternPos == null) {
            LECTERN_ACCESS.remove(player);
        } else if (player.m_20238_(lecternPos.m_252807_()) <= 64) {
            LECTERN_ACCESS.put(player, new LecternAccess(player.m_9236_().m_46472_(), lecternPos.m_7949_()));
        }
    }

    private record LecternAccess(ResourceKey<Level> dimension, BlockPos pos) {
    }

    /**
     * Every callback defaults to a no-op, and historyHeights defaults to an empty array.
     */
    public interface HistoryUi {

        default int[] historyHeights(int[] mapIds) {
            return new int[0];
        }

        default void showHistory(ResourceKey<Level> dimension, int[] mapIds, int anchorY16) {
        }

        default void showSurface(ResourceKey<Level> dimension, int[] mapIds) {
        }

        default void followPlayer() {
        }
    }

    /**
     * Per-map kind flags, saved with the map and sent in update tags; it is kept on copies, locks
     * and rescales.
     */
    public static final class KindData implements CustomMapData<CustomMapData.SimpleDirtyCounter> {

        private boolean dynamic;
        private boolean surface;
        private boolean separated;
        private boolean legacyMixed;
        /**
         * -1 means no surface copy has been made.
         */
        private int surfaceCopyId = -1;

        public CustomMapData.Type<KindData> getType() {
            return type;
        }

        @Override
        public CustomMapData.SimpleDirtyCounter createDirtyCounter() {
            return new CustomMapData.SimpleDirtyCounter();
        }

        public boolean persistOnCopyOrLock() {
            return true;
        }

        public boolean persistOnRescale() {
            return true;
        }

        /**
         * A missing tag resets both flags through assign, which bumps the revision only if they
         * were set.
         */
        @Override
        public void load(CompoundTag tag) {
            if (tag.m_128425_(KIND_TAG, 10)) {
                this.loadUpdateTag(tag);
            } else {
                this.assign(false, false);
            }
        }

        /**
         * Accepts formats 1 and 2. Format 1 cannot carry surface or separated, and any format-1
         * dynamic page counts as legacy mixed; for example, format 1 with dynamic true loads as
         * dynamic, not separated and legacy mixed.
         */
        public void loadUpdateTag(CompoundTag tag) {
            if (!tag.m_128425_(KIND_TAG, 10)) {
                return;
            }
            CompoundTag value = tag.m_128469_(KIND_TAG);
            int format = value.m_128451_("format");
            if (format != 1 && format != 2) {
                return;
            }
            this.assign(value.m_128471_("dynamic"), format == 2 && value.m_128471_("surface"));
            this.separated = format == 2 && value.m_128471_("separated");
            this.legacyMixed = (format == 1 && this.dynamic) || value.m_128471_("legacy_mixed");
            this.surfaceCopyId = value.m_128425_("surface_copy", 3) ? value.m_128451_("surface_copy") : -1;
        }

        /**
         * Returns whether anything changed, and bumps the shared revision only in that case.
         */
        private boolean assign(boolean isDynamic, boolean isSurface) {
            if (this.dynamic == isDynamic && this.surface == isSurface) {
                return false;
            }
            this.dynamic = isDynamic;
            this.surface = isSurface;
            KIND_REVISION.incrementAndGet();
            return true;
        }

        private CompoundTag value() {
            CompoundTag value = new CompoundTag();
            value.m_128405_("format", 2);
            value.m_128379_("dynamic", this.dynamic);
            value.m_128379_("surface", this.surface);
            value.m_128379_("separated", this.separated);
            value.m_128379_("legacy_mixed", this.legacyMixed);
            if (this.surfaceCopyId >= 0) {
                value.m_128405_("surface_copy", this.surfaceCopyId);
            }
            return value;
        }

        /**
         * Plain pages write nothing; update tags, by contrast, always include the kind.
         */
        public void save(CompoundTag tag) {
            if (this.dynamic || this.surface) {
                tag.m_128365_(KIND_TAG, this.value());
            }
        }

        @Override
        public void saveToUpdateTag(CompoundTag tag, CustomMapData.SimpleDirtyCounter counter) {
            tag.m_128365_(KIND_TAG, this.value());
        }

        /**
         * Only dynamic pages get a tooltip line, the auto label for the map's dimension.
         */
        @Nullable
        public Component onItemTooltip(MapItemSavedData map, ItemStack stack) {
            return this.dynamic ? autoLabel(map.f_77887_) : null;
        }
    }
}
