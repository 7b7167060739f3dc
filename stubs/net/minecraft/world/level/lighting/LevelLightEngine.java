// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.chunk.LightChunkGetter;

// No light is propagated here.
public class LevelLightEngine {
    public LevelLightEngine(LightChunkGetter chunks, boolean blockLight, boolean skyLight) {
    }
}
