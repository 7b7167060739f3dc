// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

// A block-local shape kept as its list of boxes (coordinates 0..1 inside the block).
public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public List<AABB> m_83299_() {
        return boxes;
    }

    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    // Whether the shape fully covers the given face of its block.
    public boolean coversFace(Direction face) {
        for (AABB b : boxes) {
            boolean full = switch (face) {
                case UP, DOWN -> b.f_82288_ <= 0 && b.f_82291_ >= 1 && b.f_82290_ <= 0 && b.f_82293_ >= 1;
                case NORTH, SOUTH -> b.f_82288_ <= 0 && b.f_82291_ >= 1 && b.f_82289_ <= 0 && b.f_82292_ >= 1;
                case WEST, EAST -> b.f_82289_ <= 0 && b.f_82292_ >= 1 && b.f_82290_ <= 0 && b.f_82293_ >= 1;
            };
            boolean touches = switch (face) {
                case UP -> b.f_82292_ >= 1;
                case DOWN -> b.f_82289_ <= 0;
                case SOUTH -> b.f_82293_ >= 1;
                case NORTH -> b.f_82290_ <= 0;
                case EAST -> b.f_82291_ >= 1;
                case WEST -> b.f_82288_ <= 0;
            };
            if (full && touches) return true;
        }
        return false;
    }

    // Where the segment from..to first meets this shape placed at pos; a start inside the shape hits at once.
    public BlockHitResult m_83220_(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) return null;
        Vec3 delta = to.m_82546_(from);
        if (delta.m_82556_() < 1.0E-7D) return null;
        Vec3 start = from.m_82549_(delta.m_82490_(0.001D));
        for (AABB box : boxes) {
            if (box.m_82338_(pos).m_82390_(start)) {
                return new BlockHitResult(start, opposite(delta), pos, true);
            }
        }
        return AABB.m_82342_(boxes, from, to, pos);
    }

    // The face a ray travelling along delta enters through.
    private static Direction opposite(Vec3 delta) {
        double ax = Math.abs(delta.f_82479_), ay = Math.abs(delta.f_82480_), az = Math.abs(delta.f_82481_);
        if (ax >= ay && ax >= az) return delta.f_82479_ > 0 ? Direction.WEST : Direction.EAST;
        if (ay >= az) return delta.f_82480_ > 0 ? Direction.DOWN : Direction.UP;
        return delta.f_82481_ > 0 ? Direction.NORTH : Direction.SOUTH;
    }
}
