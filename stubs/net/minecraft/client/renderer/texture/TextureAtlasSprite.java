// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final SpriteContents contents;

    public TextureAtlasSprite(SpriteContents contents) {
        this.contents = contents;
    }

    public SpriteContents m_245424_() {
        return contents;
    }

    // ABGR pixel of the given frame.
    public int getPixelRGBA(int frame, int x, int y) {
        return contents.pixel(frame, x, y);
    }
}
