/*
 * Exposes MapItemSavedData's decorations field, a map from string id to MapDecoration, which the
 * marker mixins read by casting map data to this interface.
 */
package org.cysalor.bettermapatlases.cartography.mixin;

import java.util.Map;

import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MapItemSavedData.class)
public interface MapDecorationsAccessor {
    @Accessor("decorations")
    Map<String, MapDecoration> betterMapAtlases$getDecorations();
}
