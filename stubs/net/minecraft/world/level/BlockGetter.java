// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity m_7702_(BlockPos pos);

    BlockState m_8055_(BlockPos pos);

    FluidState m_6425_(BlockPos pos);

    // Walks the blocks along the ray in order and returns the first block or fluid shape it meets.
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45693_();
        Vec3 to = context.m_45702_();
        Vec3 delta = to.m_82546_(from);
        if (!from.equals(to)) {
            // Like the game, start a hair before the start and end a hair past the end.
            double sx = from.f_82479_ - delta.f_82479_ * 1.0E-7D, sy = from.f_82480_ - delta.f_82480_ * 1.0E-7D, sz = from.f_82481_ - delta.f_82481_ * 1.0E-7D;
            double dx = delta.f_82479_ * (1 + 2.0E-7D), dy = delta.f_82480_ * (1 + 2.0E-7D), dz = delta.f_82481_ * (1 + 2.0E-7D);
            int x = Mth.m_14107_(sx), y = Mth.m_14107_(sy), z = Mth.m_14107_(sz);
            int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0, stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0, stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
            double deltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
            double deltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
            double deltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
            double maxX = deltaX * (stepX > 0 ? 1 - (sx - Math.floor(sx)) : sx - Math.floor(sx));
            double maxY = deltaY * (stepY > 0 ? 1 - (sy - Math.floor(sy)) : sy - Math.floor(sy));
            double maxZ = deltaZ * (stepZ > 0 ? 1 - (sz - Math.floor(sz)) : sz - Math.floor(sz));
            BlockHitResult hit = clipBlock(context, new BlockPos(x, y, z));
            while (hit == null && (maxX <= 1 || maxY <= 1 || maxZ <= 1)) {
                if (maxX < maxY && maxX < maxZ) {
                    x += stepX;
                    maxX += deltaX;
                } else if (maxY < maxZ) {
                    y += stepY;
                    maxY += deltaY;
                } else {
                    z += stepZ;
                    maxZ += deltaZ;
                }
                hit = clipBlock(context, new BlockPos(x, y, z));
            }
            if (hit != null) return hit;
        }
        Direction facing = Math.abs(delta.f_82479_) >= Math.abs(delta.f_82480_) && Math.abs(delta.f_82479_) >= Math.abs(delta.f_82481_)
                ? (delta.f_82479_ > 0 ? Direction.WEST : Direction.EAST)
                : Math.abs(delta.f_82480_) >= Math.abs(delta.f_82481_) ? (delta.f_82480_ > 0 ? Direction.DOWN : Direction.UP)
                : (delta.f_82481_ > 0 ? Direction.NORTH : Direction.SOUTH);
        return BlockHitResult.m_82426_(to, facing,
                new BlockPos(Mth.m_14107_(to.f_82479_), Mth.m_14107_(to.f_82480_), Mth.m_14107_(to.f_82481_)));
    }

    // The nearer of the block's and the fluid's hit inside one block, or null.
    private BlockHitResult clipBlock(ClipContext context, BlockPos pos) {
        Vec3 from = context.m_45693_();
        Vec3 to = context.m_45702_();
        // This takes the block's shape as it is, while the game's clip also tests the interaction
        // shape and reports that hit's face when it lies nearer the start.
        BlockHitResult block = context.m_45694_(m_8055_(pos), this, pos).m_83220_(from, to, pos);
        BlockHitResult fluid = context.m_45698_(m_6425_(pos), this, pos).m_83220_(from, to, pos);
        if (block == null) return fluid;
        if (fluid == null) return block;
        return from.m_82557_(block.m_82450_()) <= from.m_82557_(fluid.m_82450_()) ? block : fluid;
    }
}
