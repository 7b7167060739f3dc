/*
 * Samples the world columns behind one map pixel and records the winning block state, biome and
 * position in the map's accurate layer. capture is the entry point: off the server thread it only
 * queues the pixel with DeferredMapSamples, and on it it cancels any queued request and samples at
 * once while holding the map's lock, the same lock invalidate takes. captureStep can resume across
 * calls: a PixelCapture keeps the column, height and tallies, and LoadedWorld aborts with
 * BudgetExhausted once the deadline passes. Chunks are only read if already loaded, and any
 * missing chunk ends the pixel with the layer left untouched.
 */
package org.cysalor.bettermapatlases;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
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

// ═══════════════════════════════════════════════════════════════════════════════
// MapSampler
// ═══════════════════════════════════════════════════════════════════════════════
// Samples the world columns behind a map pixel and stores the result in the
// map's accurate layer.
//   - Off the server thread, pixels are handed to DeferredMapSamples
//   - Columns are sampled top-down from already-loaded chunks only
//   - Most-common (BlockState, biome) wins the pixel, tie goes to the first one sampled
public final class MapSampler {
    /**
     * The default returns null, which counts as no fixed height; in levels where f_63856_ is set,
     * a null height skips sampling in both capture and captureStep.
     */
    private static BiFunction<Level, MapItemSavedData, Integer> heightProvider = (l, m) -> null;

    private MapSampler() {}

    public static void setHeightProvider(BiFunction<Level, MapItemSavedData, Integer> provider) {
        // Rejecting null here keeps every later heightProvider.apply call free of a null check.
        heightProvider = Objects.requireNonNull(provider);
    }

    public static void capture(Level level, MapItemSavedData map, int x, int z, byte color) {
        if (!(level instanceof ServerLevel serverLevel)
                || map.f_77892_ || level.m_6042_().f_63856_() && heightProvider.apply(level, map) == null) return;
        // Row-major index over a 128-pixel-wide map, e.g. x=5, z=2 gives 5 + 256 = 261.
        int pixel = x + z * 128;
        if (!serverLevel.m_7654_().m_18695_()) {
            DeferredMapSamples.request(serverLevel, map, pixel, color);
            return;
        }
        // Cancelling before sampling stops a stale queued request for this pixel from overwriting
        // the fresh result later.
        synchronized (map) {
            DeferredMapSamples.cancel(map, pixel);
            captureNow(serverLevel, map, x, z);
        }
    }

    public static void invalidate(MapItemSavedData map, int x, int z) {
        synchronized (map) {
            int pixel = x + z * 128; DeferredMapSamples.cancel(map, pixel);
            MapLayer layer = ((MapLayerAccess) map).accurateMaps$getLayer(false);
            // Clearing stores null state and biome with position 0, the same form captureStep uses
            // when nothing was sampled.
            if (layer != null) layer.set(pixel, null, null, 0);
        }
    }

    static void captureNow(ServerLevel level, MapItemSavedData map, int x, int z) {
        // A Long.MAX_VALUE deadline means the budget check never fires in practice, so this
        // finishes the pixel in one call.
        captureStep(level, map, new PixelCapture(x, z), Long.MAX_VALUE);
    }

    // captureStep(ServerLevel, MapItemSavedData, PixelCapture, long)
    // Samples the world columns behind a single map pixel.  Called from server thread.
    // Supports partial sampling with deadline for tick budget management.
    // Returns false if the deadline was reached, true otherwise.
    static boolean captureStep(ServerLevel level, MapItemSavedData map, PixelCapture pixel, long deadline) {
        if (!level.m_7654_().m_18695_()) throw new IllegalStateException("Map sampling must run on the server thread");
        Integer fixedHeight = heightProvider.apply(level, map);
        // Returning true reports the pixel as finished, so a caller will not retry it.
        if (map.f_77892_ || level.m_6042_().f_63856_() && fixedHeight == null) return true;

        // Each pixel covers scale×scale blocks; the map centre is divided down to pixel units,
        // shifted by the pixel's offset from 64, then scaled back, e.g. scale 2, centre 100, pixel
        // 0 gives (50 - 64) * 2 = -28.
        int scale = 1 << map.f_77890_, startX = (map.f_256718_ / scale + pixel.x - 64) * scale;
        int startZ = (map.f_256789_ / scale + pixel.z - 64) * scale;
        LoadedWorld world = new LoadedWorld(level, deadline);
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        try {
            // Columns are numbered row by row within the pixel, e.g. scale 2 gives columns 0..3 at
            // offsets (0,0), (0,1), (1,0), (1,1).
            while (pixel.column < scale * scale) {
                int x = startX + pixel.column / scale, z = startZ + pixel.column % scale;
                LevelChunk chunk = world.chunk(x, z);
                if (chunk == null || chunk.m_6430_()) return true;
                // Integer.MAX_VALUE marks a column not yet started; its starting y comes from the
                // WORLD_SURFACE heightmap, or the fixed height clamped to the level's range.
                if (pixel.y == Integer.MAX_VALUE) pixel.y = fixedHeight == null
                        ? chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z)
                        : Math.max(level.m_141937_(), Math.min(fixedHeight, level.m_151558_() - 1));

                BlockState state = Blocks.f_50752_.m_49966_();
                if (pixel.y > level.m_141937_()) {
                    // Walks down while the colour equals MapColor.f_283808_, stopping one above
                    // m_141937_; pixel.y is saved on each step so a resumed call continues at the
                    // same height.
                    do {
                        position.m_122178_(x, pixel.y, z);
                        state = world.m_8055_(position);
                        if (state.m_284242_(world, position) != MapColor.f_283808_ || pixel.y <= level.m_141937_() + 1) break;

                        pixel.y--;
                    } while (true);
                    if (!state.m_60819_().m_76178_() && !state.m_60783_(world, position, Direction.UP)) state = state.m_60819_().m_76188_();
                } else position.m_122178_(x, level.m_141937_(), z);

                if (!state.m_60795_() && state.m_284242_(world, position) != MapColor.f_283808_) {
                    // Coordinates shifted right by 2 look up the biome per 4-block cell at the
                    // sampled height.
                    ResourceLocation biome = chunk.m_203495_(x >> 2, position.m_123342_() >> 2, z >> 2).m_203543_().map(ResourceKey::m_135782_).orElse(null);
                    if (biome != null) {
                        SampleKey key = new SampleKey(state, biome);
                        SampleCount count = pixel.counts.get(key);
                        // Only the first sighting of a key stores a position, so a tally reports
                        // where that pair was first found.
                        if (count == null) pixel.counts.put(key, new SampleCount(position.m_121878_()));
                        else count.count++;
                    }
                }
                // missing is set by any chunk read in this column, including reads made by the
                // colour queries, not just the chunk fetched above.
                if (world.missing) return true;
                pixel.column++;
                pixel.y = Integer.MAX_VALUE;
            }
        } catch (BudgetExhausted expected) {
            // Tallies are only updated after a column's reads finish, so a retry from the saved
            // column never counts a column twice.
            return false;
        }

