// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.chunk.LightChunkGetter;

// Keeps which chunks it lights and which kinds of light it tracks; no light is propagated here.
public class LevelLightEngine {
    protected final LightChunkGetter chunks;
    private final boolean blockLight;
    private final boolean skyLight;

    public LevelLightEngine(LightChunkGetter chunks, boolean blockLight, boolean skyLight) {
        this.chunks = chunks;
        this.blockLight = blockLight;
        this.skyLight = skyLight;
    }
}
