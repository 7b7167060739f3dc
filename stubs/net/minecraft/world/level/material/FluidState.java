// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean falling;
    private final boolean source;

    FluidState(Fluid type, int amount, boolean falling, boolean source) {
        this.type = type;
        this.amount = amount;
        this.falling = falling;
        this.source = source;
    }

    public boolean m_76178_() {
        return type == Fluids.f_76191_;
    }

    public float m_76182_() {
        return amount / 9.0F;
    }

    // A fluid with the same fluid directly above fills its block to the top.
    public float m_76155_(BlockGetter level, BlockPos pos) {
        BlockPos above = new BlockPos(pos.m_123341_(), pos.m_123342_() + 1, pos.m_123343_());
        return !m_76178_() && level.m_6425_(above).type == type ? 1.0F : m_76182_();
    }

    public BlockState m_76188_() {
        Block block = type.legacyBlock();
        if (block == null) return Blocks.f_50016_.m_49966_();
        int level = source ? 0 : 8 - Math.min(amount, 8) + (falling ? 8 : 0);
        return block.m_49966_().m_61124_(LiquidBlock.f_54688_, level);
    }

    @Override
    public String toString() {
        // Minecraft's state toString prints the fluid followed by its property values in brackets;
        // this one prints the legacy block, the amount and a source or falling flag instead.
        return m_76178_() ? "FluidState{empty}" : "FluidState{" + type.legacyBlock() + ", amount=" + amount
                + (source ? ", source" : falling ? ", falling" : "") + "}";
    }
}
