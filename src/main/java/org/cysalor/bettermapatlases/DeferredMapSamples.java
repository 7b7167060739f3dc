/*
 * Queues map pixels for later sampling and works through them each server tick under a shared
 * pixel and time budget. request creates one Work per map, records it in PENDING and appends it to
 * its server's queue. tick polls that queue round-robin and re-adds unfinished Work to the tail,
 * while flush drains one map at once. PENDING is the authority: a queued Work whose PENDING entry
 * is gone or replaced is skipped. The LIFECYCLE lock orders Work creation against level load,
 * unload and server stop, and the map object itself locks that map's Work.
 */
package org.cysalor.bettermapatlases;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Spreads deferred map pixel sampling over server ticks, taking turns between maps within a
 * per-tick pixel and time budget.
 */
@Mod.EventBusSubscriber(modid = BetterMapAtlases.MOD_ID)
public final class DeferredMapSamples {
    /**
     * 1024 / 32 gives 32 full-length turns per tick before this pixel cap is reached.
     */
    private static final int PIXELS_PER_TICK = 1024;
    private static final int PIXELS_PER_TURN = 32;
    /**
     * 2 ms wall-clock limit per tick, also passed to MapSampler as the deadline for a single
     * capture step.
     */
    private static final long NANOS_PER_TICK = 2_000_000L;
    private static final Object LIFECYCLE = new Object();
    private static final Set<ServerLevel> ACTIVE_LEVELS = ConcurrentHashMap.newKeySet();
    private static final Map<MapItemSavedData, Work> PENDING = new ConcurrentHashMap<>();
    private static final Map<MinecraftServer, ConcurrentLinkedQueue<Work>> QUEUES = new ConcurrentHashMap<>();

    private DeferredMapSamples() {}

    /**
     * Only the first request for a map checks the level and server and queues Work; later requests
     * go straight into that Work's pixels while it is still in PENDING.
     */
    static void request(ServerLevel level, MapItemSavedData map, int index, byte color) {
        synchronized (map) {
            Work work = PENDING.get(map);
            if (work == null) {
                // Taken inside the map lock so unload or stop cannot purge state between the
                // activity check and the put.
                synchronized (LIFECYCLE) {
                    // Requests for an inactive level, or when the server's m_129918_ is true, are
                    // dropped and leave no Work behind.
                    if (!ACTIVE_LEVELS.contains(level) || level.m_7654_().m_129918_()) {
                        return;
                    }
                    work = new Work(level, map);
                    work.pixels.request(index, color);
                    PENDING.put(map, work);
                    QUEUES.computeIfAbsent(level.m_7654_(), ignored ->
                        new ConcurrentLinkedQueue<>()).add(work);
                }
                return;
            }
            work.pixels.request(index, color);
        }
    }

    /**
     * Runs without the map lock; if the cancelled pixel is the one being captured, its partial
     * capture is discarded so sampleNext picks a new pixel.
     */
    static void cancel(MapItemSavedData map, int index) {
        Work work = PENDING.get(map);
        if (work != null) {
            work.pixels.cancel(index);
            if (work.activeIndex == index) {
                work.clearActive();
            }
        }
    }

    public static void flush(MapItemSavedData map) {
        Work work = PENDING.get(map);
        // Without pending Work, or when the level's server fails its m_18695_ check, nothing is
        // sampled here and any queued Work is left for tick.
        if (work == null || !work.level.m_7654_().m_18695_()) {
            return;
        }
        synchronized (map) {
            // Re-checked under the lock because tick may have finished or replaced this Work after
            // the unlocked get.
            if (PENDING.get(map) != work) {
                return;
            }
            // With no deadline each capture step can run to completion; the entry is removed once
            // sampleNext stops returning true, whatever is left.
            while (sampleNext(work, Long.MAX_VALUE)) {
                // Sample every remaining pixel without a deadline.
            }
            PENDING.remove(map, work);
        }
    }

    public static Map<String, Object> describe(MapItemSavedData map) {
        synchronized (map) {
            Work work = PENDING.get(map);
            // pendingPixels adds 1 for a capture in progress, so 5 queued pixels plus an active
            // capture report 6.
            return Map.of(
                "pendingPixels", work == null ? 0 : work.pixels.size()
                    + (work.capture == null ? 0 : 1),
                "pixelBudgetPerTick", PIXELS_PER_TICK,
                "timeBudgetNanos", NANOS_PER_TICK
            );
        }
    }

