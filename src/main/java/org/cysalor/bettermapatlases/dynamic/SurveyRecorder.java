/*
 * Surveys the world around each server player onto managed map pages, under a per-player time and
 * block-read budget. update is the entry point. On the server thread it builds or reuses one
 * Observation of the player's column per tick (context), picks between a cave and a surface view
 * with a delay on leaving caves, and finds or renews a MapJob for the map (job). It then
 * re-samples the spot under the player (revisitAvatar) and resumes a spiral sweep outward from the
 * job's saved cursor (surveyCave or surveySurface). Per-player state lives in PlayerState objects
 * inside PLAYERS, and every public method touches it only while holding the PLAYERS lock. Block
 * and chunk reads go through LoadedWorld, which counts them, records missing chunks and throws the
 * shared BudgetExhausted once its deadline or the read cap is reached; callers catch it, count it
 * and keep whatever was already committed.
 */
package org.cysalor.bettermapatlases.dynamic;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.Vec3;

import org.cysalor.bettermapatlases.BetterMapAtlases;
import org.cysalor.bettermapatlases.MapLayer;
import org.cysalor.bettermapatlases.MapLayerAccess;

/** Server-only orchestrator for viewpoint cave survey and surface sampling. */
public final class SurveyRecorder {
    /**
     * At most this many dimensions keep a SurveyView per player; when a new dimension would exceed
     * it, context evicts the first-inserted one.
     */
    private static final int MAX_VIEW_CONTEXTS = 32;
    /**
     * Cap on per-player MapJob entries; job evicts the first-inserted map when a new map arrives
     * at the cap.
     */
    private static final int MAX_ACTIVE_MAPS = 32;
    /**
     * Shared per-player, per-tick cap on block reads through LoadedWorld; both hasBudget and
     * LoadedWorld.check compare tickBlockReads against it.
     */
    private static final int MAX_BLOCK_READS_PER_TICK = 16_384;
    /** Surface candidate cap per player tick. */
    private static final int MAX_SURFACE_COLUMNS_PER_TICK = 1024;
    /**
     * Ticks after a sweep completes before job starts a fresh sweep for the same map; e.g. a sweep
     * completed at tick 100 is renewed on the first update at tick 120 or later.
     */
    private static final int REVISIT_TICKS = 20;
    /**
     * Minimum tick gap between avatar re-samples of the same position key; a different key is due
     * at once.
     */
    private static final int AVATAR_REVISIT_TICKS = 4;
    /**
     * Number of working ticks that beginTick counts only toward completedSamplingTicks before it
     * starts the steady-state statistics.
     */
    private static final int WARMUP_SAMPLING_TICKS = 100;
    /**
     * Weakly keyed by player, so an entry can disappear once its player object is otherwise
     * unreachable. Every read and write happens under synchronized (PLAYERS), because WeakHashMap
     * is not thread-safe.
     */
    private static final Map<ServerPlayer, PlayerState> PLAYERS = new WeakHashMap<>();
    /**
     * Counts calls that failed the server thread check; only clear resets it.
     */
    private static final AtomicLong OFF_THREAD_REJECTIONS = new AtomicLong();

    private SurveyRecorder() {}

    /**
     * Advances the survey of one map for one holder. It returns false only when the map is not a
     * managed SurveyAccess page. Every other path returns true, including the skips for a
     * non-player, an off-thread call, a flagged map, disabled surveying, a level mismatch, a map
     * already updated this tick, a spent budget or a missing chunk. The work runs under the
     * PLAYERS lock, and the finally block adds its elapsed time to the tick total.
     */
    public static boolean update(
        final Level level,
        final Entity entity,
        final MapItemSavedData map
    ) {
        if (!(map instanceof SurveyAccess dynamic) || !SurveyAtlas.isManaged(map)) return false;
        if (
            !(level instanceof ServerLevel server) || !(entity instanceof ServerPlayer player)
        ) return true;
        // A call that fails the m_18695_ check on the level's server is counted as an off-thread
        // rejection and does no work.
        if (!server.m_7654_().m_18695_()) {
            OFF_THREAD_REJECTIONS.incrementAndGet();
            return true;
        }
        if (
            map.f_77892_
            || !BetterMapAtlases.SURVEY_ENABLED.get()
            || !map.f_77887_.equals(server.m_46472_())
        ) return true;
        // Everything below reads and changes PlayerState, so it runs under the same lock as the
        // public accessors.
        synchronized (PLAYERS) {
            PlayerState state = state(player);
            // beginTick must run before any budget test, because it rolls the counters over on a
            // new server tick and drops the cached observation.
            beginTick(state, player);
            MapJob previousJob = state.maps.get(map);
            // Each map is surveyed at most once per server tick, as recorded on its existing job's
            // refresh schedule.
            if (previousJob != null && previousJob.refresh.alreadyUpdated(state.tick)) return true;
            if (!hasBudget(state)) return true;
            // started feeds both the deadline passed to LoadedWorld and the elapsed time that
            // finishWork adds.
            long started = System.nanoTime();
            try {
                // The deadline is the remaining per-tick budget counted from now; e.g. a 500 µs
                // budget with 200 µs already spent gives started + 300_000 ns.
                LoadedWorld world = new LoadedWorld(server, state, deadline(state, started));
                Observation observation = context(player, state, world);
                // A null observation, or any missing chunk seen while building it, abandons this
                // call; the finally block still charges the time.
                if (observation == null || world.missing) return true;
                // A dynamic page is surveyed only while the raw, undelayed cave test is true, and
                // other managed pages only while it is false. The cave-exit delay in context
                // therefore affects the stored view but not which map receives samples.
                if (SurveyAtlas.isDynamic(map) != observation.rawCave) {
                    return true;
                }
                MapJob job = job(state, map, observation);
                job.refresh.beginUpdate(state.tick);
                // A cave job creates the survey of a dynamic page that was loaded without one.
                SurveyLayer layer = dynamic.accurateMaps$getSurvey(job.cave);
                // The view is remembered up front only when the player's own column lies inside
                // the layer; columnKey is negative outside it.
                if (
                    layer != null
                    && layer.columnKey(
                        Mth.m_14107_(observation.position.f_82479_),
                        Mth.m_14107_(observation.position.f_82481_)
                    ) >= 0
                ) {
                    layer.rememberView(
                        observation.view.cave(),
                        observation.view.anchorY16()
                    );
                }
                // A snapshot of accepted observations, so that the view is remembered a second
                // time only if this call actually recorded samples.
                long observedBefore = state.acceptedObservations;
                // The avatar revisit runs first, on a quarter of the remaining time, so the spot
                // under the player refreshes even when the background sweep is far from it.
                revisitAvatar(player, state, world, map, layer, job, observation);
                if (job.cave) surveyCave(player, state, world, map, layer, job);
                else surveySurface(state, world, map, job);
                if (layer != null && state.acceptedObservations != observedBefore) {
                    layer.rememberView(
                        observation.view.cave(),
                        observation.view.anchorY16()
                    );
                }
            } catch (BudgetExhausted exhausted) {
                // Exhaustion ends the call quietly. The job's cursor and any partly sampled pixel
                // stay on the job, so the next update resumes there.
                state.budgetExhaustions++;
            } finally {
                // Runs on every path past the budget test, including early returns and exhaustion.
                finishWork(state, started);
            }
            return true;
        }
    }

