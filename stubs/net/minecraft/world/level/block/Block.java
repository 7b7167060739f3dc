// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    // Every state of every registered block, numbered in registration order (see Blocks).
    public static final IdMapper<BlockState> f_49791_ = new IdMapper<>();
    private final Properties properties;
    private final StateDefinition stateDefinition;
    private BlockState defaultState;
    final Set<TagKey<Block>> tags = new HashSet<>();

    public Block(Properties properties) {
        this.properties = properties;
        StateDefinition.Builder builder = new StateDefinition.Builder(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create();
        this.defaultState = stateDefinition.any();
    }

    public static int m_49956_(BlockState state) {
        int id = f_49791_.m_7447_(state);
        return id == -1 ? 0 : id;
    }

    public static BlockState m_49803_(int id) {
        BlockState state = f_49791_.m_7942_(id);
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    protected void createBlockStateDefinition(StateDefinition.Builder builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    public final BlockState m_49966_() {
        return defaultState;
    }

    public StateDefinition m_49965_() {
        return stateDefinition;
    }

    public boolean isIn(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    public boolean isAir() {
        return properties.air;
    }

    public MapColor getMapColor(BlockState state) {
        return properties.mapColor;
    }

    public FluidState getFluidState(BlockState state) {
        return Fluids.f_76191_.m_76145_();
    }

    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}";
    }

    public static class Properties {
        private MapColor mapColor = MapColor.f_283808_;
        private boolean hasCollision = true;
        private boolean air;

        public static Properties m_284310_() {
            return new Properties();
        }

        public Properties m_284180_(MapColor color) {
            this.mapColor = color;
            return this;
        }

        public Properties m_60910_() {
            this.hasCollision = false;
            return this;
        }

        public Properties air() {
            this.air = true;
            // The game's air() only marks the block as air, and collision is dropped by a separate
            // noCollission call.
            this.hasCollision = false;
            return this;
        }
    }
}