    /**
     * Returns true when a pixel is finished or abandoned, and false when there is nothing to do or
     * the capture is not finished. When captureStep returns false the capture stays in
     * work.capture and resumes on the next call. If the map's color at that pixel no longer equals
     * the requested color, the capture is dropped without sampling.
     */
    private static boolean sampleNext(Work work, long deadline) {
        if (!ACTIVE_LEVELS.contains(work.level) || work.map.f_77892_) return false;
        if (work.capture == null) {
            int index = work.pixels.next();
            if (index < 0) return false;
            work.activeIndex = index;
            work.activeColor = work.pixels.color(index);
            // Pixel indices are row-major with 128 columns: index 300 gives x 44 and z 2.
            work.capture = new MapSampler.PixelCapture(index & 127, index >> 7);
        }
        if (work.map.f_77891_[work.activeIndex] == work.activeColor &&
            !MapSampler.captureStep(work.level, work.map, work.capture, deadline)) {
            return false;
        }
        work.clearActive();
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so each server tick does this once rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        ConcurrentLinkedQueue<Work> active = QUEUES.get(event.getServer());
        if (active == null) return;
        long start = System.nanoTime();
        long deadline = start + NANOS_PER_TICK;
        int availablePixels = PIXELS_PER_TICK;
        while (availablePixels > 0 && System.nanoTime() - start < NANOS_PER_TICK) {
            Work work = active.poll();
            // An empty queue ends the tick early.
            if (work == null) return;
            synchronized (work.map) {
                // Stale entries left by flush, unload or replacement are dropped without using any
                // budget.
                if (PENDING.get(work.map) != work) continue;
                // Each turn is at most 32 samples, fewer when the tick's pixel budget is nearly
                // spent: with 20 left the turn is 20 samples.
                int remaining = Math.min(availablePixels, PIXELS_PER_TURN);
                while (remaining-- > 0 && System.nanoTime() < deadline &&
                    sampleNext(work, deadline)) {
                    availablePixels--;
                }
                // Unfinished Work for a still-active level goes to the tail so other maps get
                // their turn; otherwise it leaves PENDING and a new request creates fresh Work.
                if ((!work.pixels.isEmpty() || work.capture != null) &&
                    ACTIVE_LEVELS.contains(work.level) && !work.map.f_77892_) {
                    active.add(work);
                } else {
                    PENDING.remove(work.map, work);
                }
            }
        }
    }

    @SubscribeEvent
    public static void load(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            synchronized (LIFECYCLE) {
                ACTIVE_LEVELS.add(level);
            }
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            synchronized (LIFECYCLE) {
                ACTIVE_LEVELS.remove(level);
                // Work is purged from both PENDING and the queue so nothing keeps sampling an
                // unloaded level.
                PENDING.entrySet().removeIf(entry -> entry.getValue().level == level);
                ConcurrentLinkedQueue<Work> active = QUEUES.get(level.m_7654_());
                if (active != null) {
                    active.removeIf(entry -> entry.level == level);
                }
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        synchronized (LIFECYCLE) {
            // Clears every level, Work entry and queue tied to the stopped server, then the state
            // held in MapNetwork.
            ACTIVE_LEVELS.removeIf(level -> level.m_7654_() == event.getServer());
            PENDING.entrySet().removeIf(entry ->
                entry.getValue().level.m_7654_() == event.getServer());
            QUEUES.remove(event.getServer());
        }
        MapNetwork.clear();
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            MapNetwork.forget(player);
        }
    }

    private static final class Work {
        private final ServerLevel level;
        private final MapItemSavedData map;
        private final PendingPixels pixels = new PendingPixels();
        /**
         * -1 while no pixel is being captured; sampleNext sets it together with capture, and
         * clearActive resets both.
         */
        private int activeIndex = -1;
        private byte activeColor;
        private MapSampler.PixelCapture capture;

        private Work(ServerLevel level, MapItemSavedData map) {
            this.level = level;
            this.map = map;
        }

        private void clearActive() {
            activeIndex = -1;
            capture = null;
        }
    }
}
