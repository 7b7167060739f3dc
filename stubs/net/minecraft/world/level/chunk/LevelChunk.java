// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

// A 16-wide column of block states over the level's height, with heightmaps, 4x4x4 biome cells
// and block entities.
public class LevelChunk implements LightChunk {
    private final Level level;
    private final int chunkX;
    private final int chunkZ;
    private final BlockState[] states;
    private final Holder<Biome>[] biomes;
    private final Map<Heightmap.Types, int[]> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    @SuppressWarnings("unchecked")
    public LevelChunk(Level level, int chunkX, int chunkZ, Holder<Biome> biome) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.states = new BlockState[256 * level.m_141928_()];
        this.biomes = new Holder[16 * (level.m_141928_() >> 2)];
        Arrays.fill(biomes, biome);
        for (Heightmap.Types type : Heightmap.Types.values()) {
            int[] heights = new int[256];
            Arrays.fill(heights, level.m_141937_());
            heightmaps.put(type, heights);
        }
    }

    private int index(BlockPos pos) {
        int y = pos.m_123342_() - m_141937_();
        return y < 0 || y >= m_141928_() ? -1 : (y * 16 + (pos.m_123343_() & 15)) * 16 + (pos.m_123341_() & 15);
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        int i = index(pos);
        BlockState state = i < 0 ? null : states[i];
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    // Returns the previous state, or null when nothing changed; keeps the heightmaps up to date.
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
        // The game masks x and z to the chunk and throws nothing for a position in another chunk;
        // this stub rejects it.
        if (pos.m_123341_() >> 4 != chunkX || pos.m_123343_() >> 4 != chunkZ) {
            throw new IllegalArgumentException(pos + " is outside chunk " + chunkX + ", " + chunkZ);
        }
        int i = index(pos);
        if (i < 0) return null;
        BlockState previous = m_8055_(pos);
        if (previous == state) return null;
        // Unlike the game, which also runs the blocks' remove and place hooks with moved and adds
        // or drops block entities, this stub ignores moved and leaves the block entity map alone.
        states[i] = state;
        int column = (pos.m_123341_() & 15) + (pos.m_123343_() & 15) * 16;
        int y = pos.m_123342_();
        for (Map.Entry<Heightmap.Types, int[]> entry : heightmaps.entrySet()) {
            int[] heights = entry.getValue();
            if (entry.getKey().m_64299_().test(state)) {
                heights[column] = Math.max(heights[column], y + 1);
            } else if (heights[column] == y + 1) {
                int top = y - 1;
                while (top >= m_141937_() && !entry.getKey().m_64299_().test(states[i - (y - top) * 256] == null
                        ? Blocks.f_50016_.m_49966_() : states[i - (y - top) * 256])) top--;
                heights[column] = top + 1;
            }
        }
        return previous;
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Map<BlockPos, BlockEntity> m_62954_() {
        return blockEntities;
    }

    // The y just above the highest block of the column that counts for the type.
    // mixin target: getHeight
    public int m_5885_(Heightmap.Types type, int x, int z) {
        // The game's getHeight returns one less than this, the y of the highest counting block;
        // this stub returns the stored value as is.
        return heightmaps.get(type)[(x & 15) + (z & 15) * 16];
    }

    // Biome cell at quarter coordinates, clamped to the chunk's height.
    public Holder<Biome> m_203495_(int quartX, int quartY, int quartZ) {
        return biomes[biomeIndex(quartX, quartY, quartZ)];
    }

    public void setBiome(int quartX, int quartY, int quartZ, Holder<Biome> biome) {
        biomes[biomeIndex(quartX, quartY, quartZ)] = biome;
    }

    private int biomeIndex(int quartX, int quartY, int quartZ) {
        int cells = m_141928_() >> 2;
        int y = Math.max(0, Math.min(cells - 1, quartY - (m_141937_() >> 2)));
        return (y * 4 + (quartZ & 3)) * 4 + (quartX & 3);
    }

    // A real chunk; only the game's placeholder chunks report empty.
    public boolean m_6430_() {
        return false;
    }

    @Override
    public int m_141928_() {
        return level.m_141928_();
    }

    @Override
    public int m_141937_() {
        return level.m_141937_();
    }
}
