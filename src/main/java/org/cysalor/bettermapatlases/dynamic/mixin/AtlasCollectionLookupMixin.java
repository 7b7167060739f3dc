/*
 * Adds a lazily built per-slice index and a sorted id list to MapCollection, and answers its
 * section, filtered-section, all-maps and closest-map queries from that index instead of the
 * original code. Both caches live in unique fields and are dropped together by
 * betterMapAtlases$changed, which also bumps a revision counter that callers can compare to notice
 * changes. Hooks on initialize, deserializeNBT, add, remove and addNotSynced decide when the maps
 * or ids changed and call it. The head hooks on add and remove record membership before the call
 * so that the matching return hooks can tell whether anything moved.
 */
package org.cysalor.bettermapatlases.dynamic.mixin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.cysalor.bettermapatlases.dynamic.AtlasCollectionLookup;
import org.cysalor.bettermapatlases.dynamic.AtlasCollectionSections;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pepjebs.mapatlases.map_collection.MapCollection;
import pepjebs.mapatlases.map_collection.MapKey;
import pepjebs.mapatlases.utils.MapDataHolder;
import pepjebs.mapatlases.utils.Slice;

@Mixin(value = MapCollection.class, remap = false)
public abstract class AtlasCollectionLookupMixin implements AtlasCollectionLookup {

    /**
     * Backing map keyed by MapKey; the index is built from it and its size is snapshotted in
     * knownMapCount.
     */
    @Shadow
    @Final
    private Map<MapKey, MapDataHolder> maps;

    /**
     * Loaded ids; compared against incoming NBT and membership is checked around add.
     */
    @Shadow
    @Final
    private Set<Integer> ids;

    /**
     * Read by betterMapAtlases$ids only while the collection is not yet initialized.
     */
    @Shadow
    private CompoundTag lazyNbt;

    @Shadow
    public abstract boolean isInitialized();

    @Shadow
    private void assertInitialized() {
        throw new AssertionError();
    }

    /**
     * Null means stale; rebuilt on the next query by betterMapAtlases$sections.
     */
    @Unique
    private AtlasCollectionSections<MapKey, Slice, MapDataHolder> betterMapAtlases$sections;

    /**
     * Sorted id cache; null until betterMapAtlases$ids is called after the last invalidation.
     */
    @Unique
    private List<Integer> betterMapAtlases$ids;

    /**
     * Starts at 0 and increases by one on every invalidation, so equal values mean no change was
     * seen in between.
     */
    @Unique
    private long betterMapAtlases$revision;

    /**
     * Set at the head of add and read at its return; holds whether the id was already known before
     * the call.
     */
    @Unique
    private boolean betterMapAtlases$addingKnownId;

    @Unique
    private boolean betterMapAtlases$removingKnownKey;

    /**
     * Map count at the last invalidation; addNotSynced compares against it to detect growth or
     * shrinkage.
     */
    @Unique
    private int betterMapAtlases$knownMapCount;

    /**
     * Single invalidation point: both caches go stale together, so a later query never mixes an
     * old index with new ids.
     */
    @Unique
    private void betterMapAtlases$changed() {
        betterMapAtlases$sections = null;
        betterMapAtlases$ids = null;
        betterMapAtlases$knownMapCount = this.maps.size();
        betterMapAtlases$revision++;
    }

    @Unique
    private AtlasCollectionSections<MapKey, Slice, MapDataHolder> betterMapAtlases$sections() {
        // Runs before any index build, so querying an uninitialized collection fails in
        // assertInitialized rather than indexing an empty map.
        this.assertInitialized();
        if (betterMapAtlases$sections == null) {
            // MapKey::slice tells the index which slice each key belongs to; the index is built
            // once and reused until the next invalidation.
            betterMapAtlases$sections = new AtlasCollectionSections<>(maps, MapKey::slice);
        }
        return betterMapAtlases$sections;
    }

    @Override
    public void betterMapAtlases$order(List<MapDataHolder> hits) {
        // Needs an initialized collection because it goes through betterMapAtlases$sections.
        betterMapAtlases$sections().order(hits);
    }

    @Override
    public long betterMapAtlases$revision() { return betterMapAtlases$revision; }

    @Override
    public List<Integer> betterMapAtlases$ids() {
        // Ids come back ascending either way, e.g. a set {7, 3, 5} gives [3, 5, 7]; Stream.toList
        // makes the cached list unmodifiable.
        if (betterMapAtlases$ids == null) {
            if (this.isInitialized()) {
                betterMapAtlases$ids = this.ids.stream().sorted().toList();
            } else {
                // Before initialization the ids are taken from the int array lazyNbt holds under
                // "maps", so listing ids does not force the collection to load; the head hook on
                // initialize then drops this cache.
                betterMapAtlases$ids = Arrays.stream(this.lazyNbt.m_128465_("maps"))
                        .boxed().sorted().toList();
            }
        }
        return betterMapAtlases$ids;
    }