        Map.Entry<SampleKey, SampleCount> best = null;
        // Strict > over insertion order keeps the earliest key on ties, e.g. A=2 then B=2 keeps A.
        for (Map.Entry<SampleKey, SampleCount> entry : pixel.counts.entrySet()) if (best == null || entry.getValue().count > best.getValue().count) best = entry;
        // A layer is only created when there is a sample to store.
        MapLayer layer = ((MapLayerAccess) map).accurateMaps$getLayer(best != null);
        if (layer == null) return true;
        boolean changed = best == null
                ? layer.set(pixel.x + pixel.z * 128, null, null, 0)
                : layer.set(pixel.x + pixel.z * 128, best.getKey().state, best.getKey().biome, best.getValue().position);
        if (changed) map.m_77762_();
        return true;
    }

    static final class PixelCapture {
        private final int x, z;
        private int column, y = Integer.MAX_VALUE;
        private final Map<SampleKey, SampleCount> counts = new LinkedHashMap<>();
        PixelCapture(int x, int z) { this.x = x; this.z = z; }
    }

    // LoadedWorld
    // Read-only view of server level that only samples already-loaded chunks.
    private static final class LoadedWorld implements BlockGetter {
        private final ServerLevel level; private final long deadline;
        private final Map<Long, LevelChunk> chunks = new HashMap<>();
        private boolean missing;
        private LoadedWorld(ServerLevel level, long deadline) { this.level = level; this.deadline = deadline; }
        private void check() { if (System.nanoTime() >= deadline) throw BudgetExhausted.INSTANCE; }
        private LevelChunk chunk(int x, int z) {
            // Chunk x goes in the high 32 bits and chunk z in the low 32; the mask stops a
            // negative z from sign-extending over x.
            check(); long key = (long) (x >> 4) << 32 | z >> 4 & 0xffffffffL;
            // containsKey caches a null result as well, so an unloaded chunk is looked up only
            // once per LoadedWorld.
            if (!chunks.containsKey(key)) chunks.put(key, level.m_7726_().m_7131_(x >> 4, z >> 4));
            LevelChunk chunk = chunks.get(key);
            if (chunk == null || chunk.m_6430_()) { missing = true; return null; }
            return chunk;
        }
        @Override public BlockState m_8055_(BlockPos pos) {
            if (pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_()) return Blocks.f_50752_.m_49966_();
            LevelChunk chunk = chunk(pos.m_123341_(), pos.m_123343_()); return chunk == null ? Blocks.f_50752_.m_49966_() : chunk.m_8055_(pos);
        }
        @Override public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
        @Override public BlockEntity m_7702_(BlockPos pos) {
            LevelChunk chunk = chunk(pos.m_123341_(), pos.m_123343_()); return chunk == null ? null : chunk.m_62954_().get(pos);
        }
        @Override public int m_141928_() { return level.m_141928_(); }
        @Override public int m_141937_() { return level.m_141937_(); }
    }

    /**
     * One shared instance with no stack trace, thrown only to unwind captureStep when the deadline
     * is reached.
     */
    private static final class BudgetExhausted extends RuntimeException {
        private static final BudgetExhausted INSTANCE = new BudgetExhausted();
        private BudgetExhausted() { super(null, null, false, false); }
    }

    private record SampleKey(BlockState state, ResourceLocation biome) {}

    private static final class SampleCount {
        private int count = 1;
        private final long position;
        private SampleCount(long position) { this.position = position; }
    }
}
