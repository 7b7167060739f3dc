// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;

// A fluid with its source state and flowing states (amount 1..8, falling or not); states are shared.
public class Fluid {
    private final Supplier<Block> legacyBlock;
    private final FluidState source;
    private final FluidState[] flowing = new FluidState[18];

    Fluid(Supplier<Block> legacyBlock) {
        this.legacyBlock = legacyBlock;
        this.source = new FluidState(this, legacyBlock == null ? 0 : 8, false, legacyBlock != null);
        for (int amount = 1; amount <= 8; amount++) {
            flowing[amount] = new FluidState(this, amount, false, false);
            flowing[amount + 9] = new FluidState(this, amount, true, false);
        }
    }

    public FluidState m_76145_() {
        return source;
    }

    public FluidState getFlowing(int amount, boolean falling) {
        return flowing[Math.max(1, Math.min(8, amount)) + (falling ? 9 : 0)];
    }

    Block legacyBlock() {
        return legacyBlock == null ? null : legacyBlock.get();
    }
}
