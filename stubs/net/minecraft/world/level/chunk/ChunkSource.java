// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {
    // The chunk if it is loaded, else null; never loads or generates.
    public abstract LevelChunk m_7131_(int chunkX, int chunkZ);
}