    /** Refreshes, when on the server thread, and returns the view for the player's current dimension. */
    public static SurveyView currentView(final ServerPlayer player) {
        synchronized (PLAYERS) {
            // An off-thread caller gets the cached view without creating a PlayerState or reading
            // the world; a player with no state yields null.
            if (!player.m_284548_().m_7654_().m_18695_()) {
                OFF_THREAD_REJECTIONS.incrementAndGet();
                PlayerState cached = PLAYERS.get(player);
                return cached == null
                    ? null
                    : cached.views.get(player.m_9236_().m_46472_().m_135782_());
            }
            PlayerState state = state(player);
            if (player.m_284548_().m_7654_().m_18695_()) {
                beginTick(state, player);
                if (hasBudget(state)) {
                    long started = System.nanoTime();
                    try {
                        // Only the view is refreshed here. context caches the observation for the
                        // rest of the tick, so a later update in the same tick reuses it.
                        context(player, state, new LoadedWorld(
                            player.m_284548_(),
                            state,
                            deadline(state, started)
                        ));
                    } catch (BudgetExhausted exhausted) {
                        state.budgetExhaustions++;
                    } finally {
                        finishWork(state, started);
                    }
                }
            }
            // The view is keyed by the player's current dimension id; it is null if context never
            // stored one for that dimension.
            return state.views.get(player.m_9236_().m_46472_().m_135782_());
        }
    }

    /**
     * Returns the stored view for any dimension; an unknown player gets an empty PlayerState
     * created as a side effect.
     */
    public static SurveyView viewFor(
        final ServerPlayer player,
        final ResourceLocation dimension
    ) {
        synchronized (PLAYERS) {
            return state(player).views.get(dimension);
        }
    }

    /**
     * Returns a snapshot list, so callers cannot change the internal map through it.
     */
    public static Collection<SurveyView> viewsFor(final ServerPlayer player) {
        synchronized (PLAYERS) {
            return List.copyOf(state(player).views.values());
        }
    }

    /**
     * Drops all views, jobs and statistics for the player; the next call starts from scratch.
     */
    public static void forget(final ServerPlayer player) {
        synchronized (PLAYERS) {
            PLAYERS.remove(player);
        }
    }

    /**
     * Resets every player's state and the off-thread counter.
     */
    public static void clear() {
        synchronized (PLAYERS) {
            PLAYERS.clear();
            OFF_THREAD_REJECTIONS.set(0L);
        }
    }

    /** Length-stable aggregate diagnostics; player contexts are released by {@link #forget}. */
    public static Map<String, Object> describe() {
        // Values are read under the lock. Map.of gives an unmodifiable result, and loadedOnly,
        // chunkRequests and worldWrites are constants.
        synchronized (PLAYERS) {
            return Map.of(
            "onlineContexts", PLAYERS.size(),
            "offThreadRejections", OFF_THREAD_REJECTIONS.get(),
            "loadedOnly", true,
            "chunkRequests", 0,
            "worldWrites", 0,
            "budgetMicrosPerPlayerTick",
            BetterMapAtlases.SURVEY_BUDGET_MICROS.get(),
            "maxBlockReadsPerPlayerTick", MAX_BLOCK_READS_PER_TICK,
            "maxCaveCandidatesPerPlayerTick",
            BetterMapAtlases.SURVEY_COLUMNS_PER_TICK.get(),
            "maxSurfaceCandidatesPerPlayerTick", MAX_SURFACE_COLUMNS_PER_TICK
        );
        }
    }

    /** Length-stable bounded inspection data for one player's survey scheduler. */
    public static Map<String, Object> describe(final ServerPlayer player) {
        // Creates a PlayerState if the player has none. It then copies the aggregate map into a
        // mutable LinkedHashMap, so the per-player entries follow it in insertion order.
        synchronized (PLAYERS) {
            PlayerState state = state(player);
            Map<String, Object> result = new LinkedHashMap<>(describe());
            result.put("tick", state.tick);
            // Nanosecond totals are reported in whole microseconds by integer division; e.g. 1_999
            // ns shows as 1.
            result.put("tickMicros", state.tickNanos / 1_000L);
            result.put("maxTickMicros", state.maxTickNanos / 1_000L);
            result.put("warmupSamplingTicks", WARMUP_SAMPLING_TICKS);
            result.put("completedSamplingTicks", state.completedSamplingTicks);
            result.put("steadyCompletedTicks", state.steadyTicks);
            result.put("steadyMaxTickMicros", state.steadyMaxTickNanos / 1_000L);
            // Averages over steady ticks only, and is 0.0 before any exist; e.g. 3 ticks totalling
            // 900_000 ns give 300.0.
            result.put(
                "steadyAverageTickMicros",
                state.steadyTicks == 0
                    ? 0.0
                    : state.steadyTotalNanos / (1_000.0 * state.steadyTicks)
            );
            result.put("steadyBudgetOverruns", state.steadyBudgetOverruns);
            result.put("tickCandidates", state.tickCandidates);
            result.put("blockReads", state.blockReads);
            result.put("tickCaveCandidates", state.tickCaveCandidates);
            result.put("tickSurfaceCandidates", state.tickSurfaceCandidates);
            result.put("caveCandidates", state.caveCandidates);
            result.put("surfaceCandidates", state.surfaceCandidates);
            result.put("loadedChunkLookups", state.chunkLookups);
            result.put("missingChunkReads", state.missingChunkReads);
            result.put("candidates", state.candidates);
            result.put("caveCommits", state.caveCommits);
            result.put("surfacePixels", state.surfacePixels);
            result.put("occluded", state.occluded);
            result.put("budgetExhaustions", state.budgetExhaustions);
            // Copied so the diagnostics do not alias the live views map.
            result.put("views", List.copyOf(state.views.values()));
            result.put("activeMaps", state.maps.size());
            result.put("avatarRevisitTicks", AVATAR_REVISIT_TICKS);
            result.put("backgroundRevisitTicks", REVISIT_TICKS);
            return result;
        }
    }

    /**
     * Creates the PlayerState lazily; callers must already hold the PLAYERS lock.
     */
    private static PlayerState state(final ServerPlayer player) {
        PlayerState found = PLAYERS.get(player);
        if (found != null) return found;
        PlayerState state = new PlayerState();
        PLAYERS.put(player, state);
        return state;
    }

