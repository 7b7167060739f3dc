// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.ModLoader;

/** A server: the thread it runs on, its levels by dimension and its tick count. */
public class MinecraftServer {
    private final Thread serverThread;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private int tickCount;
    private volatile boolean stopped;

    public MinecraftServer(Thread serverThread) {
        this.serverThread = serverThread;
    }

    // isSameThread
    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    // Forge: the live map of levels; a ServerLevel adds itself when created.
    public Map<ResourceKey<Level>, ServerLevel> forgeGetWorldMap() {
        return levels;
    }

    // overworld
    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    // getLevel
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    // tickServer: one server tick, which also ticks every level, with Forge's tick events around it
    public void m_5705_(BooleanSupplier hasTimeLeft) {
        tickCount++;
        ModLoader.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : levels.values()) level.m_8793_(hasTimeLeft);
        ModLoader.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    // getTickCount
    public int m_129921_() {
        return tickCount;
    }

    // stopServer: unloads the levels, then tells the mods the server stopped
    public void m_7041_() {
        for (ServerLevel level : levels.values()) ModLoader.post(new LevelEvent.Unload(level));
        stopped = true;
        ModLoader.post(new ServerStoppedEvent(this));
    }

    // isStopped
    public boolean m_129918_() {
        return stopped;
    }
}
