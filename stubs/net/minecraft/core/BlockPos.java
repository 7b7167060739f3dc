// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/** A block position; packs into a long as x:26 bits, z:26 bits, y:12 bits (high to low). */
public class BlockPos {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);
    private static final int BITS_XZ = 26;
    private static final int BITS_Y = 12;
    private static final long MASK_XZ = (1L << BITS_XZ) - 1;
    private static final long MASK_Y = (1L << BITS_Y) - 1;
    private static final int OFFSET_Z = BITS_Y;
    private static final int OFFSET_X = BITS_Y + BITS_XZ;

    private int x;
    private int y;
    private int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // getX
    public int m_123341_() {
        return x;
    }

    // getY
    public int m_123342_() {
        return y;
    }

    // getZ
    public int m_123343_() {
        return z;
    }

    // asLong
    public long m_121878_() {
        return m_121882_(x, y, z);
    }

    // asLong(x, y, z)
    public static long m_121882_(int x, int y, int z) {
        return (x & MASK_XZ) << OFFSET_X | (z & MASK_XZ) << OFFSET_Z | y & MASK_Y;
    }

    // of(packed): the shifts sign-extend each field back
    public static BlockPos m_122022_(long packed) {
        int x = (int) (packed >> OFFSET_X);
        int y = (int) (packed << 64 - BITS_Y >> 64 - BITS_Y);
        int z = (int) (packed << 64 - OFFSET_X >> 64 - BITS_XZ);
        return new BlockPos(x, y, z);
    }

    // immutable
    public BlockPos m_7949_() {
        return this;
    }

    // getCenter
    public Vec3 m_252807_() {
        return new Vec3(x + 0.5D, y + 0.5D, z + 0.5D);
    }

    // toShortString
    public String m_123344_() {
        return x + ", " + y + ", " + z;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockPos pos && pos.x == x && pos.y == y && pos.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        // set
        public MutableBlockPos m_122178_(int x, int y, int z) {
            ((BlockPos) this).x = x;
            ((BlockPos) this).y = y;
            ((BlockPos) this).z = z;
            return this;
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(m_123341_(), m_123342_(), m_123343_());
        }
    }
}