    private static void beginTick(
        final PlayerState state,
        final ServerPlayer player
    ) {
        // Any value of m_129921_ that differs from the stored tick begins a new accounting tick.
        int tick = player.m_284548_().m_7654_().m_129921_();
        if (state.tick == tick) return;
        // Folds the finished tick's time into the all-time maximum before the per-tick counters
        // are cleared below.
        state.maxTickNanos = Math.max(state.maxTickNanos, state.tickNanos);
        // Ticks that did no timed work are not counted as sampling ticks at all.
        if (state.tickNanos > 0L) {
            state.completedSamplingTicks++;
            // With WARMUP_SAMPLING_TICKS at 100, the 101st working tick is the first steady one.
            if (state.completedSamplingTicks > WARMUP_SAMPLING_TICKS) {
                state.steadyTicks++;
                state.steadyTotalNanos += state.tickNanos;
                state.steadyMaxTickNanos = Math.max(
                    state.steadyMaxTickNanos,
                    state.tickNanos
                );
                // The multiply is done in long. For example, 500 µs becomes
                // 500_000 ns.
                if (
                    state.tickNanos > BetterMapAtlases.SURVEY_BUDGET_MICROS.get()
                        * 1_000L
                ) state.steadyBudgetOverruns++;
            }
        }
        // Only per-tick counters reset here; lifetime counters such as blockReads and candidates
        // keep growing.
        state.tick = tick;
        state.tickNanos = 0L;
        state.tickCandidates = 0;
        state.tickBlockReads = 0;
        state.tickCaveCandidates = 0;
        state.tickSurfaceCandidates = 0;
        // Dropping the cached observation forces context to rebuild it once per tick, even if the
        // player has not moved.
        state.observation = null;
    }

    /**
     * Both limits must have room left; e.g. with a 500 µs budget, 499_999 ns spent still allows
     * work, but 500_000 ns does not.
     */
    private static boolean hasBudget(final PlayerState state) {
        return state.tickNanos < BetterMapAtlases.SURVEY_BUDGET_MICROS.get()
            * 1_000L
        && state.tickBlockReads < MAX_BLOCK_READS_PER_TICK;
    }

    /**
     * The deadline never lies before started: an overspent tick gives a zero-length window, so
     * LoadedWorld.check fails on its first call.
     */
    private static long deadline(
        final PlayerState state,
        final long started
    ) {
        return started + Math.max(
            0L,
            BetterMapAtlases.SURVEY_BUDGET_MICROS.get() * 1_000L - state.tickNanos
        );
    }

    private static void finishWork(
        final PlayerState state,
        final long started
    ) {
        // The elapsed time includes work done through nested LoadedWorld instances during the same
        // call.
        state.tickNanos += System.nanoTime() - started;
        state.maxTickNanos = Math.max(state.maxTickNanos, state.tickNanos);
    }

    /**
     * Builds the per-tick observation of the player's column and updates the stored SurveyView. It
     * returns null when inspection fails or touches a missing chunk. The result is cached on
     * PlayerState and reused while dimension, position and eye are all equal; beginTick clears the
     * cache, so reuse only happens within one tick.
     */
    private static Observation context(
        final ServerPlayer player,
        final PlayerState state,
        final LoadedWorld world
    ) {
        Vec3 position = player.m_20182_();
        Vec3 eye = player.m_146892_();
        ResourceLocation dimension = player.m_9236_().m_46472_().m_135782_();
        if (
            state.observation != null
            && state.observation.dimension.equals(dimension)
            && state.observation.position.equals(position)
            && state.observation.eye.equals(eye)
        ) return state.observation;
        state.observation = null;
        // Column coordinates come from Mth.m_14107_; the fractional remainders passed below place
        // the inspection at the player's exact spot within the column.
        int x = Mth.m_14107_(position.f_82479_);
        int z = Mth.m_14107_(position.f_82481_);
        // The inspection height is feet plus 0.0625, a sixteenth of a block, the same offset
        // attemptCave uses.
        SurveyGeometry.Column geometry = SurveyGeometry.inspect(
            world,
            x,
            z,
            position.f_82479_ - x,
            position.f_82481_ - z,
            position.f_82480_ + 0.0625D,
            BetterMapAtlases.SURVEY_SCAN_REACH.get()
        );
        if (geometry == null || world.missing) return null;
        // A roof found by the column inspection or by the heightmap test marks a cave. The
        // heightmap test can itself hit a missing chunk, hence the second missing check.
        boolean cave =
            geometry.structuralRoof()
            || structuralHeightmapRoof(world, x, z, position.f_82480_);
        if (world.missing) return null;
        int feet = SurveyGeometry.fixed16(position.f_82480_);
        int desired = SurveyGeometry.supportAnchor(geometry, feet);
        SurveyView previous = state.views.get(dimension);
        boolean dimensionChange = !dimension.equals(state.lastDimension);
        // A move counts as a teleport when m_82557_ between the last and current positions exceeds
        // 64 or the height changes by more than 6 blocks. Like a dimension change, a teleport
        // applies the new view at once.
        boolean teleport =
            state.lastPosition != null
            && (
                state.lastPosition.m_82557_(position) > 64.0D
                || Math.abs(state.lastPosition.f_82480_ - position.f_82480_) > 6.0D
            );
        // If the previous anchor no longer lies inside the current column's span, the switch is
        // also immediate.
        boolean separated =
            previous != null && !geometry.contains(previous.anchorY16());
        boolean immediate =
            previous == null || dimensionChange || teleport || separated;
        boolean displayedCave = cave;
        // Only leaving a cave is delayed. While the raw test says not-cave but the last view said
        // cave, the view keeps showing cave until SURVEY_STABILITY_TICKS have passed since the
        // change was first seen; e.g. with 10 ticks and pending since tick 100, tick 109 still
        // shows cave and tick 110 switches. Entering a cave, or any immediate case, clears the
        // pending state.
        if (!cave && !immediate && previous.cave() != cave) {
            if (state.pendingMode == null || state.pendingMode != cave) {
                state.pendingMode = cave;
                state.pendingModeSince = state.tick;
            }
            if (
                state.tick - state.pendingModeSince < BetterMapAtlases
                    .SURVEY_STABILITY_TICKS
                    .get()
            ) {
                displayedCave = previous.cave();
            }
        } else {
            state.pendingMode = null;
        }
        // A desired anchor within 7 units of the previous one keeps the old anchor; e.g. previous
        // 1024 with desired 1031 keeps 1024, while desired 1032 replaces it.
        if (
            !immediate
            && previous != null
            && Math.abs(desired - previous.anchorY16()) < 8
        ) {
            desired = previous.anchorY16();
        }
        SurveyView view = previous;
        // A new view with a fresh revision number is made only when the mode or the anchor
        // differs, so an unchanged view keeps its revision.
        if (
            previous == null
            || previous.cave() != displayedCave
            || previous.anchorY16() != desired
        ) {
            view = new SurveyView(
                dimension,
                displayedCave,
                desired,
                ++state.viewRevision
            );
            // Replacing an existing dimension never evicts. Adding a new dimension at the cap
            // removes the one inserted first, since put on an existing key keeps its LinkedHashMap
            // position.
            if (
                !state.views.containsKey(dimension)
                && state.views.size() >= MAX_VIEW_CONTEXTS
            ) {
                state.views.remove(state.views.keySet().iterator().next());
            }
            state.views.put(dimension, view);
        }
        // After a dimension change or a teleport, every map job is discarded so that sweeps
        // restart around the new position.
        if (dimensionChange || teleport) state.maps.clear();
        state.lastDimension = dimension;
        state.lastPosition = position;
        state.observation = new Observation(
            dimension,
            position,
            eye,
            feet,
            cave,
            view,
            geometry
        );
        return state.observation;
    }

