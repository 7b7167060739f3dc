// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.phys;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    private static final double EPSILON = 1.0E-7D;
    public final double f_82288_;
    public final double f_82289_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82292_;
    public final double f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    public AABB m_82386_(double dx, double dy, double dz) {
        return new AABB(f_82288_ + dx, f_82289_ + dy, f_82290_ + dz, f_82291_ + dx, f_82292_ + dy, f_82293_ + dz);
    }

    public AABB m_82338_(BlockPos pos) {
        return m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    public AABB m_82400_(double amount) {
        return new AABB(f_82288_ - amount, f_82289_ - amount, f_82290_ - amount,
                f_82291_ + amount, f_82292_ + amount, f_82293_ + amount);
    }

    public boolean m_82381_(AABB other) {
        return f_82288_ < other.f_82291_ && f_82291_ > other.f_82288_ && f_82289_ < other.f_82292_
                && f_82292_ > other.f_82289_ && f_82290_ < other.f_82293_ && f_82293_ > other.f_82290_;
    }

    public boolean m_82390_(Vec3 point) {
        return point.f_82479_ >= f_82288_ && point.f_82479_ < f_82291_ && point.f_82480_ >= f_82289_
                && point.f_82480_ < f_82292_ && point.f_82481_ >= f_82290_ && point.f_82481_ < f_82293_;
    }

    // Nearest entry of the segment from..to into any of the boxes (offset by pos); null when none is hit.
    public static BlockHitResult m_82342_(Iterable<AABB> boxes, Vec3 from, Vec3 to, BlockPos pos) {
        double[] best = {1.0D};
        Direction face = null;
        for (AABB box : boxes) {
            Direction hit = box.m_82338_(pos).entry(from, to, best);
            if (hit != null) face = hit;
        }
        if (face == null) return null;
        Vec3 delta = to.m_82546_(from);
        return new BlockHitResult(from.m_82549_(delta.m_82490_(best[0])), face, pos, false);
    }

    // Checks the faces the segment can enter through; lowers best[0] to the entry fraction on a closer hit.
    private Direction entry(Vec3 from, Vec3 to, double[] best) {
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        Direction found = null;
        if (dx > EPSILON && face(best, dx, dy, dz, f_82288_ - from.f_82479_, from.f_82480_, from.f_82481_, f_82289_, f_82292_, f_82290_, f_82293_)) found = Direction.WEST;
        if (dx < -EPSILON && face(best, dx, dy, dz, f_82291_ - from.f_82479_, from.f_82480_, from.f_82481_, f_82289_, f_82292_, f_82290_, f_82293_)) found = Direction.EAST;
        if (dy > EPSILON && face(best, dy, dz, dx, f_82289_ - from.f_82480_, from.f_82481_, from.f_82479_, f_82290_, f_82293_, f_82288_, f_82291_)) found = Direction.DOWN;
        if (dy < -EPSILON && face(best, dy, dz, dx, f_82292_ - from.f_82480_, from.f_82481_, from.f_82479_, f_82290_, f_82293_, f_82288_, f_82291_)) found = Direction.UP;
        if (dz > EPSILON && face(best, dz, dx, dy, f_82290_ - from.f_82481_, from.f_82479_, from.f_82480_, f_82288_, f_82291_, f_82289_, f_82292_)) found = Direction.NORTH;
        if (dz < -EPSILON && face(best, dz, dx, dy, f_82293_ - from.f_82481_, from.f_82479_, from.f_82480_, f_82288_, f_82291_, f_82289_, f_82292_)) found = Direction.SOUTH;
        return found;
    }

    // One face plane: the segment reaches it at t = gap / d, and there the other two coordinates must lie on the face.
    private static boolean face(double[] best, double d, double da, double db, double gap, double a, double b,
            double minA, double maxA, double minB, double maxB) {
        double t = gap / d;
        double pa = a + da * t;
        double pb = b + db * t;
        // A point exactly one epsilon outside the face still counts as a hit here, while
        // Minecraft's clip uses strict comparisons at those bounds, so such segments miss there.
        if (t <= 0.0D || t >= best[0] || pa < minA - EPSILON || pa > maxA + EPSILON || pb < minB - EPSILON || pb > maxB + EPSILON) {
            return false;
        }
        best[0] = t;
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Bounds are compared with == here, so 0.0 matches -0.0 and NaN never matches; Minecraft
        // compares them with Double.compare, which tells the two zeros apart and lets NaN match
        // NaN.
        return o instanceof AABB b && b.f_82288_ == f_82288_ && b.f_82289_ == f_82289_ && b.f_82290_ == f_82290_
                && b.f_82291_ == f_82291_ && b.f_82292_ == f_82292_ && b.f_82293_ == f_82293_;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new double[] {f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_});
    }

    @Override
    public String toString() {
        return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]";
    }
}
