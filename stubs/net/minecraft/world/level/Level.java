// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.AABB;

// A dimension: its key and type, blocks read from the loaded chunks of its chunk source, its
// entities and the map data stored under "map_<id>" names.
public abstract class Level implements BlockGetter {
    // OVERWORLD, NETHER, END
    public static final ResourceKey<Level> f_46428_ = key("overworld");
    public static final ResourceKey<Level> f_46429_ = key("the_nether");
    public static final ResourceKey<Level> f_46430_ = key("the_end");
    // isClientSide
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    protected long gameTime;
    private final List<Entity> entities = new ArrayList<>();
    /**
     * Each level keeps its own maps and map id counter here, while the game's server keeps both in
     * the overworld's saved data, shared by every dimension.
     */
    private final Map<String, MapItemSavedData> maps = new HashMap<>();
    private int nextMapId;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean clientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.f_46443_ = clientSide;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", path));
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public DimensionType m_6042_() {
        return dimensionType;
    }

    @Override
    public int m_141928_() {
        return dimensionType.height();
    }

    @Override
    public int m_141937_() {
        return dimensionType.minY();
    }

    public abstract ChunkSource m_7726_();

    // Positions outside the build height or in unloaded chunks read as air.
    @Override
    public BlockState m_8055_(BlockPos pos) {
        LevelChunk chunk = pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_() ? null
                : m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        // Outside the build height the game gives void air rather than plain air, and it fetches
        // the chunk, loading it if needed, rather than reading unloaded chunks as air.
        return chunk == null ? Blocks.f_50016_.m_49966_() : chunk.m_8055_(pos);
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        LevelChunk chunk = m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return chunk == null ? null : chunk.m_7702_(pos);
    }

    public long m_46467_() {
        return gameTime;
    }

    // Only a server level has a server.
    public MinecraftServer m_7654_() {
        return null;
    }

    public synchronized MapItemSavedData m_7489_(String name) {
        return maps.get(name);
    }

    public synchronized void m_142325_(String name, MapItemSavedData data) {
        maps.put(name, data);
    }

    public synchronized int m_7354_() {
        return nextMapId++;
    }

    public synchronized boolean m_7967_(Entity entity) {
        return entities.add(entity);
    }

    public synchronized <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            // Spectators are included here, while the game's two-argument lookup leaves them out.
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(box)) found.add(type.cast(entity));
        }
        return found;
    }
}
