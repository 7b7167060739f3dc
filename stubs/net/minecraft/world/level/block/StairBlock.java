// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

// Straight stairs only: a half-block slab plus a half-block step on the facing side.
public class StairBlock extends Block {
    // FACING
    public static final DirectionProperty f_56841_ = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public StairBlock(Properties properties) {
        super(properties);
        registerDefaultState(m_49965_().any().m_61124_(HALF, Half.BOTTOM).m_61124_(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder builder) {
        // The game's stairs also have a shape property for inner and outer corners; this stub has
        // none, so every state here is straight and the collision shape never joins neighbouring
        // stairs.
        builder.add(f_56841_, HALF, WATERLOGGED);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        boolean top = state.m_61143_(HALF) == Half.TOP;
        VoxelShape slab = top ? Shapes.m_166049_(0, 0.5, 0, 1, 1, 1) : Shapes.m_166049_(0, 0, 0, 1, 0.5, 1);
        double y1 = top ? 0 : 0.5;
        double y2 = top ? 0.5 : 1;
        VoxelShape step = switch (state.m_61143_(f_56841_)) {
            case SOUTH -> Shapes.m_166049_(0, y1, 0.5, 1, y2, 1);
            case WEST -> Shapes.m_166049_(0, y1, 0, 0.5, y2, 1);
            case EAST -> Shapes.m_166049_(0.5, y1, 0, 1, y2, 1);
            default -> Shapes.m_166049_(0, y1, 0, 1, y2, 0.5);
        };
        return Shapes.m_83110_(slab, step);
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        return state.m_61143_(WATERLOGGED) ? Fluids.f_76193_.m_76145_() : super.getFluidState(state);
    }
}
