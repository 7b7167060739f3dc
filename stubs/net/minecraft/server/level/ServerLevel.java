// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.ModLoader;

/** A level run by a server. Map data and map ids are shared through the overworld, as in the game. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, dimensionType, false);
        this.server = server;
        server.forgeGetWorldMap().put(dimension, this);
        ModLoader.post(new LevelEvent.Load(this));
    }

    // players: the live list; a player leaves it on logout
    public List<ServerPlayer> m_6907_() {
        return players;
    }

    @Override
    public synchronized boolean m_7967_(Entity entity) {
        if (entity instanceof ServerPlayer player) players.add(player);
        return super.m_7967_(entity);
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    // tick: advances the game time and ticks the players, with Forge's tick events around each
    public void m_8793_(BooleanSupplier hasTimeLeft) {
        gameTime++;
        for (ServerPlayer player : List.copyOf(players)) {
            ModLoader.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            ModLoader.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
    }

    @Override
    public MapItemSavedData m_7489_(String name) {
        Level overworld = storage();
        return overworld == this ? super.m_7489_(name) : overworld.m_7489_(name);
    }

    @Override
    public void m_142325_(String name, MapItemSavedData data) {
        Level overworld = storage();
        if (overworld == this) super.m_142325_(name, data);
        else overworld.m_142325_(name, data);
    }

    @Override
    public int m_7354_() {
        Level overworld = storage();
        return overworld == this ? super.m_7354_() : overworld.m_7354_();
    }

    private Level storage() {
        ServerLevel overworld = server.m_129783_();
        return overworld == null ? this : overworld;
    }
}