    /** Whether the heightmap top above head height is a non-leaf block with a collision shape. */
    private static boolean structuralHeightmapRoof(
        final LoadedWorld world,
        final int x,
        final int z,
        final double feetY
    ) {
        // A missing chunk returns false here but also sets world.missing, which context checks
        // afterwards.
        LevelChunk chunk = world.chunk(x, z);
        if (chunk == null) return false;
        int y = chunk.m_5885_(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            x,
            z
        );
        // A top within 1.5 blocks above the feet is not a roof; e.g. with feet at 64.0, a top at
        // 65 is ignored and a top at 66 is tested.
        if (y <= feetY + 1.5D) return false;
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = world.m_8055_(pos);
        // Blocks tagged BlockTags.f_13035_, and blocks whose m_60812_ shape reports m_83281_, do
        // not count as a roof.
        return !state.m_204336_(BlockTags.f_13035_)
            && !state.m_60812_(world, pos).m_83281_();
    }

    /**
     * Returns the job for this map, keeping its cursor and partial pixels while the new
     * observation still matches it.
     */
    private static MapJob job(
        final PlayerState state,
        final MapItemSavedData map,
        final Observation observation
    ) {
        boolean cave = observation.rawCave;
        MapJob job = state.maps.get(map);
        // A non-matching job is replaced outright, with a fresh schedule. Adding a new map at the
        // cap evicts the first-inserted map; re-putting an existing key does not change its order.
        if (job == null || !job.matches(observation, cave)) {
            if (job == null && state.maps.size() >= MAX_ACTIVE_MAPS) {
                state.maps.remove(state.maps.keySet().iterator().next());
            }
            job = new MapJob(observation, cave);
            state.maps.put(map, job);
        } else if (
            job.completedTick >= 0
            && state.tick - job.completedTick >= REVISIT_TICKS
        ) {
            // A completed job whose REVISIT_TICKS have elapsed restarts its sweep from cursor 0
            // around the new observation. It keeps the old refresh schedule, so the per-tick and
            // avatar timing carry over.
            MapJob renewed = new MapJob(observation, cave);
            renewed.refresh = job.refresh;
            job = renewed;
            state.maps.put(map, job);
        }
        return job;
    }

    /**
     * Re-samples the map pixel (surface) or the column (cave) under the player at most every
     * few ticks per position, using a quarter of the remaining time budget.
     */
    private static void revisitAvatar(
        final ServerPlayer player,
        final PlayerState state,
        final LoadedWorld background,
        final MapItemSavedData map,
        final SurveyLayer layer,
        final MapJob job,
        final Observation observation
    ) {
        // scale is 2 to the power f_77890_, and the map's first block column is f_256718_ - 64 *
        // scale, so px and pz are pixel coordinates. E.g. scale 4 and a player 13 blocks past that
        // edge give px 3; floorDiv keeps positions left of the edge negative.
        int scale = 1 << map.f_77890_;
        int x = Mth.m_14107_(observation.position.f_82479_);
        int z = Mth.m_14107_(observation.position.f_82481_);
        int px = Math.floorDiv(
            x - (map.f_256718_ - 64 * scale),
            scale
        );
        int pz = Math.floorDiv(
            z - (map.f_256789_ - 64 * scale),
            scale
        );
        // A surface revisit needs the player on this map's 128 by 128 pixel grid. A cave revisit
        // does not, because attemptCave itself rejects columns outside the layer.
        if (
            !job.cave
            && (px < 0 || px >= 128 || pz < 0 || pz >= 128)
        ) return;
        // The revisit key is the block position packed by BlockPos.m_121882_ for caves and the
        // pixel index for surface pages, so moving to another block or pixel makes the revisit due
        // at once.
        long key = job.cave
            ? BlockPos.m_121882_(
                x,
                Mth.m_14107_(observation.position.f_82480_),
                z
            )
            : px + pz * 128;
        if (!job.refresh.avatarDue(state.tick, key)) return;
        long now = System.nanoTime();
        // A separate world that gets a quarter of the outer remaining window; e.g. 300_000 ns left
        // gives 75_000 ns. It shares tickBlockReads with the outer world but has its own chunk
        // cache.
        LoadedWorld world = new LoadedWorld(
            background.level,
            state,
            now + Math.max(0L, background.deadline - now) / 4L
        );
        try {
            if (!job.cave) {
                // A partial pixel is kept across calls only while the player stays on the same
                // pixel.
                if (
                    job.avatarSurface == null
                    || job.avatarSurface.x != px
                    || job.avatarSurface.z != pz
                ) job.avatarSurface = new SurfacePixel(px, pz);
                SurfacePixel pixel = job.avatarSurface;
                // At most a quarter of the surface per-tick cap, 256 columns, is read per call;
                // e.g. scale 16 has exactly 256 columns per pixel.
                int columns = Math.min(
                    scale * scale,
                    MAX_SURFACE_COLUMNS_PER_TICK / 4
                );
                while (
                    pixel.column < scale * scale
                    && columns-- > 0
                    && canAttemptSurface(state)
                ) {
                    world.check();
                    state.tickCandidates++;
                    state.candidates++;
                    state.tickSurfaceCandidates++;
                    state.surfaceCandidates++;
                    long missingBefore = state.missingChunkReads;
                    SurfaceColumn column = surfaceColumn(
                        world,
                        map.f_256718_ - 64 * scale
                            + px * scale
                            + pixel.column % scale,
                        map.f_256789_ - 64 * scale
                            + pz * scale
                            + pixel.column / scale
                    );
                    // A column that yields nothing or touches a missing chunk abandons the pixel.
                    // The key is still marked finished, so it is not retried for
                    // AVATAR_REVISIT_TICKS.
                    if (column == null || state.missingChunkReads != missingBefore) {
                        job.avatarSurface = null;
                        job.refresh.avatarFinished(state.tick, key);
                        return;
                    }
                    pixel.accept(column);
                    pixel.column++;
                }
                // For an unfinished pixel, returning without avatarFinished leaves the key due, so
                // the next call resumes the same pixel.
                if (pixel.column < scale * scale) return;
                commitSurface(map, pixel, scale, state);
                job.avatarSurface = null;
            } else {
                // The cave revisit also uses up one cave candidate from the per-tick column cap.
                if (!canAttemptCave(state)) return;
                attemptCave(
                    player,
                    state,
                    world,
                    layer,
                    observation,
                    x,
                    z
                );
            }
            job.refresh.avatarFinished(state.tick, key);
        } catch (BudgetExhausted exhausted) {
            state.budgetExhaustions++;
        }
    }

