/*
 * Makes a MapCollection rebuild its map index from its id list, and rebuild it again when
 * NetherMapCompat's height revision or SurveyAtlas's kind revision changes. When level.f_46443_ is
 * true and lazyNbt is set, initialize is bracketed: the head clears every index and reseeds the
 * ids from lazyNbt, and the return marks the loaded maps as synced and records both revisions.
 * Later, addNotSynced compares the recorded revisions with the current ones and re-adds every
 * known id when either one differs.
 */
package org.cysalor.bettermapatlases.compat.mixin;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.cysalor.bettermapatlases.compat.NetherMapCompat;
import org.cysalor.bettermapatlases.dynamic.SurveyAtlas;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pepjebs.mapatlases.map_collection.MapCollection;
import pepjebs.mapatlases.map_collection.MapKey;
import pepjebs.mapatlases.utils.MapDataHolder;
import pepjebs.mapatlases.utils.MapType;

@Mixin(value = MapCollection.class, remap = false)
public abstract class AtlasCollectionMixin {
    @Shadow @Final private Map<MapKey, MapDataHolder> maps;
    @Shadow @Final private Set<Integer> ids;
    @Shadow @Final private Map<ResourceKey<Level>, Map<MapType, TreeSet<Integer>>> dimensionSlices;
    @Shadow @Final private Set<Integer> notSyncedIds;
    @Shadow private CompoundTag lazyNbt;
    @Shadow public abstract boolean isInitialized();
    @Shadow public abstract boolean add(int mapId, Level level);

    /**
     * Revisions seen at the last rebuild. They stay -1 until finishSnapshot or
     * refreshChangedHeights stores the current values, and refreshChangedHeights compares them
     * against the current values to detect a change.
     */
    @Unique
    private long accurateMaps$heightRevision = -1L;
    @Unique
    private long accurateMaps$kindRevision = -1L;
    /**
     * Set only by beginSnapshot, so finishSnapshot skips initialize calls that returned early at
     * the head, for example when lazyNbt is null.
     */
    @Unique
    private boolean accurateMaps$rebuildingSnapshot;

    @Inject(method = "initialize", at = @At("HEAD"))
    private void accurateMaps$beginSnapshot(Level level, CallbackInfo callback) {
        if (!level.f_46443_ || lazyNbt == null)
            return;

        var snapshot = lazyNbt.m_128465_("maps");
        this.maps.clear();
        this.dimensionSlices.clear();
        this.ids.clear();
        this.notSyncedIds.clear();
        // Every stored id starts as not synced; ids that are in maps after initialize's body has
        // run are then removed from the not-synced set in finishSnapshot.
        for (int mapId : snapshot) {
            this.ids.add(mapId);
            this.notSyncedIds.add(mapId);
        }
        this.accurateMaps$rebuildingSnapshot = true;
    }

    @Inject(method = "initialize", at = @At("RETURN"))
    private void accurateMaps$finishSnapshot(Level level, CallbackInfo callback) {
        if (!this.accurateMaps$rebuildingSnapshot)
            return;

        for (var holder : this.maps.values())
            this.notSyncedIds.remove(holder.id);
        this.accurateMaps$heightRevision = NetherMapCompat.heightRevision();
        this.accurateMaps$kindRevision = SurveyAtlas.kindRevision();
        this.accurateMaps$rebuildingSnapshot = false;
    }

    @Inject(method = "addNotSynced", at = @At("HEAD"))
    private void accurateMaps$refreshChangedHeights(Level level, CallbackInfo callback) {
        if (!level.f_46443_ || !this.isInitialized())
            return;
        long revision = NetherMapCompat.heightRevision();
        long kindRevision = SurveyAtlas.kindRevision();
        // Both revisions must match before the rebuild is skipped, so a change in either source
        // alone triggers a full re-add.
        if (this.accurateMaps$heightRevision == revision
                && this.accurateMaps$kindRevision == kindRevision)
            return;

        this.accurateMaps$heightRevision = revision;
        this.accurateMaps$kindRevision = kindRevision;
        // The ids are copied to an array first, so the loop does not iterate the ids set while add
        // is being called.
        var snapshot = this.ids.stream().mapToInt(Integer::intValue).toArray();
        this.maps.clear();
        this.dimensionSlices.clear();
        this.notSyncedIds.clear();
        for (int mapId : snapshot) {
            this.notSyncedIds.add(mapId);
            // Each id is marked not synced before add, and a true result removes it, so only ids
            // that add could not resolve stay pending. For example, ids {3, 7} with add failing on
            // 7 leave notSyncedIds = {7}.
            if (this.add(mapId, level))
                this.notSyncedIds.remove(mapId);
        }
    }
}
