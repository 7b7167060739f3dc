// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.map_collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.jetbrains.annotations.Nullable;

import pepjebs.mapatlases.utils.MapDataHolder;
import pepjebs.mapatlases.utils.MapType;
import pepjebs.mapatlases.utils.Slice;

/**
 * The pages of one atlas stack. The ids live in the stack's tag under "maps"; the page objects
 * are resolved from the level on initialize.
 */
public class MapCollection implements IMapCollection {
    public static final String MAPS_NBT = "maps";

    private final Map<MapKey, MapDataHolder> maps = new LinkedHashMap<>();
    private final Set<Integer> ids = new HashSet<>();
    private final Map<ResourceKey<Level>, Map<MapType, TreeSet<Integer>>> dimensionSlices = new HashMap<>();
    private final Set<Integer> notSyncedIds = new HashSet<>();
    /** The stored ids while not yet initialized; null once initialized. */
    @Nullable
    private CompoundTag lazyNbt;
    private byte scale;
    private final ItemStack stack;
    private int[] lastStored;
    private boolean loading;

    public MapCollection(ItemStack stack) {
        this.stack = stack;
        this.lastStored = stored(stack);
        this.lazyNbt = tagOf(lastStored);
    }

    private static int[] stored(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? new int[0] : tag.m_128465_(MAPS_NBT);
    }

    private static CompoundTag tagOf(int[] ids) {
        CompoundTag tag = new CompoundTag();
        tag.m_128385_(MAPS_NBT, ids);
        return tag;
    }

    /** Reloads when the stack's stored ids were changed by something other than this collection. */
    public void reloadIfChanged() {
        int[] now = stored(stack);
        if (!Arrays.equals(now, lastStored)) {
            lastStored = now;
            deserializeNBT(tagOf(now));
        }
    }

    public CompoundTag serializeNBT() {
        if (lazyNbt != null) return lazyNbt.m_6426_();
        return tagOf(ids.stream().mapToInt(Integer::intValue).sorted().toArray());
    }

    public void deserializeNBT(CompoundTag tag) {
        lazyNbt = tag.m_6426_();
        maps.clear();
        ids.clear();
        dimensionSlices.clear();
        notSyncedIds.clear();
        scale = 0;
    }

    private void writeIds() {
        if (loading) return;
        lastStored = serializeNBT().m_128465_(MAPS_NBT);
        stack.m_41784_().m_128385_(MAPS_NBT, lastStored);
    }

    public boolean isInitialized() {
        return lazyNbt == null;
    }

    private void assertInitialized() {
        if (!isInitialized()) throw new IllegalStateException("Map collection used before initialize");
    }

    public void initialize(Level level) {
        if (lazyNbt == null) return;
        int[] stored = lazyNbt.m_128465_(MAPS_NBT);
        lazyNbt = null;
        loading = true;
        try {
            for (int id : stored) add(id, level);
        } finally {
            loading = false;
        }
    }

    /** Retries ids whose map data had not reached the client yet. */
    public void addNotSynced(Level level) {
        for (int id : new ArrayList<>(notSyncedIds)) {
            if (add(id, level)) notSyncedIds.remove(id);
        }
    }

    @Override
    public boolean add(int mapId, Level level) {
        assertInitialized();
        MapDataHolder holder = MapDataHolder.findFromId(level, mapId);
        if (holder == null) {
            // On the client the data may simply not be synced yet; the id is kept and retried.
            if (level.f_46443_) {
                notSyncedIds.add(mapId);
                if (ids.add(mapId)) writeIds();
            }
            return false;
        }
        if (!maps.isEmpty() && holder.data.f_77890_ != scale) return false;
        MapKey key = holder.makeKey();
        if (maps.containsKey(key)) return false;
        if (maps.isEmpty()) scale = holder.data.f_77890_;
        maps.put(key, holder);
        notSyncedIds.remove(mapId);
        dimensionSlices.computeIfAbsent(holder.data.f_77887_, d -> new HashMap<>())
                .computeIfAbsent(holder.type, t -> new TreeSet<>())
                .add(holder.slice.heightOrTop());
        if (ids.add(mapId)) writeIds();
        return true;
    }

    @Override
    public boolean remove(MapDataHolder holder) {
        assertInitialized();
        MapDataHolder removed = maps.remove(holder.makeKey());
        if (removed == null) return false;
        ids.remove(removed.id);
        notSyncedIds.remove(removed.id);
        Slice slice = removed.slice;
        if (selectSection(slice).isEmpty()) {
            Map<MapType, TreeSet<Integer>> types = dimensionSlices.get(slice.dimension());
            if (types != null && types.containsKey(slice.type())) {
                types.get(slice.type()).remove(slice.heightOrTop());
                if (types.get(slice.type()).isEmpty()) types.remove(slice.type());
                if (types.isEmpty()) dimensionSlices.remove(slice.dimension());
            }
        }
        writeIds();
        return true;
    }

    @Override
    public boolean hasId(int id) {
        return isInitialized() ? ids.contains(id) : Arrays.stream(lazyNbt.m_128465_(MAPS_NBT)).anyMatch(i -> i == id);
    }

    @Override
    public int getCount() {
        return isInitialized() ? ids.size() : lazyNbt.m_128465_(MAPS_NBT).length;
    }

    @Override
    public byte getScale() {
        return scale;
    }

    @Override
    public List<MapDataHolder> getAll() {
        assertInitialized();
        return new ArrayList<>(maps.values());
    }

    @Override
    public List<MapDataHolder> selectSection(Slice slice) {
        assertInitialized();
        List<MapDataHolder> section = new ArrayList<>();
        for (Map.Entry<MapKey, MapDataHolder> entry : maps.entrySet()) {
            if (entry.getKey().slice().equals(slice)) section.add(entry.getValue());
        }
        return section;
    }

    @Override
    public List<MapDataHolder> filterSection(Slice slice, Predicate<MapItemSavedData> predicate) {
        List<MapDataHolder> result = new ArrayList<>();
        for (MapDataHolder holder : selectSection(slice)) {
            if (predicate.test(holder.data)) result.add(holder);
        }
        return result;
    }

    @Override
    @Nullable
    public MapDataHolder select(MapKey key) {
        assertInitialized();
        return maps.get(key);
    }

    @Override
    @Nullable
    public MapDataHolder getClosest(double x, double z, Slice slice) {
        MapDataHolder closest = null;
        for (MapDataHolder holder : selectSection(slice)) {
            if (closest == null || distSquare(holder.data, x, z) < distSquare(closest.data, x, z)) closest = holder;
        }
        return closest;
    }

    public static double distSquare(MapItemSavedData data, double x, double z) {
        double dx = data.f_256718_ - x;
        double dz = data.f_256789_ - z;
        return dx * dx + dz * dz;
    }

    @Override
    public TreeSet<Integer> getHeightTree(ResourceKey<Level> dimension, MapType type) {
        Map<MapType, TreeSet<Integer>> types = dimensionSlices.get(dimension);
        TreeSet<Integer> heights = types == null ? null : types.get(type);
        return heights == null ? new TreeSet<>() : heights;
    }

    @Override
    public Collection<ResourceKey<Level>> getAvailableDimensions() {
        return dimensionSlices.keySet();
    }
}
