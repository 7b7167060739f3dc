/*
 * Lets block color handlers and fluid texture lookups run against one remembered block instead of
 * the live world, as a minimal BlockAndTintGetter. Callers set a state, position and biome, then
 * pass the view to code that reads blocks, fluids, tints or light through it, and every tint query
 * resolves against the stored biome.
 */
package org.cysalor.bettermapatlases.client;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

// Holds a single block state at one position, with every other position reading as air.
public final class StoredRenderView implements BlockAndTintGetter {
    private BlockState state = Blocks.f_50016_.m_49966_();
    private BlockPos position = BlockPos.f_121853_;
    private Biome biome;
    private final int minY;
    private final int height;
    /**
     * Its chunk getter supplies no chunks and the engine is built with block and sky light both
     * off, so light queries have no chunk data behind them.
     */
    private final LevelLightEngine lighting = new LevelLightEngine(new LightChunkGetter() {
        @Override
        public LightChunk m_6196_(int chunkX, int chunkZ) {
            return null;
        }

        @Override
        public BlockGetter m_7653_() {
            return StoredRenderView.this;
        }
    }, false, false);

    /**
     * The bounds given here are what m_141937_ and m_141928_ report; ClientMaps passes the current
     * level's values.
     */
    public StoredRenderView(int minY, int height) {
        this.minY = minY;
        this.height = height;
    }

    /**
     * Overwrites the single stored block, so one instance can be reused per pixel without keeping
     * earlier settings.
     */
    public void set(BlockState state, BlockPos position, Biome biome) {
        this.state = state;
        this.position = position;
        this.biome = biome;
    }

    @Override
    public int m_6171_(BlockPos pos, ColorResolver resolver) {
        // The stored biome serves every position; only x and z reach the resolver.
        return resolver.m_130045_(biome, pos.m_123341_(), pos.m_123343_());
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return position.equals(pos) ? state : Blocks.f_50016_.m_49966_();
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        // Fluid comes from the block state, so a liquid block yields its fluid only at the stored
        // position.
        return m_8055_(pos).m_60819_();
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return null;
    }

    @Override
    public float m_7717_(Direction direction, boolean shaded) {
        // Shade is 1 for every direction.
        return 1;
    }

    @Override
    public LevelLightEngine m_5518_() {
        return lighting;
    }

    @Override
    public int m_141928_() {
        return height;
    }

    @Override
    public int m_141937_() {
        return minY;
    }
}
