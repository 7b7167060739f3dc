// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.level.dimension;

// The parts of a dimension's type that matter here; f_63856_ is hasCeiling.
public record DimensionType(boolean f_63856_, int minY, int height) {
    // MAX_Y and MIN_Y: the range any dimension's build height must stay within.
    public static final int f_156652_ = 2031;
    public static final int f_156653_ = -2032;

    public DimensionType {
        if (height < 16 || minY < f_156653_ || minY + height > f_156652_ + 1 || minY % 16 != 0 || height % 16 != 0) {
            throw new IllegalArgumentException("Bad dimension height: minY " + minY + ", height " + height);
        }
    }
}
