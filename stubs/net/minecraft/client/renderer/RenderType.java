// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

// A named way of drawing with one texture; the same texture always gives the same text type.
public class RenderType {
    private static final Map<ResourceLocation, RenderType> TEXT = new ConcurrentHashMap<>();

    private final String name;
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public static RenderType m_110497_(ResourceLocation texture) {
        return TEXT.computeIfAbsent(texture, location -> new RenderType("text", location));
    }

    @Override
    public String toString() {
        return name + "[" + texture + "]";
    }
}
