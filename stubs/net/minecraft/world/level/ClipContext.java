// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

// A ray from one point to another, with which block and fluid shapes stop it.
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.fluid = fluid;
    }

    public Vec3 m_45693_() {
        return from;
    }

    public Vec3 m_45702_() {
        return to;
    }

    public VoxelShape m_45694_(BlockState state, BlockGetter level, BlockPos pos) {
        return state.m_60742_(level, pos, CollisionContext.m_82749_());
    }

    public VoxelShape m_45698_(FluidState state, BlockGetter level, BlockPos pos) {
        return fluid == Fluid.ANY && !state.m_76178_()
                ? Shapes.m_166049_(0, 0, 0, 1, state.m_76155_(level, pos), 1) : Shapes.m_83040_();
    }

    public enum Block {
        COLLIDER
    }

    public enum Fluid {
        NONE,
        ANY
    }
}
