/*
 * Changes how the VANILLA MapType treats maps that SurveyAtlas handles. Height queries for managed
 * maps report AUTO_HEIGHT when dynamic and null otherwise; new maps requested with a null or auto
 * height are created here and marked surface or dynamic; extracting with an auto height builds a
 * bare item carrying the map id; and null or auto heights get DISCOVERY_REACH. Other map types and
 * explicit non-auto heights fall through to the original methods. The mixin priority of 1100 only
 * orders these hooks relative to other mixins on MapType.
 */
package org.cysalor.bettermapatlases.dynamic.mixin;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.cysalor.bettermapatlases.dynamic.SurveyAtlas;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pepjebs.mapatlases.MapAtlasesMod;
import pepjebs.mapatlases.integration.SupplementariesCompat;
import pepjebs.mapatlases.utils.MapType;

@Mixin(value = MapType.class, remap = false, priority = 1100)
public abstract class AtlasDynamicMapTypeMixin {

    @Inject(method = "getHeight", at = @At("HEAD"), cancellable = true)
    private void accurateMaps$dynamicHeight(MapItemSavedData data,
                                            CallbackInfoReturnable<Integer> callback) {
        // Managed maps that are not dynamic report a null height rather than the original result.
        if ((Object) this == MapType.VANILLA && SurveyAtlas.isManaged(data)) {
            callback.setReturnValue(SurveyAtlas.isDynamic(data)
                    ? Integer.valueOf(SurveyAtlas.AUTO_HEIGHT) : null);
        }
    }

    @Inject(method = "createNewMapItem", at = @At("HEAD"), cancellable = true)
    private void accurateMaps$createDynamic(int x, int z, byte scale, Level level,
                                            Integer height, ItemStack atlas,
                                            CallbackInfoReturnable<ItemStack> callback) {
        // Only null and auto heights on VANILLA are handled here; e.g. an explicit height of 64
        // that isAutoHeight rejects returns early to the original.
        if ((Object) this != MapType.VANILLA
                || height != null && !SurveyAtlas.isAutoHeight(height)) return;

        ItemStack item = MapItem.m_42886_(level, x, z, scale, true, false);
        Integer id = MapItem.m_151131_(item);
        MapItemSavedData map;
        // Marking needs both an id and saved data for it; if either is missing the new item is
        // still returned, just unmarked.
        if (id != null && (map = level.m_7489_(MapItem.m_42848_(id))) != null) {
            // Null height marks a surface map, an auto height a dynamic one.
            if (height == null) SurveyAtlas.markSurface(map);
            else SurveyAtlas.markDynamic(map);
        }
        // Antique styling is applied only when MapAtlasesMod.SUPPLEMENTARIES is set and the atlas
        // carries antique ink.
        if (MapAtlasesMod.SUPPLEMENTARIES && SupplementariesCompat.hasAntiqueInk(atlas)) {
            SupplementariesCompat.setMapAntique(item, level);
        }
        callback.setReturnValue(item);
    }

    @Inject(method = "createExistingMapItem", at = @At("HEAD"), cancellable = true)
    private void accurateMaps$extractDynamic(int id, Integer height,
                                             CallbackInfoReturnable<ItemStack> callback) {
        if ((Object) this != MapType.VANILLA) return;
        // Non-auto heights leave extraction to the original.
        if (!SurveyAtlas.isAutoHeight(height)) return;
        // The stack carries only the id written under "map", with no further data.
        ItemStack item = new ItemStack(Items.f_42573_);
        item.m_41784_().m_128405_("map", id);
        callback.setReturnValue(item);
    }

    @Inject(method = "getDiscoveryReach", at = @At("HEAD"), cancellable = true)
    private void accurateMaps$dynamicReach(Integer height,
                                           CallbackInfoReturnable<Integer> callback) {
        if ((Object) this != MapType.VANILLA) return;

        // Null and auto heights get the discovery reach; other heights fall through to the
        // original.
        if (height == null || SurveyAtlas.isAutoHeight(height)) callback.setReturnValue(SurveyAtlas.DISCOVERY_REACH);
    }
}
