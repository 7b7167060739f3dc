// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;

// The level the client shows: the chunks the server has sent, and the registries it shared.
public class ClientLevel extends Level {
    private final RegistryAccess registries;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final ChunkSource chunkSource = new ChunkSource() {
        @Override
        public LevelChunk m_7131_(int chunkX, int chunkZ) {
            synchronized (chunks) {
                return chunks.get(key(chunkX, chunkZ));
            }
        }
    };

    public ClientLevel(ResourceKey<Level> dimension, DimensionType type, RegistryAccess registries) {
        super(dimension, type, true);
        this.registries = registries;
    }

    private static long key(int chunkX, int chunkZ) {
        return (long) chunkX << 32 | chunkZ & 0xFFFFFFFFL;
    }

    @Override
    public ChunkSource m_7726_() {
        return chunkSource;
    }

    public RegistryAccess m_9598_() {
        return registries;
    }
}
