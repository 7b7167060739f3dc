/*
 * Test fixture shared by the map tests. The constructor loads and fills the chunks, paints the
 * swamp cell, places the player and creates the map. After that, set writes blocks straight into
 * loaded chunks, update runs the vanilla map update for the player, tick advances the server, and
 * close stops it.
 */
package org.cysalor.bettermapatlases;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 * A built world for the map tests: a server whose overworld (y 0 to 15) has 3 x 3 loaded chunks of
 * stone under grass at y 4, plains but for a swamp cell over x, z 4..7, and a player at 24, 24
 * with a fresh map. The map is centred on 0, 0, so world x is map pixel x - 64.
 */
public final class MapWorld implements AutoCloseable {
    /**
     * Static, so every instance shares one registry, and the two biome holders are registered once
     * when the class loads.
     */
    public static final MappedRegistry<Biome> BIOMES = new MappedRegistry<>(Registries.f_256952_);
    private static final Holder<Biome> PLAINS = biome("plains"), SWAMP = biome("swamp");
    public final MinecraftServer server = new MinecraftServer(Thread.currentThread());
    public final ServerLevel level = new ServerLevel(server, Level.f_46428_, new DimensionType(false, 0, 16));
    public final ServerPlayer player = new ServerPlayer(server, level);
    public final int id;
    public final MapItemSavedData map;

    public MapWorld() {
        for (int chunkX = 0; chunkX < 3; chunkX++) {
            for (int chunkZ = 0; chunkZ < 3; chunkZ++) {
                // Each chunk starts as plains everywhere; only the swamp cell is changed
                // afterwards.
                LevelChunk chunk = new LevelChunk(level, chunkX, chunkZ, PLAINS);
                level.m_7726_().loadChunk(chunkX, chunkZ, chunk);
                for (int x = 0; x < 16; x++)
                    for (int z = 0; z < 16; z++)
                        for (int y = 0; y <= 4; y++)
                            chunk.m_6978_(new BlockPos(chunkX * 16 + x, y, chunkZ * 16 + z),
                                    (y == 4 ? Blocks.f_50440_ : Blocks.f_50069_).m_49966_(), false);
            }
        }
        // Biome cells span 4 blocks, so cell 1 of chunk 0, 0 covers blocks 4 to 7 on x and z.
        level.m_7726_().m_7131_(0, 0).setBiome(1, 1, 1, SWAMP);
        player.m_6034_(24, 5, 24);
        // At scale 0 a map spans 128 blocks. For position 24, 24 the centre is floor((24 + 64) /
        // 128) * 128 + 64 - 64 = 0 on each axis.
        ItemStack stack = MapItem.m_42886_(level, 24, 24, (byte) 0, true, false);
        id = MapItem.m_151131_(stack);
        map = MapItem.m_42853_(stack, level);
    }

    private static Holder<Biome> biome(String name) {
        return BIOMES.m_255290_(ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(name)), new Biome());
    }

    public void set(int x, int y, int z, Block block) {
        // x >> 4 and z >> 4 pick the chunk, so x 9 lands in chunk 0 and x 20 in chunk 1.
        level.m_7726_().m_7131_(x >> 4, z >> 4).m_6978_(new BlockPos(x, y, z), block.m_49966_(), false);
    }

    /** The vanilla update of a map in the player's hand. */
    public void update(MapItemSavedData held) {
        ((MapItem) Items.f_42573_).m_42893_(level, player, held);
    }

    public void update() {
        update(map);
    }

    public void tick(int ticks) {
        // Each step runs one server tick with a supplier that always reports time left.
        for (int tick = 0; tick < ticks; tick++) server.m_5705_(() -> true);
    }

    @Override
    public void close() {
        // Stops the server, which ends this world for the tests.
        server.m_7041_();
    }
}
