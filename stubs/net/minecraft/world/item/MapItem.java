// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.jetbrains.annotations.Nullable;

public class MapItem extends Item {
    public MapItem(Item.Properties properties) {
        super(properties);
    }

    public static String m_42848_(int id) {
        return "map_" + id;
    }

    @Nullable
    public static Integer m_151131_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128425_("map", 3) ? tag.m_128451_("map") : null;
    }

    @Nullable
    public static MapItemSavedData m_42853_(ItemStack stack, Level level) {
        Integer id = m_151131_(stack);
        return id == null ? null : level.m_7489_(m_42848_(id));
    }

    public static ItemStack m_42886_(Level level, int x, int z, byte scale, boolean tracking, boolean unlimited) {
        int id = level.m_7354_();
        level.m_142325_(m_42848_(id), MapItemSavedData.m_164780_(x, z, scale, tracking, unlimited, level.m_46472_()));
        ItemStack stack = new ItemStack(Items.f_42573_);
        stack.m_41784_().m_128405_("map", id);
        return stack;
    }

    // Paints the columns around the viewer into the map, each pixel shaded by the height
    // difference to the pixel north of it.
    // mixin target: update
    public void m_42893_(Level level, Entity viewer, MapItemSavedData data) {
        if (!level.m_46472_().equals(data.f_77887_) || !(viewer instanceof Player)) return;
        int scale = 1 << data.f_77890_;
        int viewX = Mth.m_14107_(viewer.m_20185_() - data.f_256718_) / scale + 64;
        int viewZ = Mth.m_14107_(viewer.m_20189_() - data.f_256789_) / scale + 64;
        // The game halves this radius in dimensions with a ceiling, and this stub does not.
        int radius = 128 / scale;
        // Every column in range is repainted on each call, while the game repaints one column in
        // sixteen per call, taking them in turn.
        for (int px = Math.max(0, viewX - radius); px < Math.min(128, viewX + radius); px++) {
            int previous = Integer.MIN_VALUE;
            for (int pz = Math.max(0, viewZ - radius - 1); pz < Math.min(128, viewZ + radius); pz++) {
                int x = (data.f_256718_ / scale + px - 64) * scale;
                int z = (data.f_256789_ / scale + pz - 64) * scale;
                LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
                if (chunk == null || chunk.m_6430_()) continue;
                // This samples one column per pixel and does no water-depth shading, while the
                // game takes the commonest colour over each scale-by-scale area and darkens water
                // by its depth.
                int y = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z);
                BlockPos pos;
                BlockState state;
                do {
                    pos = new BlockPos(x, --y, z);
                    state = chunk.m_8055_(pos);
                } while (state.m_284242_(level, pos) == MapColor.f_283808_ && y > level.m_141937_());
                double slope = previous == Integer.MIN_VALUE ? 0
                        : (y - previous) * 4.0 / (scale + 4) + (((px + pz) & 1) - 0.5) * 0.4;
                previous = y;
                int dx = px - viewX, dz = pz - viewZ;
                if (dx * dx + dz * dz >= radius * radius || pz < viewZ - radius) continue;
                MapColor.Brightness brightness = slope > 0.6 ? MapColor.Brightness.HIGH
                        : slope < -0.6 ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
                data.m_164792_(px, pz, state.m_284242_(level, pos).m_284523_(brightness));
            }
        }
    }

    // Applies the scale or lock request the cartography table wrote into the result, as a new map.
    @Override
    public void m_7836_(ItemStack stack, Level level, Player player) {
        CompoundTag tag = stack.m_41783_();
        MapItemSavedData data = m_42853_(stack, level);
        if (level.f_46443_ || tag == null || data == null) return;
        MapItemSavedData made = tag.m_128425_("map_scale_direction", 3)
                ? data.m_164787_(tag.m_128451_("map_scale_direction"))
                : tag.m_128471_("map_to_lock") ? data.m_164775_() : null;
        tag.m_128473_("map_scale_direction");
        tag.m_128473_("map_to_lock");
        if (made == null) return;
        int id = level.m_7354_();
        level.m_142325_(m_42848_(id), made);
        tag.m_128405_("map", id);
    }
}
