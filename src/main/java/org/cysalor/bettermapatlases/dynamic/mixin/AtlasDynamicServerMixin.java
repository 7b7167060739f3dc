/*
 * Rewires MapAtlasesServerEvents.onPlayerTick through four hooks. For collections that implement
 * AtlasCollectionLookup, the filterSection call becomes one select per discovering-edge center,
 * ordered by the collection's index. The following isEmpty check is wrapped so every managed
 * nearby map is surveyed by SurveyRecorder each time it runs, starting from a rotating offset. The
 * selected slice passes through SurveyAtlas.initialSlice, and maybeCreateNewMapEntry is cancelled
 * whenever SurveyAtlas.canCreateDynamic refuses.
 */
package org.cysalor.bettermapatlases.dynamic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.joml.Vector2i;
import org.cysalor.bettermapatlases.dynamic.AtlasCollectionLookup;
import org.cysalor.bettermapatlases.dynamic.SurveyAtlas;
import org.cysalor.bettermapatlases.dynamic.SurveyRecorder;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pepjebs.mapatlases.lifecycle.MapAtlasesServerEvents;
import pepjebs.mapatlases.map_collection.IMapCollection;
import pepjebs.mapatlases.utils.MapDataHolder;
import pepjebs.mapatlases.utils.Slice;

@Mixin(value = MapAtlasesServerEvents.class, remap = false)
public abstract class AtlasDynamicServerMixin {

    /**
     * discoveringEdges is captured from onPlayerTick's locals, so this wrapper depends on that
     * local existing in the target method.
     */
    @WrapOperation(method = "onPlayerTick",
            at = @At(value = "INVOKE",
                    target = "Lpepjebs/mapatlases/map_collection/IMapCollection;"
                            + "filterSection(Lpepjebs/mapatlases/utils/Slice;"
                            + "Ljava/util/function/Predicate;)Ljava/util/List;"))
    private static List<MapDataHolder> betterMapAtlases$nearby(IMapCollection maps, Slice slice,
                                                               Predicate<MapItemSavedData> predicate,
                                                               Operation<List<MapDataHolder>> original,
                                                               @Local Set<Vector2i> discoveringEdges) {
        // AtlasCollectionLookupMixin gives MapCollection this interface; any other IMapCollection
        // still runs the original filterSection.
        if (maps instanceof AtlasCollectionLookup indexed) {
            List<MapDataHolder> nearby = new ArrayList<>(discoveringEdges.size() + 1);
            for (Vector2i center : discoveringEdges) {
                // One lookup per edge center replaces scanning the whole section; centers with no
                // map or with data failing the predicate add nothing.
                MapDataHolder holder = maps.select(center.x, center.y, slice);
                if (holder != null && predicate.test(holder.data)) nearby.add(holder);
            }
            // order returns nothing, so any reordering of nearby happens in the list itself before
            // it is returned.
            indexed.betterMapAtlases$order(nearby);
            return nearby;
        }
        return original.call(maps, slice, predicate);
    }

    @WrapOperation(method = "onPlayerTick",
            at = @At(value = "INVOKE", target = "Ljava/util/List;isEmpty()Z"))
    private static boolean betterMapAtlases$surveyEveryTick(List<MapDataHolder> nearby,
                                                            Operation<Boolean> original,
                                                            Player player) {
        // Surveying runs only for a ServerPlayer whose f_8924_.m_18695_() is true; otherwise only
        // the original isEmpty runs.
        if (player instanceof ServerPlayer serverPlayer
                && serverPlayer.f_8924_.m_18695_()) {
            List<MapDataHolder> managed = new ArrayList<>(nearby.size());
            for (MapDataHolder holder : nearby) {
                if (SurveyAtlas.isManaged(holder.data)) managed.add(holder);
            }
            if (!managed.isEmpty()) {
                // floorMod keeps start within [0, size) even for a negative value; e.g. a value of
                // 7 with 3 managed maps gives start 1 and visits indices 1, 2, 0.
                int start = Math.floorMod(
                        player.m_9236_().m_46467_(), managed.size());
                // Every managed map is updated once per call; only which one goes first rotates.
                for (int i = 0; i < managed.size(); i++) {
                    SurveyRecorder.update(player.m_9236_(), player,
                            managed.get((start + i) % managed.size()).data);
                }
            }
        }
        // The original isEmpty still sees the full nearby list, so the tick's own branch on it is
        // unchanged.
        return original.call(nearby);
    }

    @WrapOperation(method = "onPlayerTick",
            at = @At(value = "INVOKE",
                    target = "Lpepjebs/mapatlases/item/MapAtlasItem;getSelectedSlice("
                            + "Lnet/minecraft/world/item/ItemStack;"
                            + "Lnet/minecraft/resources/ResourceKey;)Lpepjebs/mapatlases/utils/Slice;"))
    private static Slice accurateMaps$initializeAuto(ItemStack atlas, ResourceKey<Level> dimension,
                                                     Operation<Slice> original, Player player) {
        // The original slice is computed first and SurveyAtlas.initialSlice decides whether to
        // keep or replace it.
        return SurveyAtlas.initialSlice(player, atlas, original.call(atlas, dimension));
    }

    @Inject(method = "maybeCreateNewMapEntry", at = @At("HEAD"), cancellable = true)
    private static void accurateMaps$guardDynamicCreation(ServerPlayer player, ItemStack atlas,
                                                          IMapCollection maps, Slice slice,
                                                          int x, int z, CallbackInfo callback) {
        // A refusal cancels the whole original entry creation for this call.
        if (!SurveyAtlas.canCreateDynamic(player, atlas, maps, slice, x, z)) callback.cancel();
    }
}
