// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package com.mojang.blaze3d.platform;

// Pixels are ints in ABGR order: red in the low byte, alpha in the high byte.
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    public int m_84985_(int x, int y) {
        return pixels[index(x, y)];
    }

    public void m_84988_(int x, int y, int abgr) {
        pixels[index(x, y)] = abgr;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException(
                    "(%s, %s) outside of image bounds (%s, %s)".formatted(x, y, width, height));
        }
        return x + y * width;
    }

    @Override
    public void close() {
    }
}