    /**
     * Advances the job's spiral sweep of cave columns around the position fixed when the job was
     * created. Each call resumes at job.cursor and runs until the per-tick cave candidate cap or
     * the budget stops it.
     */
    private static void surveyCave(
        final ServerPlayer player,
        final PlayerState state,
        final LoadedWorld world,
        final MapItemSavedData map,
        final SurveyLayer layer,
        final MapJob job
    ) {
        // The radius is capped at 64; e.g. radius 64 gives a 129 by 129 square of 16_641 spiral
        // indices, of which only those inside the circle are sampled.
        int radius = Math.min(
            64,
            BetterMapAtlases.SURVEY_RADIUS.get()
        );
        int span = radius * 2 + 1;
        int cx = Mth.m_14107_(job.observation.position.f_82479_);
        int cz = Mth.m_14107_(job.observation.position.f_82481_);
        // A completed job stays idle until job renews it after REVISIT_TICKS.
        if (job.completedTick >= 0) {
            return;
        }
        while (
            job.cursor < span * span && canAttemptCave(state)
        ) {
            world.check();
            // The offset is unpacked with dx from the high 32 bits and dz from the low 32 bits.
            long offset = SurveyGeometry.spiral(job.cursor);
            int dx = (int) (offset >> 32);
            int dz = (int) offset;
            // Corner offsets outside the circle advance the cursor without counting as candidates.
            if (dx * dx + dz * dz > radius * radius) {
                job.cursor++;
                continue;
            }
            attemptCave(
                player,
                state,
                world,
                layer,
                job.observation,
                cx + dx,
                cz + dz
            );
            // The cursor advances only after attemptCave returns, so an exhaustion thrown inside
            // it retries the same column next time.
            job.cursor++;
        }
        if (job.cursor >= span * span) {
            job.completedTick = state.tick;
        }
    }

    private static boolean canAttemptCave(final PlayerState state) {
        // The setting is read on every call, so a change applies within the current tick.
        return state.tickCaveCandidates
            < BetterMapAtlases.SURVEY_COLUMNS_PER_TICK.get();
    }

    private static boolean canAttemptSurface(final PlayerState state) {
        return state.tickSurfaceCandidates < MAX_SURFACE_COLUMNS_PER_TICK;
    }

    /**
     * Samples one cave column and, if a visible target is found, records a SurveySample in the
     * layer. Every call counts as a candidate, even when the column lies outside the layer.
     */
    private static void attemptCave(
        final ServerPlayer player,
        final PlayerState state,
        final LoadedWorld world,
        final SurveyLayer layer,
        final Observation observation,
        final int x,
        final int z
    ) {
        state.tickCandidates++;
        state.candidates++;
        state.tickCaveCandidates++;
        state.caveCandidates++;
        // A negative key means the column is outside the layer, and nothing further is read.
        int key = layer.columnKey(x, z);
        if (key < 0) return;
        long missingBefore = state.missingChunkReads;
        // The player's own column is probed at the player's exact horizontal offset; every other
        // column is probed at its centre, 0.5.
        boolean avatar = x == Mth.m_14107_(observation.position.f_82479_)
            && z == Mth.m_14107_(observation.position.f_82481_);
        double localX = avatar ? observation.position.f_82479_ - x : 0.5D;
        double localZ = avatar ? observation.position.f_82481_ - z : 0.5D;
        SurveyGeometry.Column column = SurveyGeometry.inspect(
            world,
            x,
            z,
            localX,
            localZ,
            observation.position.f_82480_ + 0.0625D,
            BetterMapAtlases.SURVEY_SCAN_REACH.get()
        );
        if (column == null || state.missingChunkReads != missingBefore) return;
        // When the probe point is inside a solid, or the known floor leaves no room, the space
        // above (spaceAbove) is tried. It is kept only if its floor, or its fluid surface plus
        // 0.03, can be seen from the eye.
        if (
            (column.solidAtQuery() || (column.lowerKnown() && !column.hasFloorSpace()))
        ) {
            SurveyGeometry.Column uphill = SurveyGeometry.spaceAbove(
                world,
                x,
                z,
                localX,
                localZ,
                column,
                observation.position.f_82480_,
                BetterMapAtlases.SURVEY_SCAN_REACH.get()
            );
            if (uphill != null && uphill.lowerKnown()) {
                double surface = uphill.fluid() == null
                    ? uphill.floorY16() / 16.0D
                    : uphill.fluidSurfaceY16() / 16.0D;
                BlockPos endpoint = uphill.fluid() == null
                    ? uphill.floorPosition()
                    : uphill.fluidPosition();
                if (
                    uphill.fluid() == null
                        ? SurveyGeometry.visibleFloor(
                            world,
                            observation.eye,
                            uphill,
                            x + localX,
                            z + localZ,
                            player
                        )
                        : SurveyGeometry.visible(
                            world,
                            observation.eye,
                            new Vec3(
                                x + localX,
                                surface + 0.03D,
                                z + localZ
                            ),
                            player,
                            endpoint
                        )
                ) {
                    column = uphill;
                }
            }
        }
        // A column that still has a known floor but no floor space after the uphill attempt is
        // counted as occluded and dropped.
        if (
            !column.solidAtQuery()
            && column.lowerKnown()
            && !column.hasFloorSpace()
        ) {
            state.occluded++;
            return;
        }
        SurveySample.Kind kind;
        BlockState sampleState;
        BlockPos tintPosition;
        double targetY;
        // WALL aims at eye height clamped 0.01 inside the column span; FLUID at the lower of the
        // fluid surface plus 0.03 and the clamped eye height; FLOOR at the floor plus 0.03;
        // OPEN_DEPTH at the clamped eye height with no block state. E.g. a span of 40.0 to 44.0
        // with the eye at 46.2 gives a wall target of 43.99.
        if (column.solidAtQuery()) {
            kind = SurveySample.Kind.WALL;
            sampleState = column.floor();
            tintPosition = column.floorPosition();
            targetY = Mth.m_14008_(
                observation.eye.f_82480_,
                column.minY16() / 16.0D + 0.01D,
                column.maxY16() / 16.0D - 0.01D
            );
        } else if (column.fluid() != null) {
            kind = SurveySample.Kind.FLUID;
            sampleState = column.fluid();
            tintPosition = column.fluidPosition();
            targetY = Math.min(
                column.fluidSurfaceY16() / 16.0D + 0.03D,
                Mth.m_14008_(
                    observation.eye.f_82480_,
                    column.minY16() / 16.0D + 0.03D,
                    column.maxY16() / 16.0D - 0.03D
                )
            );
        } else if (column.lowerKnown()) {
            kind = SurveySample.Kind.FLOOR;
            sampleState = column.floor();
            tintPosition = column.floorPosition();
            targetY = column.floorY16() / 16.0D + 0.03D;
        } else {
            kind = SurveySample.Kind.OPEN_DEPTH;
            sampleState = null;
            tintPosition = new BlockPos(
                x,
                Mth.m_14107_(observation.position.f_82480_),
                z
            );
            targetY = Mth.m_14008_(
                observation.eye.f_82480_,
                column.minY16() / 16.0D + 0.03D,
                column.maxY16() / 16.0D - 0.03D
            );
        }
        Vec3 target = new Vec3(x + localX, targetY, z + localZ);
        // A wall takes its block state and tint position from the visible face found, not from the
        // column floor; with no visible face, the sample is dropped.
        if (kind == SurveySample.Kind.WALL) {
            SurveyGeometry.WallFace face = SurveyGeometry.visibleWallFace(
                world,
                observation.eye,
                target,
                player,
                observation.position.f_82480_ + 0.0625D,
                BetterMapAtlases.SURVEY_SCAN_REACH.get()
            );
            if (face == null) {
                state.occluded++;
                return;
            }
            sampleState = face.state();
            tintPosition = face.position();
        } else if (
            kind == SurveySample.Kind.FLOOR
                ? !SurveyGeometry.visibleFloor(
                    world,
                    observation.eye,
                    column,
                    x + localX,
                    z + localZ,
                    player
                )
                : !SurveyGeometry.visible(
                    world,
                    observation.eye,
                    target,
                    player,
                    null
                )
        ) {
            state.occluded++;
            // An invisible open-depth target has nothing to fall back to.
            if (kind == SurveySample.Kind.OPEN_DEPTH) return;
            // A hidden floor or fluid falls back to an open-depth sample at eye height.
            targetY = Mth.m_14008_(
                observation.eye.f_82480_,
                column.minY16() / 16.0D + 0.03D,
                column.maxY16() / 16.0D - 0.03D
            );
            if (
                !SurveyGeometry.visible(
                    world,
                    observation.eye,
                    new Vec3(x + localX, targetY, z + localZ),
                    player,
                    null
                )
            ) {
                // The fallback check counts a second occlusion when it also fails.
                state.occluded++;
                return;
            }
            kind = SurveySample.Kind.OPEN_DEPTH;
            sampleState = null;
            tintPosition = new BlockPos(
                x,
                Mth.m_14107_(observation.position.f_82480_),
                z
            );
        }
        // Any missing chunk read during the visibility tests discards the sample.
        if (state.missingChunkReads != missingBefore) return;
        // The witness height is the floor or fluid surface, otherwise the feet, clamped to the
        // column range minus one; e.g. feet at 1040 in a range of 960 to 1024 become 1023.
        int localWitness = switch (kind) {
            case FLOOR -> column.floorY16();
            case FLUID -> column.fluidSurfaceY16();
            default -> observation.feetY16;
        };
        localWitness = Mth.m_14045_(
            localWitness,
            column.minY16(),
            column.maxY16() - 1
        );
        // The observed window around the witness is sized by SURVEY_OBSERVATION_WINDOW; a null
        // window drops the sample.
        SurveyGeometry.ObservedWindow observed = SurveyGeometry.observedWindow(
            column,
            localWitness,
            BetterMapAtlases.SURVEY_OBSERVATION_WINDOW.get()
        );
        if (observed == null) return;
        LevelChunk chunk = world.chunk(x, z);
        if (chunk == null) return;
        // The biome is taken at the tint position's height in the sampled column.
        ResourceLocation biome = biome(chunk, x, tintPosition.m_123342_(), z);
        if (biome == null) return;
        byte shade = (byte) MapColor.Brightness.NORMAL.f_283941_;
        SurveySample sample = new SurveySample(
            observed.minimumY16(),
            observed.maximumY16(),
            column.minY16(),
            column.maxY16(),
            kind == SurveySample.Kind.FLUID
                ? column.fluidSurfaceY16()
                : column.floorY16(),
            sampleState,
            biome,
            tintPosition.m_121878_(),
            shade,
            kind,
            column.lowerKnown(),
            column.upperKnown()
        );
        // A final deadline check before committing: a sample finished after the deadline is
        // discarded by the thrown exception rather than stored.
        world.check();
        // Counted as accepted even when layer.observe reports no change; caveCommits counts only
        // changes.
        state.acceptedObservations++;
        if (layer.observe(key, sample)) state.caveCommits++;
    }

