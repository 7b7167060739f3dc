// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;

public final class Fluids {
    // EMPTY
    public static final Fluid f_76191_ = new Fluid(null);
    // WATER
    public static final Fluid f_76193_ = new Fluid(() -> Blocks.f_49990_);

    private Fluids() {
    }
}
