// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.client.renderer.texture;

import java.util.stream.IntStream;

import com.mojang.blaze3d.platform.NativeImage;

// Frames are width x height tiles of the image, numbered left to right, then row by row.
public class SpriteContents {
    private final int width;
    private final int height;
    private final NativeImage originalImage;

    public SpriteContents(int width, int height, NativeImage originalImage) {
        this.width = width;
        this.height = height;
        this.originalImage = originalImage;
    }

    public int m_246492_() {
        return width;
    }

    public int m_245330_() {
        return height;
    }

    public IntStream m_245638_() {
        return IntStream.range(0, columns() * (originalImage.m_85084_() / height));
    }

    int pixel(int frame, int x, int y) {
        return originalImage.m_84985_(x + frame % columns() * width, y + frame / columns() * height);
    }

    private int columns() {
        return originalImage.m_84982_() / width;
    }
}