    /**
     * Advances the surface sweep. Pixels are visited in spiral order around the pixel under the
     * job's position. Each pixel's scale by scale block columns are read one at a time, possibly
     * across several ticks via job.surface, before commitSurface writes the pixel.
     */
    private static void surveySurface(
        final PlayerState state,
        final LoadedWorld world,
        final MapItemSavedData map,
        final MapJob job
    ) {
        if (job.completedTick >= 0) {
            return;
        }
        int scale = 1 << map.f_77890_;
        // The radius in pixels shrinks as scale grows; e.g. scale 1 gives 128 and scale 16 gives
        // 8, and the floor of 1 keeps at least the centre pixel.
        int radius = Math.max(1, 128 / scale);
        int span = radius * 2 + 1;
        int minX = map.f_256718_ - 64 * scale;
        int minZ = map.f_256789_ - 64 * scale;
        int cx = Math.floorDiv(
            Mth.m_14107_(job.observation.position.f_82479_) - minX,
            scale
        );
        int cz = Math.floorDiv(
            Mth.m_14107_(job.observation.position.f_82481_) - minZ,
            scale
        );
        while (job.cursor < span * span && canAttemptSurface(state)) {
            world.check();
            if (job.surface == null) {
                long offset = SurveyGeometry.spiral(job.cursor);
                int dx = (int) (offset >> 32);
                int dz = (int) offset;
                int px = cx + dx;
                int pz = cz + dz;
                // Offsets outside the circle or off the 128 by 128 map are skipped without
                // counting as candidates.
                if (
                    dx * dx + dz * dz > radius * radius
                    || px < 0
                    || px >= 128
                    || pz < 0
                    || pz >= 128
                ) {
                    job.cursor++;
                    continue;
                }
                job.surface = new SurfacePixel(px, pz);
            }
            SurfacePixel pixel = job.surface;
            // Columns within a pixel run row by row: column index c maps to x offset c % scale and
            // z offset c / scale; e.g. scale 4 and c 6 give (2, 1).
            int x = minX + pixel.x * scale + pixel.column % scale;
            int z = minZ + pixel.z * scale + pixel.column / scale;
            state.tickCandidates++;
            state.candidates++;
            state.tickSurfaceCandidates++;
            state.surfaceCandidates++;
            long missingBefore = state.missingChunkReads;
            SurfaceColumn column = surfaceColumn(world, x, z);
            // A failed column abandons the whole pixel and moves on; the pixel is not retried
            // until the job is renewed.
            if (column == null || state.missingChunkReads != missingBefore) {
                job.surface = null;
                job.cursor++;
                continue;
            }
            pixel.accept(column);
            // The pixel is committed only after all scale squared columns have been accepted.
            if (++pixel.column == scale * scale) {
                commitSurface(map, pixel, scale, state);
                job.surface = null;
                job.cursor++;
            }
        }
        if (job.cursor >= span * span) {
            job.completedTick = state.tick;
        }
    }

