package org.cysalor.bettermapatlases.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.cysalor.bettermapatlases.MapSampler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Samples every pixel the vanilla map update colours into the map's accurate layer.
 */
@Mixin(MapItem.class)
public abstract class MapItemMixin {
    /**
     * The capture runs after updateColor and also when the colour did not change, so a block
     * swapped for one of the same map colour is still sampled again.
     */
    @WrapOperation(method = "update", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/saveddata/maps/MapItemSavedData;updateColor(IIB)Z"))
    private boolean accurateMaps$capture(MapItemSavedData data, int x, int z, byte color, Operation<Boolean> original,
                                         Level level, Entity viewer, MapItemSavedData map) {
        boolean changed = original.call(data, x, z, color);
        MapSampler.capture(level, data, x, z, color);
        return changed;
    }
}
