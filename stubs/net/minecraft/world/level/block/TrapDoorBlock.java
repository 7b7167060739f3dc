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

// A 3/16 thick plate: flat at the bottom or top of the block when closed, against one side when open.
public class TrapDoorBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    private static final double T = 3.0 / 16.0;

    /**
     * Takes only the block properties, unlike the game's trapdoor, which also takes a block set
     * type.
     */
    public TrapDoorBlock(Properties properties) {
        super(properties);
        // FACING is not set here, so it keeps whatever value the state definition's first state
        // holds, unlike the game, which sets it to north.
        registerDefaultState(m_49965_().any().m_61124_(OPEN, false).m_61124_(HALF, Half.BOTTOM)
                .m_61124_(POWERED, false).m_61124_(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder builder) {
        builder.add(FACING, OPEN, HALF, POWERED, WATERLOGGED);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (!state.m_61143_(OPEN)) {
            return state.m_61143_(HALF) == Half.TOP ? Shapes.m_166049_(0, 1 - T, 0, 1, 1, 1) : Shapes.m_166049_(0, 0, 0, 1, T, 1);
        }
        return switch (state.m_61143_(FACING)) {
            case SOUTH -> Shapes.m_166049_(0, 0, 0, 1, 1, T);
            case WEST -> Shapes.m_166049_(1 - T, 0, 0, 1, 1, 1);
            case EAST -> Shapes.m_166049_(0, 0, 0, T, 1, 1);
            default -> Shapes.m_166049_(0, 0, 1 - T, 1, 1, 1);
        };
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        return state.m_61143_(WATERLOGGED) ? Fluids.f_76193_.m_76145_() : super.getFluidState(state);
    }
}
