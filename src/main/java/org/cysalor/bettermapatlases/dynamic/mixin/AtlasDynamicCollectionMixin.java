/*
 * Rebuilds MapCollection state when a level has f_46443_ set: at the head of initialize it clears
 * maps, slices and both id sets and refills ids from the lazyNbt "maps" array, marking every id as
 * not synced. After the original initialize fills maps, the return hook clears the not-synced mark
 * for each loaded holder and records SurveyAtlas.kindRevision(). Later, whenever addNotSynced runs
 * and that revision has moved, all maps are cleared and every known id is added again through add,
 * leaving ids that fail to add marked not synced.
 */
package org.cysalor.bettermapatlases.dynamic.mixin;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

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
public abstract class AtlasDynamicCollectionMixin {

    @Shadow
    @Final
    private Map<MapKey, MapDataHolder> maps;

    @Shadow
    @Final
    private Set<Integer> ids;

    @Shadow
    @Final
    private Map<ResourceKey<Level>, Map<MapType, TreeSet<Integer>>> dimensionSlices;

    @Shadow
    @Final
    private Set<Integer> notSyncedIds;

    @Shadow
    private CompoundTag lazyNbt;

    @Shadow
    public abstract boolean isInitialized();

    @Shadow
    public abstract boolean add(int id, Level level);
    /**
     * -1 until a rebuild records SurveyAtlas.kindRevision().
     */
    @Unique
    private long accurateMaps$kindRevision = -1L;

    /**
     * True only between the two initialize hooks when the head hook actually reset the state, so
     * the return hook does nothing otherwise.
     */
    @Unique
    private boolean accurateMaps$rebuildingSnapshot;

    @Inject(method = "initialize", at = @At("HEAD"))
    private void accurateMaps$beginSnapshot(Level level, CallbackInfo callback) {
        // Leaves initialize untouched when f_46443_ is false or there is no lazyNbt to rebuild
        // from.
        if (!level.f_46443_ || lazyNbt == null) return;

        int[] snapshot = lazyNbt.m_128465_("maps");
        maps.clear();
        dimensionSlices.clear();
        ids.clear();
        notSyncedIds.clear();
        // Each snapshot id starts out not synced; the return hook clears those that end up loaded.
        for (int id : snapshot) {
            ids.add(id);
            notSyncedIds.add(id);
        }
        accurateMaps$rebuildingSnapshot = true;
    }

    @Inject(method = "initialize", at = @At("RETURN"))
    private void accurateMaps$finishSnapshot(Level level, CallbackInfo callback) {
        if (!accurateMaps$rebuildingSnapshot) return;

        // Ids without a holder in maps stay in notSyncedIds for later addNotSynced calls.
        for (MapDataHolder holder : maps.values()) notSyncedIds.remove(holder.id);
        accurateMaps$kindRevision = SurveyAtlas.kindRevision();
        accurateMaps$rebuildingSnapshot = false;
    }

    @Inject(method = "addNotSynced", at = @At("HEAD"))
    private void accurateMaps$refreshKinds(Level level, CallbackInfo callback) {
        if (!level.f_46443_ || !isInitialized()) return;
        long revision = SurveyAtlas.kindRevision();
        // Nothing to redo when the kind revision matches the one recorded at the last rebuild.
        if (accurateMaps$kindRevision == revision) return;
        accurateMaps$kindRevision = revision;
        // Ids are copied to an array first so the loop does not iterate ids while add runs; each
        // add also passes through the add hooks of AtlasCollectionLookupMixin.
        int[] snapshot = ids.stream().mapToInt(Integer::intValue).toArray();
        maps.clear();
        dimensionSlices.clear();
        notSyncedIds.clear();
        for (int id : snapshot) {
            notSyncedIds.add(id);
            // An id stays marked not synced only when add returns false.
            if (add(id, level)) notSyncedIds.remove(id);
        }
    }
}
