// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.level.material;

public final class MapColor {
    /**
     * Only the colours declared below fill this table, so any other id finds null and unpacks to 0
     * (transparent), whereas in Minecraft ids 1 to 61 all have their own colours.
     */
    private static final MapColor[] BY_ID = new MapColor[64];
    // NONE
    public static final MapColor f_283808_ = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor SAND = new MapColor(2, 0xF7E9A3);
    public static final MapColor PLANT = new MapColor(7, 0x007C00);
    public static final MapColor SNOW = new MapColor(8, 0xFFFFFF);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    // WATER
    public static final MapColor f_283864_ = new MapColor(12, 0x4040FF);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor COLOR_BLUE = new MapColor(25, 0x334CB2);
    public static final MapColor COLOR_RED = new MapColor(28, 0x993333);

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
        BY_ID[id] = this;
    }

    // getColorFromPackedId: the ABGR texture pixel of a map colour byte (id << 2 | brightness).
    public static int m_284315_(int packed) {
        MapColor color = BY_ID[packed >> 2 & 63];
        return color == null ? 0 : color.calculateRGBColor(Brightness.values()[packed & 3]);
    }

    // Transparent for NONE; otherwise the colour scaled by the brightness, alpha 255.
    private int calculateRGBColor(Brightness brightness) {
        if (id == 0) return 0;
        int r = (col >> 16 & 255) * brightness.modifier / 255;
        int g = (col >> 8 & 255) * brightness.modifier / 255;
        int b = (col & 255) * brightness.modifier / 255;
        return 0xFF000000 | b << 16 | g << 8 | r;
    }

    public byte m_284523_(Brightness brightness) {
        return (byte) (id << 2 | brightness.f_283941_);
    }

    public enum Brightness {
        LOW(0, 180),
        NORMAL(1, 220),
        HIGH(2, 255),
        LOWEST(3, 135);

        public final int f_283941_;
        private final int modifier;

        Brightness(int id, int modifier) {
            this.f_283941_ = id;
            this.modifier = modifier;
        }
    }
}
