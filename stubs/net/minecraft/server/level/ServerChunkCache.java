// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

/** The chunks a server level has loaded; nothing is generated or read from disk here. */
public class ServerChunkCache extends ChunkSource {
    private final Map<Long, LevelChunk> loaded = new HashMap<>();

    private static long key(int chunkX, int chunkZ) {
        return (long) chunkX << 32 | chunkZ & 0xFFFFFFFFL;
    }

    // Takes a loaded chunk, replacing the one at the same position.
    public synchronized void loadChunk(int chunkX, int chunkZ, LevelChunk chunk) {
        loaded.put(key(chunkX, chunkZ), chunk);
    }

    // getChunkNow: the loaded chunk, or null
    @Override
    public synchronized LevelChunk m_7131_(int chunkX, int chunkZ) {
        return loaded.get(key(chunkX, chunkZ));
    }
}
