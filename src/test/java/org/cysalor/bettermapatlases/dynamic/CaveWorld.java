package org.cysalor.bettermapatlases.dynamic;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.network.LocalConnection;

/**
 * A stand-in world of stone from y 0 to 40 with a cave room in it: floor top at y 11, roof at 15,
 * 41 by 41 blocks around the origin. A client with its own level watches it.
 */
public final class CaveWorld implements AutoCloseable {
    public final MinecraftServer server = new MinecraftServer(Thread.currentThread());
    public final ServerLevel level = new ServerLevel(server, Level.f_46428_, new DimensionType(false, 0, 64));
    public final ClientLevel client;
    private final List<ServerPlayer> players = new ArrayList<>();

    public CaveWorld() {
        var biomes = new MappedRegistry<Biome>(Registries.f_256952_);
        var plains = biomes.m_255290_(ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("plains")), new Biome());
        for (int cx = -3; cx < 3; cx++) {
            for (int cz = -3; cz < 3; cz++) {
                var chunk = new LevelChunk(level, cx, cz, plains);
                for (int x = cx * 16; x < cx * 16 + 16; x++)
                    for (int z = cz * 16; z < cz * 16 + 16; z++)
                        for (int y = 0; y <= 40; y++)
                            if (y <= 10 || y >= 15 || Math.abs(x) > 20 || Math.abs(z) > 20)
                                chunk.m_6978_(new BlockPos(x, y, z), Blocks.f_50069_.m_49966_(), false);
                level.m_7726_().loadChunk(cx, cz, chunk);
            }
        }
        client = new ClientLevel(Level.f_46428_, level.m_6042_(), new RegistryAccess.ImmutableRegistryAccess(List.of(biomes)));
        new Minecraft(new Window(854, 480)).f_91073_ = client;
    }

    /**
     * A player standing on the cave floor at (x, z) with the stacks in its first slots; the first
     * logged in is the client's. The survey works to a time budget, so a player with the mod is
     * handed stacks only once its survey view is known: an atlas then never ticks before its
     * automatic slice can be picked, however slow the first ticks are.
     */
    public ServerPlayer player(boolean withMod, double x, double z, ItemStack... carried) {
        var player = new ServerPlayer(server, level);
        player.m_6034_(x, 11, z);
        LocalConnection.login(player, withMod);
        players.add(player);
        if (withMod && carried.length > 0) tickUntil(() -> SurveyRecorder.currentView(player) != null, 100);
        for (int i = 0; i < carried.length; i++) player.m_150109_().m_6836_(i, carried[i]);
        return player;
    }

    /** Server ticks, each followed by delivery both ways. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.m_5705_(() -> true);
            LocalConnection.flush();
        }
    }

    /** Ticks until the condition holds, at most max times; the first ticks may spend the survey budget on a cold start. */
    public void tickUntil(BooleanSupplier done, int max) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) tick(1);
    }

    /** Ticks until the survey streams have sent the player every sample of the layer, at most 200 times. */
    public void tickUntilStreamed(ServerPlayer player, SurveyLayer layer) {
        tickUntil(() -> ((Number) SurveyNetwork.describe(player).getOrDefault("records", 0)).longValue()
                >= layer.sampleCount(), 200);
    }

    @Override
    public void close() {
        players.forEach(LocalConnection::logout);
        server.m_7041_();
    }
}
