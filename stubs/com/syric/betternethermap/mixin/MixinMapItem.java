// Stand-in for Better Nether Map (host code that cannot be had here); not part of the mod.
package com.syric.betternethermap.mixin;

import com.syric.betternethermap.getMapHeight;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(MapItem.class)
public abstract class MixinMapItem {
    /**
     * The map update scans down from the column height it gets here. With a ceiling, returning
     * the holder's layer makes it draw that layer instead of the roof.
     */
    @Redirect(method = "m_42893_", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/world/level/chunk/LevelChunk;m_5885_(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I"))
    private int betternethermap$mapHeight(LevelChunk chunk, Heightmap.Types type, int x, int z,
                                          Level level, Entity viewer, MapItemSavedData data) {
        if (viewer instanceof Player player) {
            int y = getMapHeight.getVanillaMapHeight(player, level);
            if (y != getMapHeight.UNMAPPED) {
                return y;
            }
        }
        return chunk.m_5885_(type, x, z);
    }
}