    @Inject(method = "initialize", at = @At("HEAD"))
    private void betterMapAtlases$initialize(Level level, CallbackInfo callback) {
        // Only the first initialization invalidates; calling initialize again on a loaded
        // collection keeps the caches.
        if (!this.isInitialized()) betterMapAtlases$changed();
    }

    @Inject(method = "deserializeNBT", at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$reuseSnapshot(CompoundTag tag, CallbackInfo callback) {
        // Skips the whole original deserialization when the incoming id set equals the loaded one,
        // keeping loaded maps and caches.
        if (this.isInitialized()) {
            int[] incoming = tag.m_128465_("maps");
            // Cheap length check first; e.g. ids {1, 2, 3} with incoming [3, 1, 2] cancels, but
            // incoming [1, 1, 2] passes the length check, collapses to {1, 2} and proceeds.
            if (incoming.length == this.ids.size()) {
                Set<Integer> unique = new HashSet<>();
                for (int id : incoming) unique.add(id);
                if (unique.equals(this.ids)) { callback.cancel(); return; }
            }
        }
        // Reached on any mismatch or when not yet initialized; the caches are dropped before the
        // original replaces the contents.
        betterMapAtlases$changed();
    }

    @Inject(method = "add", at = @At("HEAD"))
    private void betterMapAtlases$adding(int id, Level level,
                                         CallbackInfoReturnable<Boolean> callback) {
        this.betterMapAtlases$addingKnownId = this.ids.contains(id);
    }

    @Inject(method = "add", at = @At("RETURN"))
    private void betterMapAtlases$added(int id, Level level,
                                        CallbackInfoReturnable<Boolean> callback) {
        // Invalidates when add reports success, or when the id was absent before and is present
        // now even though add returned false, e.g. id 9 newly listed in ids with a false result.
        if (callback.getReturnValue()
                || !betterMapAtlases$addingKnownId && this.ids.contains(id)) {
            betterMapAtlases$changed();
        }
    }

    @Inject(method = "remove", at = @At("HEAD"))
    private void betterMapAtlases$removing(MapDataHolder holder,
                                           CallbackInfoReturnable<Boolean> callback) {
        // Checks the key the holder makes, before remove can take it out of maps.
        this.betterMapAtlases$removingKnownKey = this.maps.containsKey(holder.makeKey());
    }

    @Inject(method = "remove", at = @At("RETURN"))
    private void betterMapAtlases$removed(MapDataHolder holder,
                                          CallbackInfoReturnable<Boolean> callback) {
        // A key that was present before the call invalidates even if remove returned false.
        if (callback.getReturnValue() || betterMapAtlases$removingKnownKey)
            betterMapAtlases$changed();
    }

    @Inject(method = "addNotSynced", at = @At("RETURN"))
    private void betterMapAtlases$refreshed(Level level, CallbackInfo callback) {
        // Only a change in map count since the last invalidation triggers it.
        if (betterMapAtlases$knownMapCount != this.maps.size()) betterMapAtlases$changed();
    }

    @Inject(method = "selectSection", at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$section(Slice slice,
                                          CallbackInfoReturnable<List<MapDataHolder>> callback) {
        // Cancels the original and returns the index's list for the slice directly.
        callback.setReturnValue(betterMapAtlases$sections().section(slice));
    }

    @Inject(method = "filterSection", at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$filtered(Slice slice, Predicate<MapItemSavedData> predicate,
                                           CallbackInfoReturnable<List<MapDataHolder>> callback) {
        List<MapDataHolder> result = new ArrayList<>();
        // Keeps the index's section order and returns a new list holding only holders whose data
        // passes the predicate.
        for (MapDataHolder holder : betterMapAtlases$sections().section(slice))
            if (predicate.test(holder.data)) result.add(holder);
        callback.setReturnValue(result);
    }

    @Inject(method = "getAll", at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$all(CallbackInfoReturnable<List<MapDataHolder>> callback) {
        // Copied into a new ArrayList so callers get a list separate from the index's all()
        // result.
        callback.setReturnValue(new ArrayList<>(betterMapAtlases$sections().all()));
    }

    @Inject(method = "getClosest", at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$closest(double x, double z, Slice slice,
                                          CallbackInfoReturnable<MapDataHolder> callback) {
        MapDataHolder nearest = null;
        for (MapDataHolder holder : betterMapAtlases$sections().section(slice)) {
            // Linear scan of the slice by squared distance; the strict comparison keeps the
            // earlier holder on ties, and an empty section yields null.
            if (nearest == null || MapCollection.distSquare(nearest.data, x, z)
                    > MapCollection.distSquare(holder.data, x, z)) nearest = holder;
        }
        callback.setReturnValue(nearest);
    }
}