    /**
     * Walks down from the WORLD_SURFACE heightmap top over at most 33 levels, never below the
     * world's minimum height. It returns the first block that fails m_60795_ and whose map colour
     * is not MapColor.f_283808_. It returns null for a missing chunk, an unresolvable biome or no
     * such block.
     */
    private static SurfaceColumn surfaceColumn(
        final LoadedWorld world,
        final int x,
        final int z
    ) {
        LevelChunk chunk = world.chunk(x, z);
        if (chunk == null) return null;
        int top = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z);
        int bottom = Math.max(world.m_141937_(), top - 32);
        for (int y = top; y >= bottom; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = world.m_8055_(pos);
            if (
                !state.m_60795_()
                && state.m_284242_(world, pos) != MapColor.f_283808_
            ) {
                // If the block holds fluid and m_60783_ is false for its upward face, the fluid's
                // m_76188_ state replaces it, and the colour below is taken from that replacement.
                if (
                    !state.m_60819_().m_76178_()
                    && !state.m_60783_(world, pos, Direction.UP)
                ) {
                    state = state.m_60819_().m_76188_();
                }
                ResourceLocation biome = biome(chunk, x, y, z);
                if (biome == null) return null;
                return new SurfaceColumn(
                    state,
                    biome,
                    pos.m_121878_(),
                    y,
                    state.m_284242_(world, pos)
                );
            }
        }
        return null;
    }

    /**
     * Looks up the biome at quarter-block coordinates using an arithmetic shift, so negative
     * positions round down; e.g. x -5 gives -2. A holder without a key yields null, which callers
     * treat as an unusable sample.
     */
    private static ResourceLocation biome(
        final LevelChunk chunk,
        final int x,
        final int y,
        final int z
    ) {
        return chunk.m_203495_(x >> 2, y >> 2, z >> 2).m_203543_()
            .map(ResourceKey::m_135782_)
            .orElse(null);
    }

    /**
     * Writes the most frequent state, biome and colour of a finished pixel to the map colours and
     * to its MapLayer.
     */
    private static void commitSurface(
        final MapItemSavedData map,
        final SurfacePixel pixel,
        final int scale,
        final PlayerState state
    ) {
        Map.Entry<SurfaceKey, SurfaceCount> best = null;
        for (
            Map.Entry<SurfaceKey, SurfaceCount> entry : pixel.counts
                .entrySet()
        ) {
            // Strict greater-than keeps the earliest-seen key on ties, since counts is
            // insertion-ordered.
            if (best == null || entry.getValue().count > best.getValue().count) {
                best = entry;
            }
        }
        if (best == null) return;
        SurfaceCount count = best.getValue();
        SurfaceKey key = best.getKey();
        MapLayer layer = ((MapLayerAccess) map).accurateMaps$getLayer(true);
        int index = pixel.x + pixel.z * 128;
        // Height is the mean of the surface y values; e.g. 16 columns summing to 1040 give 65.0.
        double height = pixel.height / (double) (scale * scale);
        // The comparison height is the y of the stored position of the pixel in the row above
        // (index - 128). The top row, or an empty neighbour, gives zero slope before dithering.
        double previousHeight =
            pixel.z > 0 && layer.state(index - 128) != null
            ? BlockPos.m_122022_(layer.position(index - 128))
                .m_123342_()
            : height;
        // The slope adds plus or minus 0.2 of checkerboard dithering; e.g. scale 1 with height 70
        // over 69 gives 0.8, so one parity reaches 1.0 (HIGH) and the other 0.6 (NORMAL, because
        // the test is strict).
        double slope = ((height - previousHeight) * 4.0D / (scale + 4.0D))
            + (((pixel.x + pixel.z) & 1) - 0.5D) * 0.4D;
        MapColor.Brightness brightness = slope > 0.6D
            ? MapColor.Brightness.HIGH
            : slope < -0.6D
            ? MapColor.Brightness.LOW
            : MapColor.Brightness.NORMAL;
        // Colour MapColor.f_283864_ is always drawn at NORMAL brightness.
        if (key.color == MapColor.f_283864_) {
            brightness = MapColor.Brightness.NORMAL;
        }
        // Both writes always run, so the MapLayer is updated even when the colour byte is
        // unchanged; m_77762_ is called only when either write reported a change.
        boolean changed = map.m_164792_(
            pixel.x,
            pixel.z,
            key.color.m_284523_(brightness)
        );
        changed |= layer.set(index, key.state, key.biome, count.position);
        state.acceptedObservations++;
        if (changed) {
            map.m_77762_();
            state.surfacePixels++;
        }
    }

    /**
     * A per-tick snapshot: rawCave is the undelayed cave test, while view carries the possibly
     * delayed mode; geometry is the column at the player, used by MapJob.matches.
     */
    private record Observation(
        ResourceLocation dimension,
        Vec3 position,
        Vec3 eye,
        int feetY16,
        boolean rawCave,
        SurveyView view,
        SurveyGeometry.Column geometry
    ) {}

    /**
     * Per-player scheduler and counters. The tick-prefixed fields are reset by beginTick; the
     * others accumulate until forget or clear.
     */
    private static final class PlayerState {
        /**
         * Starts at Integer.MIN_VALUE so that the first beginTick sees a new tick.
         */
        private int tick = Integer.MIN_VALUE;
        private int tickCandidates;
        private int tickCaveCandidates;
        private int tickSurfaceCandidates;
        private int tickBlockReads;
        private int pendingModeSince;
        private long tickNanos;
        private long maxTickNanos;
        private long viewRevision;
        private long blockReads;
        private long chunkLookups;
        private long missingChunkReads;
        private long completedSamplingTicks;
        private long steadyTicks;
        private long steadyTotalNanos;
        private long steadyMaxTickNanos;
        private long steadyBudgetOverruns;
        private long candidates;
        private long caveCandidates;
        private long surfaceCandidates;
        private long caveCommits;
        private long surfacePixels;
        private long occluded;
        private long budgetExhaustions;
        private long acceptedObservations;
        private ResourceLocation lastDimension;
        private Vec3 lastPosition;
        /**
         * The pending target mode for the cave-exit delay; null when no change is pending.
         */
        private Boolean pendingMode;
        private Observation observation;
        /**
         * Insertion-ordered so that the oldest entry can be evicted at the cap.
         */
        private final LinkedHashMap<ResourceLocation, SurveyView> views =
            new LinkedHashMap<>();
        private final LinkedHashMap<MapItemSavedData, MapJob> maps =
            new LinkedHashMap<>();
    }

    /**
     * Sweep progress for one map: the observation the sweep is centred on, the spiral cursor, the
     * tick the sweep finished (-1 while running) and any partly sampled surface pixels.
     */
    private static final class MapJob {
        private final Observation observation;
        private final boolean cave;
        private int cursor;
        private int completedTick = -1;
        private SurveyRecorder.RefreshSchedule refresh = new SurveyRecorder.RefreshSchedule();
        private SurfacePixel surface;
        private SurfacePixel avatarSurface;

        private MapJob(Observation observation, boolean cave) {
            this.observation = observation;
            this.cave = cave;
        }

        /**
         * A job still fits when mode and dimension agree. For surfaces,
         * SurveyGeometry.sameSurfaceChunk must also hold for both positions. For caves, m_82557_
         * between the positions must be under 16 and the two columns' vertical spans must overlap;
         * e.g. 960 to 1024 and 1000 to 1100 overlap because 1000 < 1024.
         */
        private boolean matches(
            final Observation next,
            final boolean nextCave
        ) {
            if (
                cave != nextCave
                || !observation.dimension.equals(next.dimension)
            ) return false;
            if (!cave) {
                return SurveyGeometry.sameSurfaceChunk(
                    observation.position.f_82479_,
                    observation.position.f_82481_,
                    next.position.f_82479_,
                    next.position.f_82481_
                );
            }
            return observation.position.m_82557_(next.position) < 16.0D
                && Math.max(
                    observation.geometry.minY16(),
                    next.geometry.minY16()
                ) < Math.min(
                    observation.geometry.maxY16(),
                    next.geometry.maxY16()
                );
        }
    }

    /** Per-map tick scheduler for background updates and avatar revisits. */
    static final class RefreshSchedule {
        private int updatedAt = Integer.MIN_VALUE;
        /**
         * MIN_VALUE / 2 keeps tick - avatarAt from overflowing: at tick 1000 the difference is
         * about 1.07 billion, whereas MIN_VALUE would wrap it to a negative number that is never
         * due.
         */
        private int avatarAt = Integer.MIN_VALUE / 2;
        private long avatarKey = Long.MIN_VALUE;

        boolean alreadyUpdated(final int tick) { return updatedAt == tick; }

        /**
         * Returns false, leaving the mark unchanged, when called twice in one tick; update ignores
         * the result because it has already checked.
         */
        boolean beginUpdate(final int tick) {
            if (alreadyUpdated(tick)) return false;
            updatedAt = tick;
            return true;
        }

        /**
         * E.g. the same key finished at tick 10 is due again at tick 14.
         */
        boolean avatarDue(final int tick, final long key) {
            return key != avatarKey || tick - avatarAt >= AVATAR_REVISIT_TICKS;
        }

        void avatarFinished(final int tick, final long key) {
            avatarAt = tick;
            avatarKey = key;
        }
    }

    /**
     * A read-only BlockGetter over the level for one call. It caches chunk lookups by chunk
     * coordinates, including null results, counts block reads against the per-tick cap, records
     * missing chunks and enforces its own deadline.
     */
    private static final class LoadedWorld implements BlockGetter {
        private final ServerLevel level;
        private final PlayerState state;
        private final long deadline;
        private final Map<Long, LevelChunk> chunks = new HashMap<>();
        private boolean missing;

        private LoadedWorld(
            final ServerLevel level,
            final PlayerState state,
            final long deadline
        ) {
            this.level = level;
            this.state = state;
            this.deadline = deadline;
        }

        private void check() {
            // Throws the shared BudgetExhausted instead of returning a flag, so deep geometry code
            // unwinds straight to the catching caller.
            if (System.nanoTime() >= deadline || state.tickBlockReads >= MAX_BLOCK_READS_PER_TICK) {
                throw BudgetExhausted.INSTANCE;
            }
        }

        private LevelChunk chunk(final int x, final int z) {
            check();
            // Packs chunk x into the high 32 bits and chunk z into the low 32. The mask stops a
            // negative z from overwriting the high half; e.g. block z -1 is chunk -1, stored as
            // 0xffff_ffff.
            long key = ((long) (x >> 4) << 32) | ((long) (z >> 4) & 0xffff_ffffL);
            LevelChunk chunk;
            // containsKey is used instead of a null check so that a missing chunk is cached as
            // well and counted only once as a lookup; every access to it still counts as a missing
            // read.
            if (chunks.containsKey(key)) {
                chunk = chunks.get(key);
            } else {
                state.chunkLookups++;
                chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
                chunks.put(key, chunk);
            }
            if (chunk == null) {
                missing = true;
                state.missingChunkReads++;
            }
            return chunk;
        }

        @Override
        public BlockState m_8055_(final BlockPos pos) {
            check();
            state.blockReads++;
            state.tickBlockReads++;
            // Heights outside the level's range, and any position in a missing chunk, read as the
            // default state of Blocks.f_50752_; the read still counts against the block budget.
            if (
                pos.m_123342_() < m_141937_()
                || pos.m_123342_() >= m_151558_()
            ) return Blocks.f_50752_.m_49966_();
            LevelChunk chunk = chunk(pos.m_123341_(), pos.m_123343_());
            return chunk == null ? Blocks.f_50752_.m_49966_() : chunk.m_8055_(pos);
        }

        @Override
        public FluidState m_6425_(final BlockPos pos) {
            return m_8055_(pos).m_60819_();
        }

        /**
         * No block entities are exposed through this view.
         */
        @Override
        public BlockEntity m_7702_(final BlockPos pos) { return null; }

        @Override
        public int m_141928_() { return level.m_141928_(); }

        @Override
        public int m_141937_() { return level.m_141937_(); }
    }

    /**
     * A control-flow signal that allocates nothing: the single instance is built with no message,
     * no cause, suppression disabled and no stack trace.
     */
    private static final class BudgetExhausted extends RuntimeException {
        private static final BudgetExhausted INSTANCE = new BudgetExhausted();

        private BudgetExhausted() {
            super(null, null, false, false);
        }
    }

    private record SurfaceColumn(
        BlockState state,
        ResourceLocation biome,
        long position,
        int height,
        MapColor color
    ) {}
    private record SurfaceKey(
        BlockState state,
        ResourceLocation biome,
        MapColor color
    ) {}
    /**
     * count starts at 1 for the first sighting. position is the first column where this key was
     * seen, which commitSurface stores.
     */
    private static final class SurfaceCount {
        private int count = 1;
        private final long position;
        private SurfaceCount(long position) { this.position = position; }
    }

    /**
     * Accumulates one map pixel: column is the next column index within scale * scale, height is
     * the sum of surface y values, and counts holds the tally per state, biome and colour.
     */
    private static final class SurfacePixel {
        private final int x;
        private final int z;
        private int column;
        private long height;
        private final Map<SurfaceKey, SurfaceCount> counts =
            new LinkedHashMap<>();

        private SurfacePixel(int x, int z) { this.x = x; this.z = z; }

        private void accept(final SurfaceColumn sample) {
            SurfaceKey key = new SurfaceKey(
                sample.state,
                sample.biome,
                sample.color
            );
            SurfaceCount found = counts.get(key);
            if (found == null) counts.put(key, new SurfaceCount(sample.position));
            else found.count++;
            height += sample.height;
        }
    }
}
