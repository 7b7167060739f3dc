/*
 * Hooks the map atlas mod's client events so that the active atlas follows the automatic cave
 * slice. On each client tick, the head injection into onClientTick reads ClientSurvey.viewY for
 * the current dimension and writes a VANILLA slice into the atlas. That slice carries the
 * AUTO_HEIGHT sentinel when the height is finite and a null height otherwise. maybeChangeSlice is
 * cancelled for VANILLA slices, so for those slices the method's own slice switching does not run.
 * getClosestSlice receives height trees without the sentinel, so it chooses among numeric heights
 * only.
 */
package org.cysalor.bettermapatlases.dynamic.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.cysalor.bettermapatlases.client.ClientSurvey;
import org.cysalor.bettermapatlases.dynamic.SurveyAtlas;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pepjebs.mapatlases.client.MapAtlasesClient;
import pepjebs.mapatlases.item.MapAtlasItem;
import pepjebs.mapatlases.lifecycle.MapAtlasesClientEvents;
import pepjebs.mapatlases.map_collection.IMapCollection;
import pepjebs.mapatlases.utils.MapType;
import pepjebs.mapatlases.utils.Slice;

@Mixin(value = MapAtlasesClientEvents.class, remap = false)
public abstract class AtlasDynamicClientMixin {
    @Inject(method = "onClientTick", at = @At("HEAD"))
    private static void betterMapAtlases$followEnvironment(
            Minecraft client, ClientLevel level, CallbackInfo callback
    ) {
        if (level == null || client.f_91074_ == null) return;
        ItemStack atlas = MapAtlasesClient.getCurrentActiveAtlas();
        if (atlas.m_41619_()) return;
        double y = ClientSurvey.viewY(level.m_46472_());
        // NaN leaves the stored selection as it is. Any other value, including an infinite one,
        // picks between the auto slice and the null-height surface slice below.
        if (Double.isNaN(y)) return;
        Slice actual = Slice.of(
                MapType.VANILLA,
                Double.isFinite(y) ? Integer.valueOf(SurveyAtlas.AUTO_HEIGHT) : null,
                level.m_46472_()
        );
        // Writing only when the slices differ means the atlas stack is not rewritten on every tick
        // once its slice already matches.
        if (!actual.equals(MapAtlasItem.getSelectedSlice(atlas, level.m_46472_()))) {
            MapAtlasItem.setSelectedSlice(atlas, actual);
        }
    }

    @Inject(method = "maybeChangeSlice", at = @At("HEAD"), cancellable = true)
    private static void accurateMaps$keepAuto(
            Player player,
            Level level,
            IMapCollection maps,
            Slice lastSlice,
            ItemStack atlas,
            CallbackInfo callback
    ) {
        // Only VANILLA slices skip the original method; other map types still go through the mod's
        // own slice change.
        if (lastSlice.type() == MapType.VANILLA) callback.cancel();
    }

    @WrapOperation(
            method = "getClosestSlice", // NoSonar
            at = @At(
                    value = "INVOKE",
                    target = "Lpepjebs/mapatlases/map_collection/"
                            + "IMapCollection;getHeightTree("
                            + "Lnet/minecraft/resources/ResourceKey;"
                            + "Lpepjebs/mapatlases/utils/MapType;)"
                            + "Ljava/util/TreeSet;"
            )
    )
    private static TreeSet<Integer> accurateMaps$onlyNumericalHeights(
            IMapCollection maps,
            ResourceKey<Level> dimension,
            MapType type,
            Operation<TreeSet<Integer>> original
    ) {
        TreeSet<Integer> heights = original.call(maps, dimension, type);
        // When the sentinel is absent, the original set is returned as is. Otherwise a copy is
        // edited, so the set returned by getHeightTree itself is left unmodified.
        if (!heights.contains(SurveyAtlas.AUTO_HEIGHT)) return heights;
        TreeSet<Integer> numerical = new TreeSet<>(heights);
        numerical.remove(SurveyAtlas.AUTO_HEIGHT);
        return numerical;
    }
}
