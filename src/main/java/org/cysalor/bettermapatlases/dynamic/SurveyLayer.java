/*
 * Keeps a per-map record of vertical survey samples for each column of a map footprint, with a
 * revision counter that lets callers move full or incremental snapshots between layers. observe
 * inserts one sample into a column by trimming the samples it overlaps and normalizing through
 * canonical. replaceColumn is the path used by observe, apply and load to change columns, and it
 * keeps sampleCount, contentVersion, topologyRevision and the cached projection and snapshot data
 * in step. snapshot and apply work as a pair: a diff holds the columns whose changedAt is above a
 * base revision, and it is accepted only by a layer whose revision equals that base. save and load
 * convert the layer to and from a tag tree of palettes and packed int arrays, and loadPreserving
 * keeps undecodable data verbatim in a layer that refuses writes.
 */
package org.cysalor.bettermapatlases.dynamic;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Canonical per-map survey layer.
 *
 * <p>Mutable state is guarded by the instance lock.</p>
 */
public final class SurveyLayer {
    public static final String TAG = "accurate_maps_survey";
    public static final int FORMAT_VERSION = 1;
    /**
     * Number of ints each sample takes in the saved packed array: slots 0 to 4 hold the observed
     * range, geometry range and floor height, then come the state index, biome index, shade, kind
     * ordinal and boundary flags.
     */
    private static final int SAMPLE_STRIDE = 10;

    /**
     * Default dirty callback for callers that pass none; because it does nothing, dirty.run() can
     * be called unconditionally.
     */
    private static final Runnable NO_DIRTY = () -> {};

    /** Remembered map view. */
    public record Bookmark(boolean cave, int anchorY16, long revision) {
        public Bookmark {
            // Revisions start at 1 because bookmarkRevision reports 0 when there is no bookmark,
            // so the first rememberView increments 0 to 1.
            if (revision <= 0) throw new IllegalArgumentException("Bookmark revision must be positive");
        }
    }

    /** Survey key space. Column keys index the map footprint row by row from its minimum corner. */
    public record Metadata(int scale, int centerX, int centerZ, ResourceLocation dimension) {
        public Metadata {
            // Width is 128 shifted left by scale, so scales 0 to 4 give widths 128, 256, 512, 1024
            // and 2048, and columnCount stays within int.
            if (scale < 0 || scale > 4) throw new IllegalArgumentException("Map scale must be 0..4");
            Objects.requireNonNull(dimension, "dimension");
        }

        public int width() {
            return 128 << scale;
        }

        public long minX() {
            // Computed in long so that a center near the int limits cannot overflow. For scale 0
            // and centerX 64 the footprint starts at X 0.
            return (long) centerX - width() / 2;
        }

        public long minZ() {
            return (long) centerZ - width() / 2;
        }

        public int columnCount() {
            return width() * width();
        }

        /**
         * Returns -1 outside the footprint; inside, the key is localX + localZ * width. Example:
         * scale 0 and center (64, 64) give minimum (0, 0), and world (3, 2) maps to 3 + 2 * 128 =
         * 259.
         */
        public int columnKey(int worldX, int worldZ) {
            long localX = worldX - minX();
            long localZ = worldZ - minZ();
            return localX < 0 || localZ < 0 || localX >= width() || localZ >= width()
                    ? -1 : (int) (localX + localZ * width());
        }

        public int worldX(int column) {
            checkColumn(column);
            // Inverse of columnKey: 259 % 128 = 3 added to minX gives back world X 3. toIntExact
            // throws if the sum leaves the int range.
            return Math.toIntExact(minX() + column % width());
        }

        public int worldZ(int column) {
            checkColumn(column);
            // 259 / 128 = 2 added to minZ gives back world Z 2.
            return Math.toIntExact(minZ() + column / width());
        }

        public void checkColumn(int column) {
            if (column < 0 || column >= columnCount()) {
                throw new IllegalArgumentException("Column outside map footprint");
            }
        }
    }

    /**
     * Immutable revision transfer. A reset snapshot carries {@code baseRevision} -1 and omits
     * empty columns.
     */
    public record Snapshot(Metadata metadata, long baseRevision, long revision, boolean reset,
                           Map<Integer, List<SurveySample>> columns) {
        public Snapshot {
            Objects.requireNonNull(metadata, "metadata");
            // A reset must have base -1, and a diff needs 0 <= base <= revision; for example base
            // 5 with revision 4 is rejected.
            if (revision < 0 || (reset ? baseRevision != -1 : baseRevision < 0 || baseRevision > revision)) {
                throw new IllegalArgumentException("Invalid snapshot revision interval");
            }
            Objects.requireNonNull(columns, "columns");
            // A StoredColumns built for the same metadata and reset mode is kept as it is. Any
            // other map has each key checked against the footprint and each list canonicalized,
            // and the result is wrapped read-only in key order.
            if (!(columns instanceof StoredColumns stored)
                    || !stored.metadata.equals(metadata)
                    || stored.reset != reset) {
                var immutable = new TreeMap<Integer, List<SurveySample>>();
                columns.forEach((column, values) -> {
                    metadata.checkColumn(Objects.requireNonNull(column, "column"));
                    var canonical = canonical(values);
                    // In a reset an empty list says nothing, so it is dropped. In a diff an empty
                    // list means the column was cleared, and it is kept so that apply removes that
                    // column.
                    if (!reset || !canonical.isEmpty()) immutable.put(column, canonical);
                });
                columns = Collections.unmodifiableMap(immutable);
            }
        }
    }

    /** Read-only column view that lets a snapshot skip re-canonicalizing layer-owned data. */
    private static final class StoredColumns extends AbstractMap<Integer, List<SurveySample>> {
        private final Map<Integer, List<SurveySample>> values;
        private final Metadata metadata;
        private final boolean reset;

        /**
         * The given map is wrapped rather than copied, so it must not change afterward. snapshot
         * passes a fresh TreeMap that nothing else holds.
         */
        private StoredColumns(Metadata metadata, boolean reset,
                              Map<Integer, List<SurveySample>> detached) {
            this.metadata = metadata;
            this.reset = reset;
            values = Collections.unmodifiableMap(detached);
        }

        @Override
        public Set<Entry<Integer, List<SurveySample>>> entrySet() {
            return values.entrySet();
        }

        @Override
        public List<SurveySample> get(Object key) {
            return values.get(key);
        }

        @Override
        public int size() {
            return values.size();
        }
    }

    private final Metadata metadata;
    private final Runnable dirty;
    /** Sorted, disjoint, maximal vertical intervals. Empty columns are absent. */
    private final TreeMap<Integer, List<SurveySample>> columns = new TreeMap<>();
    /**
     * Revision at which each column last changed, used to pick the columns for a diff. An entry
     * can remain for a column that is now empty, so a diff still carries the removal.
     */
    private final TreeMap<Integer, Long> changedAt = new TreeMap<>();
    /**
     * Raised by each successful observe and set to the incoming revision by apply. Bookmarks count
     * their own revisions.
     */
    private long revision;
    /**
     * Counts every column replacement that actually changed a list, including those made by apply
     * and load, which revision does not count.
     */
    private long contentVersion;
    /**
     * Counts only the replacements that altered the set of graph floors, as judged by
     * sameTopology.
     */
    private long topologyRevision;
    /**
     * Total samples across all columns, kept in step by replaceColumn.
     */
    private int sampleCount;
    private Bookmark bookmark;
    /** Lazily built by the overview projection; dropped on topology changes. */
    private SurveyProjection.Index projectionIndex;
    /**
     * Full snapshot reused while revision is unchanged. replaceColumn and apply clear it.
     */
    private Snapshot cachedFullSnapshot;
    /** Floor list cached for a single page. */
    private int cachedFloorPage = Integer.MIN_VALUE;
    private List<SurveyProjection.Floor> cachedFloors;
    /** Non-null when a save cannot be decoded; it is kept verbatim and the layer is read-only. */
    private CompoundTag preserved;
    /**
     * Exception class name and message from the failed load.
     */
    private String preservedReason;

    public SurveyLayer(int scale, int centerX, int centerZ,
            ResourceLocation dimension) {
        this(new Metadata(scale, centerX, centerZ, dimension), NO_DIRTY);
    }

    public SurveyLayer(int scale, int centerX, int centerZ,
            ResourceLocation dimension, Runnable dirty) {
        this(new Metadata(scale, centerX, centerZ, dimension), dirty);
    }

    public SurveyLayer(Metadata metadata) {
        this(metadata, NO_DIRTY);
    }

    /**
     * The other constructors delegate here. A new layer is empty, at revision 0 and without a
     * bookmark.
     */
    public SurveyLayer(Metadata metadata, Runnable dirty) {
        this.metadata = Objects.requireNonNull(metadata, "metadata");
        this.dirty = Objects.requireNonNull(dirty, "dirty");
    }

    public Metadata metadata() {
        return metadata;
    }

    public int scale() {
        return metadata.scale();
    }

    public int centerX() {
        return metadata.centerX();
    }

    public int centerZ() {
        return metadata.centerZ();
    }

    public ResourceLocation dimension() {
        return metadata.dimension();
    }

    public int width() {
        return metadata.width();
    }

    public int columnKey(int worldX, int worldZ) {
        return metadata.columnKey(worldX, worldZ);
    }

    public synchronized long revision() {
        return revision;
    }

    public synchronized Bookmark bookmark() {
        return bookmark;
    }

    public synchronized long bookmarkRevision() {
        return bookmark == null ? 0 : bookmark.revision();
    }

    public synchronized boolean writable() {
        return preserved == null;
    }

    public synchronized String preservedReason() {
        return preservedReason;
    }

    public synchronized int observedColumns() {
        return columns.size();
    }

    public synchronized int sampleCount() {
        return sampleCount;
    }

    public synchronized long contentVersion() {
        return contentVersion;
    }

    public synchronized long topologyRevision() {
        return topologyRevision;
    }

    /**
     * Returns 0 for a column with no recorded change.
     */
    public synchronized long changedAt(int column) {
        metadata.checkColumn(column);
        return changedAt.getOrDefault(column, 0L);
    }

    public synchronized boolean rememberView(boolean cave, int anchorY16) {
        // Returns false without marking dirty on a preserved layer or when the view matches the
        // current bookmark, so repeated calls with the same view are cheap.
        if (preserved != null || bookmark != null && bookmark.cave() == cave
                && bookmark.anchorY16() == anchorY16) {
            return false;
        }
        // incrementExact throws instead of wrapping around.
        bookmark = new Bookmark(cave, anchorY16, Math.incrementExact(bookmarkRevision()));
        dirty.run();
        return true;
    }

    /** Inserts an observation while replacing only the parts of existing samples it overlaps. */
    public synchronized boolean observe(int column, SurveySample observation) {
        metadata.checkColumn(column);
        Objects.requireNonNull(observation, "observation");
        if (preserved != null) return false;

        // Builds the new column from scratch: samples that do not overlap are kept, overlapped
        // ones are trimmed, then the observation is added and canonical sorts and merges the list.
        var old = columns.getOrDefault(column, List.of());
        var next = new ArrayList<SurveySample>(old.size() + 2);
        for (var previous : old) {
            // Keep the parts of an overlapped sample that lie below and above the observation.
            if (previous.observedMaxY16() > observation.observedMinY16()
                    && previous.observedMinY16() < observation.observedMaxY16()) {
                // Example: an old 0..64 sample under a new 16..32 observation leaves 0..16 and
                // 32..64. An old 16..32 sample lying wholly inside the observation is dropped
                // because neither branch runs.
                if (previous.observedMinY16() < observation.observedMinY16()) {
                    next.add(previous.withObservedRange(
                            previous.observedMinY16(), observation.observedMinY16()));
                }
                if (previous.observedMaxY16() > observation.observedMaxY16()) {
                    next.add(previous.withObservedRange(
                            observation.observedMaxY16(), previous.observedMaxY16()));
                }
            } else {
                next.add(previous);
            }
        }
        next.add(observation);
        var normalized = canonical(next);
        // An observation that leaves the column as it was changes nothing, so revision, changedAt
        // and the dirty callback stay untouched.
        if (normalized.equals(old)) return false;

        // The revision is computed first so that an overflow throws before any state changes.
        long nextRevision = Math.incrementExact(revision);
        replaceColumn(column, normalized);
        changedAt.put(column, nextRevision);
        revision = nextRevision;
        dirty.run();
        return true;
    }

    public boolean observeWorld(int worldX, int worldZ, SurveySample observation) {
        int key = columnKey(worldX, worldZ);
        // Positions outside the footprint return false, whereas observe throws for a bad key.
        return key >= 0 && observe(key, observation);
    }

    public synchronized SurveySample lookup(int column, int viewY16) {
        metadata.checkColumn(column);
        var samples = columns.get(column);
        // Returns null when the column is empty or no sample covers viewY16.
        return samples == null ? null : findAtHeight(samples, viewY16);
    }

    public synchronized Map<Integer, SurveySample> projection(int viewY16) {
        var projection = new LinkedHashMap<Integer, SurveySample>();
        // Columns are visited in key order, so the result keeps key order. Columns with nothing at
        // viewY16 are left out.
        for (var entry : columns.entrySet()) {
            var sample = findAtHeight(entry.getValue(), viewY16);
            if (sample != null) projection.put(entry.getKey(), sample);
        }
        return Collections.unmodifiableMap(projection);
    }

    /** Overview projection on page 0 using the lazily built floor index. */
    public synchronized Map<Integer, SurveySample> overviewProjection(
            int viewY16, int aboveY16, int belowY16) {
        if (projectionIndex == null) {
            // The index is built from the page 0 floors and reused until replaceColumn drops it on
            // a topology change.
            projectionIndex = new SurveyProjection.Index(projectionFloors(0));
        }
        return overviewProjection(viewY16, aboveY16, belowY16, 0,
                projectionIndex.select(viewY16, aboveY16, belowY16));
    }

    /**
     * Graph floors (floor and fluid samples that {@link #graphFloor} counts) of every column,
     * tagged with {@code page}; cached for the last page and dropped with the topology.
     */
    public synchronized List<SurveyProjection.Floor> projectionFloors(int page) {
        // The cache is keyed only by page. A request for another page rebuilds it and replaces it,
        // and replaceColumn clears it when topology changes.
        if (cachedFloors != null && cachedFloorPage == page) return cachedFloors;
        var result = new ArrayList<SurveyProjection.Floor>();
        columns.forEach((column, samples) -> {
            for (var sample : samples) {
                if (!graphFloor(sample)) continue;
                result.add(new SurveyProjection.Floor(page, column,
                        metadata.worldX(column), metadata.worldZ(column),
                        sample.displayY16(), sample.geometryMinY16(), sample.geometryMaxY16(),
                        sample.kind() == SurveySample.Kind.FLUID,
                        sample.upperBoundaryKnown()));
            }
        });
        cachedFloorPage = page;
        cachedFloors = List.copyOf(result);
        return cachedFloors;
    }

    /**
     * Applies a selected floor set. A wall at the view height takes precedence; otherwise the
     * best-ranked selected floor is used, falling back to the exact non-floor sample.
     */
    public synchronized Map<Integer, SurveySample> overviewProjection(
            int viewY16, int aboveY16, int belowY16, int page,
            SurveyProjection.Selection selection) {
        var result = new LinkedHashMap<Integer, SurveySample>();
        // For each column, a wall at viewY16 wins outright. Otherwise the lowest-ranked floor or
        // fluid sample that the selection allows is used. Failing that, a non-floor sample at
        // viewY16 is used, and if there is none the column is omitted.
        columns.forEach((column, samples) -> {
            var atView = findAtHeight(samples, viewY16);
            if (atView != null && atView.kind() == SurveySample.Kind.WALL) {
                result.put(column, atView);
                return;
            }
            SurveySample best = null;
            long bestRank = Long.MAX_VALUE;
            for (var sample : samples) {
                if ((sample.kind() != SurveySample.Kind.FLOOR
                        && sample.kind() != SurveySample.Kind.FLUID)
                        || !selection.allows(page, column, sample.displayY16(),
                        sample.geometryMinY16(), sample.geometryMaxY16())) continue;
                long rank = SurveyProjection.rank(sample.displayY16(), sample.geometryMinY16(),
                        sample.geometryMaxY16(), viewY16, aboveY16, belowY16,
                        sample.observedMinY16(), sample.observedMaxY16());
                // The strict comparison keeps the first sample on a tie, and samples are sorted by
                // observedMinY16, so the lower sample wins.
                if (rank < bestRank) {
                    best = sample;
                    bestRank = rank;
                }
            }
            if (best != null) result.put(column, best);
            else if (atView != null && atView.kind() != SurveySample.Kind.FLOOR
                    && atView.kind() != SurveySample.Kind.FLUID) result.put(column, atView);
        });
        return Collections.unmodifiableMap(result);
    }

    /**
     * Binary search over samples sorted by observedMinY16 with disjoint half-open ranges. With
     * samples 0..16 and 16..32, height 16 finds the second sample and height 32 finds none.
     */
    private static SurveySample findAtHeight(List<SurveySample> samples, int viewY16) {
        int low = 0, high = samples.size() - 1;
        while (low <= high) {
            // The unsigned shift halves the sum correctly even if low + high overflowed int.
            int middle = (low + high) >>> 1;
            var sample = samples.get(middle);
            if (viewY16 < sample.observedMinY16()) high = middle - 1;
            else if (viewY16 < sample.observedMaxY16()) return sample;
            else low = middle + 1;
        }
        return null;
    }

    public SurveySample lookupWorld(int worldX, int worldZ, int viewY16) {
        int key = columnKey(worldX, worldZ);
        return key < 0 ? null : lookup(key, viewY16);
    }

    /** Immutable canonical samples of one column. */
    public synchronized List<SurveySample> column(int key) {
        metadata.checkColumn(key);
        // Returns the stored list itself. It cannot be changed because stored lists come from
        // canonical's List.copyOf or from snapshot data built the same way.
        return columns.getOrDefault(key, List.of());
    }

    public synchronized Snapshot fullSnapshot() {
        return snapshot(-1);
    }

    /** Number of columns {@link #snapshot(long)} would carry for the same base revision. */
    public synchronized int snapshotColumnCount(long baseRevision) {
        // Uses the same reset test as snapshot, so a negative or future base counts every stored
        // column. Otherwise it counts the changedAt entries above the base, including cleared
        // columns that a diff sends as empty lists.
        if (baseRevision < 0 || baseRevision > revision) return columns.size();
        int result = 0;
        for (long changed : changedAt.values()) {
            if (changed > baseRevision) result++;
        }
        return result;
    }

    public synchronized Snapshot snapshot(long baseRevision) {
        // A base newer than this layer cannot be diffed against, so it is treated like having no
        // base and a full reset snapshot is produced.
        boolean reset = baseRevision < 0 || baseRevision > revision;
        if (reset && cachedFullSnapshot != null
                && cachedFullSnapshot.revision() == revision) return cachedFullSnapshot;
        var transferred = new TreeMap<Integer, List<SurveySample>>();
        if (reset) {
            transferred.putAll(columns);
        } else {
            changedAt.forEach((column, changed) -> {
                // A column that changed and then became empty is sent as an empty list so that the
                // receiver removes it.
                if (changed > baseRevision) transferred.put(column, columns.getOrDefault(column, List.of()));
            });
        }
        // transferred is a fresh map, so later edits to columns do not reach this snapshot. The
        // sample lists themselves are shared because they are immutable.
        var snapshot = new Snapshot(metadata, reset ? -1 : baseRevision,
                revision, reset, new StoredColumns(metadata, reset, transferred));
        if (reset) cachedFullSnapshot = snapshot;
        return snapshot;
    }

    /**
     * Whether applying {@code update} would remove or change any floor/fluid graph sample.
     */
    public synchronized boolean changesTopology(Snapshot update) {
        // Returns false for any update that apply would refuse on metadata or base revision, so it
        // can be called before apply. Unlike apply, it does not throw on a metadata mismatch.
        if (!metadata.equals(update.metadata())
                || !update.reset() && update.baseRevision() != revision) return false;
        if (update.reset()) {
            // A reset removes every column it does not list, so such a column counts as a change
            // if it held any graph floor.
            for (var existing : columns.entrySet()) {
                if (!update.columns().containsKey(existing.getKey())
                        && !sameTopology(existing.getValue(), List.of())) return true;
            }
        }
        for (var change : update.columns().entrySet()) {
            if (!sameTopology(columns.getOrDefault(change.getKey(), List.of()), change.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies a reset snapshot or a diff whose base matches the current revision; anything else
     * is rejected.
     */
    public synchronized boolean apply(Snapshot update) {
        Objects.requireNonNull(update, "update");
        // A metadata mismatch is an error. A preserved layer or a stale base is an ordinary
        // refusal that returns false.
        if (!metadata.equals(update.metadata())) throw new IllegalArgumentException("Survey metadata mismatch");
        if (preserved != null || !update.reset() && update.baseRevision() != revision) return false;
        if (update.reset()) {
            // The key set is copied because replaceColumn removes entries from columns during the
            // loop.
            for (int column : new ArrayList<>(columns.keySet())) {
                if (!update.columns().containsKey(column)) replaceColumn(column, List.of());
            }
            // After a reset, the only recorded changes are those the snapshot carries, all at the
            // snapshot's revision.
            changedAt.clear();
        }
        update.columns().forEach((column, samples) -> {
            replaceColumn(column, samples);
            changedAt.put(column, update.revision());
        });
        // The layer takes on the sender's revision, so its next diff base matches the sender's.
        revision = update.revision();
        cachedFullSnapshot = null;
        return true;
    }

    /**
     * Keeps sampleCount, contentVersion, topologyRevision and the caches consistent with columns.
     * An equal list is a no-op, and an empty list removes the column so that empty columns stay
     * absent.
     */
    private void replaceColumn(int column, List<SurveySample> next) {
        var previous = columns.getOrDefault(column, List.of());
        if (previous.equals(next)) return;
        // Only a change in graph floors drops the projection index and floor cache. Other sample
        // edits keep both.
        if (!sameTopology(previous, next)) {
            topologyRevision++;
            projectionIndex = null;
            cachedFloors = null;
        }
        sampleCount += next.size() - previous.size();
        if (next.isEmpty()) columns.remove(column);
        else columns.put(column, next);
        contentVersion++;
        cachedFullSnapshot = null;
    }

    /**
     * Compares the two lists as sets of graph floors in both directions. Order and duplicates do
     * not matter, and so do fields outside what containsTopology checks.
     */
    private static boolean sameTopology(List<SurveySample> left, List<SurveySample> right) {
        for (var sample : left) {
            if (graphFloor(sample) && !containsTopology(right, sample)) return false;
        }
        for (var sample : right) {
            if (graphFloor(sample) && !containsTopology(left, sample)) return false;
        }
        return true;
    }

    private static boolean graphFloor(SurveySample sample) {
        // Fluid always counts as a graph floor. A floor counts only when its upper boundary is
        // unknown or the geometry top is at least MIN_PASSAGE_Y16 above the display height.
        // Example: display 160 and geometry max 168 give 8, which is below 10, so it does not
        // count. The long cast keeps the subtraction from overflowing.
        return sample.kind() == SurveySample.Kind.FLUID
                || sample.kind() == SurveySample.Kind.FLOOR
                && (!sample.upperBoundaryKnown()
                || sample.geometryMaxY16() - (long) sample.displayY16() >= SurveyProjection.MIN_PASSAGE_Y16);
    }

    /**
     * Matches on kind, display height, geometry range and the upper boundary flag, the same values
     * a projection floor carries. Observed ranges are ignored, so when observe trims a floor's
     * observed span, topology does not change.
     */
    private static boolean containsTopology(List<SurveySample> values, SurveySample sample) {
        for (var value : values) {
            if (graphFloor(value) && value.kind() == sample.kind()
                    && value.displayY16() == sample.displayY16()
                    && value.geometryMinY16() == sample.geometryMinY16()
                    && value.geometryMaxY16() == sample.geometryMaxY16()
                    && value.upperBoundaryKnown() == sample.upperBoundaryKnown()) return true;
        }
        return false;
    }

    public synchronized SurveyLayer copy() {
        return copy(NO_DIRTY);
    }

    public synchronized SurveyLayer copy(Runnable newDirty) {
        // The new layer gets its own maps but shares the immutable column lists and the bookmark
        // record. Caches start empty and are rebuilt when first needed.
        var result = new SurveyLayer(metadata, newDirty);
        result.columns.putAll(columns);
        result.changedAt.putAll(changedAt);
        result.revision = revision;
        result.sampleCount = sampleCount;
        result.contentVersion = contentVersion;
        result.topologyRevision = topologyRevision;
        result.bookmark = bookmark;
        result.preserved = preserved == null ? null : preserved.m_6426_();
        result.preservedReason = preservedReason;
        return result;
    }

    /** New empty layer for the target metadata. */
    public SurveyLayer emptyScaled(Metadata target, Runnable newDirty) {
        // Nothing from this layer is carried over; target and the callback alone define the
        // result.
        return new SurveyLayer(target, newDirty);
    }

    public synchronized CompoundTag save() {
        // A preserved layer writes back the tag it was loaded from, so an unreadable save is kept
        // as it was.
        if (preserved != null) return preserved.m_6426_();
        var root = new CompoundTag();
        root.m_128405_("version", FORMAT_VERSION);
        root.m_128405_("scale", scale());
        root.m_128405_("center_x", centerX());
        root.m_128405_("center_z", centerZ());
        root.m_128359_("dimension", dimension().toString());
        root.m_128356_("revision", revision);
        if (bookmark != null) {
            var view = new CompoundTag();
            view.m_128379_("cave", bookmark.cave());
            view.m_128405_("anchor_y16", bookmark.anchorY16());
            view.m_128356_("revision", bookmark.revision());
            root.m_128365_("bookmark", view);
        }

        // Palettes assign indices in order of first use, and each sample stores an index into
        // them. A null state is written as -1.
        var states = new LinkedHashMap<BlockState, Integer>();
        var biomes = new LinkedHashMap<ResourceLocation, Integer>();
        var columnList = new ListTag();
        columns.forEach((column, samples) -> {
            var compound = new CompoundTag();
            compound.m_128405_("key", column);
            // A column without a changedAt entry is written at the current revision, which load
            // accepts because it does not exceed revision.
            compound.m_128356_("changed", changedAt.getOrDefault(column, revision));
            // multiplyExact throws rather than allocating an array of the wrong size.
            var packed = new int[Math.multiplyExact(samples.size(), SAMPLE_STRIDE)];
            var positions = new long[samples.size()];
            for (int i = 0; i < samples.size(); i++) {
                var sample = samples.get(i);
                int base = i * SAMPLE_STRIDE;
                packed[base] = sample.observedMinY16();
                packed[base + 1] = sample.observedMaxY16();
                packed[base + 2] = sample.geometryMinY16();
                packed[base + 3] = sample.geometryMaxY16();
                packed[base + 4] = sample.floorY16();
                packed[base + 5] = sample.state() == null ? -1
                        : states.computeIfAbsent(sample.state(), ignored -> states.size());
                packed[base + 6] = biomes.computeIfAbsent(sample.biome(), ignored -> biomes.size());
                packed[base + 7] = sample.vanillaShade();
                packed[base + 8] = sample.kind().ordinal();
                // Bit 0 holds lowerBoundaryKnown and bit 1 holds upperBoundaryKnown, giving 0..3,
                // the range that load checks.
                packed[base + 9] = (sample.lowerBoundaryKnown() ? 1 : 0)
                        | (sample.upperBoundaryKnown() ? 2 : 0);
                // Positions are longs, so they go into a parallel array with one entry per sample.
                positions[i] = sample.position();
            }
            compound.m_128385_("samples", packed);
            compound.m_128388_("positions", positions);
            columnList.add(compound);
        });

        // Palettes are written in insertion order, so list position equals the index stored in the
        // samples.
        var stateList = new ListTag();
        states.keySet().forEach(state -> stateList.add(
                NbtUtils.m_129202_(state)));
        var biomeList = new ListTag();
        biomes.keySet().forEach(biome -> biomeList.add(StringTag.m_129297_(biome.toString())));
        root.m_128365_("state_palette", stateList);
        root.m_128365_("biome_palette", biomeList);
        root.m_128365_("columns", columnList);
        return root;
    }

    // NBT tag type ids: 1 byte, 3 int, 4 long, 8 string, 9 list, 10 compound, 11 int array, 12 long array.
    public static SurveyLayer load(CompoundTag data) {
        // Every field is type-checked before it is read, and any bad value throws
        // IllegalArgumentException, which loadPreserving turns into a preserved layer.
        require(data, "version", 3);
        if (data.m_128451_("version") != FORMAT_VERSION) {
            throw new IllegalArgumentException("Unsupported survey format");
        }
        require(data, "scale", 3);
        require(data, "center_x", 3);
        require(data, "center_z", 3);
        require(data, "dimension", 8);
        require(data, "revision", 4);
        var metadata = new Metadata(data.m_128451_("scale"), data.m_128451_("center_x"),
                data.m_128451_("center_z"), resource(data.m_128461_("dimension"), "dimension"));
        var result = new SurveyLayer(metadata);
        result.revision = data.m_128454_("revision");
        if (result.revision < 0) throw new IllegalArgumentException("Negative survey revision");
        if (data.m_128441_("bookmark")) {
            require(data, "bookmark", 10);
            CompoundTag view = data.m_128469_("bookmark");
            require(view, "cave", 1);
            require(view, "anchor_y16", 3);
            require(view, "revision", 4);
            byte cave = view.m_128445_("cave");
            // The cave flag must be stored as the byte 0 or 1.
            if (cave < 0 || cave > 1) throw new IllegalArgumentException("Invalid bookmark cave flag");
            result.bookmark = new Bookmark(cave == 1, view.m_128451_("anchor_y16"),
                    view.m_128454_("revision"));
        }

        var stateList = list(data, "state_palette", 10);
        var biomeList = list(data, "biome_palette", 8);
        var columnList = list(data, "columns", 10);
        // Rejects a list longer than the footprint before decoding anything; at scale 0 the limit
        // is 16384 columns.
        if (columnList.size() > metadata.columnCount()) {
            throw new IllegalArgumentException("Too many survey columns");
        }
        // Palettes are decoded first so that each sample's indices can be range-checked against
        // their sizes.
        var states = new ArrayList<BlockState>(stateList.size());
        for (int i = 0; i < stateList.size(); i++) {
            states.add(readState(stateList.m_128728_(i)));
        }
        var biomes = new ArrayList<ResourceLocation>(biomeList.size());
        for (int i = 0; i < biomeList.size(); i++) {
            biomes.add(resource(biomeList.m_128778_(i), "biome"));
        }

        for (int i = 0; i < columnList.size(); i++) {
            var compound = columnList.m_128728_(i);
            require(compound, "key", 3);
            require(compound, "changed", 4);
            require(compound, "samples", 11);
            require(compound, "positions", 12);
            int column = compound.m_128451_("key");
            metadata.checkColumn(column);
            if (result.columns.containsKey(column)) {
                throw new IllegalArgumentException("Duplicate survey column");
            }
            long changed = compound.m_128454_("changed");
            // A column cannot claim a change newer than the layer's own revision, which keeps
            // snapshot's changedAt comparisons meaningful.
            if (changed < 0 || changed > result.revision) {
                throw new IllegalArgumentException("Invalid column revision");
            }
            var packed = compound.m_128465_("samples");
            var positions = compound.m_128467_("positions");
            // An empty column is rejected because save never writes one. The lengths must give
            // whole samples that match the positions, for example 20 ints with 2 positions.
            if (packed.length == 0 || packed.length % SAMPLE_STRIDE != 0
                    || packed.length / SAMPLE_STRIDE != positions.length) {
                throw new IllegalArgumentException("Invalid survey sample array lengths");
            }
            var samples = new ArrayList<SurveySample>(positions.length);
            for (int j = 0; j < positions.length; j++) {
                int base = j * SAMPLE_STRIDE;
                int stateId = packed[base + 5];
                int biomeId = packed[base + 6];
                int shade = packed[base + 7];
                int kind = packed[base + 8];
                int flags = packed[base + 9];
                // A state index of -1 means no state. Shade must be 0..3, and flags 0..3 match the
                // two bits that save writes.
                if (stateId < -1 || stateId >= states.size()
                        || biomeId < 0 || biomeId >= biomes.size()
                        || shade < 0 || shade > 3
                        || kind < 0 || kind >= SurveySample.Kind.values().length
                        || flags < 0 || flags > 3) {
                    throw new IllegalArgumentException("Invalid survey sample palette or flags");
                }
                samples.add(new SurveySample(packed[base], packed[base + 1], packed[base + 2],
                        packed[base + 3], packed[base + 4],
                        stateId < 0 ? null : states.get(stateId), biomes.get(biomeId), positions[j],
                        (byte) shade, SurveySample.Kind.values()[kind],
                        (flags & 1) != 0, (flags & 2) != 0));
            }
            // canonical sorts, merges and rejects overlaps. replaceColumn keeps the counters in
            // step, so contentVersion ends equal to the number of loaded columns.
            result.replaceColumn(column, canonical(samples));
            result.changedAt.put(column, changed);
        }
        return result;
    }

    /** Loads valid data normally; keeps undecodable or mismatching data opaque and read-only. */
    public static SurveyLayer loadPreserving(CompoundTag data, Metadata expected, Runnable dirty) {
        try {
            var loaded = load(data);
            if (!loaded.metadata.equals(expected)) {
                throw new IllegalArgumentException("Saved survey metadata does not match map");
            }
            // copy attaches the caller's dirty callback, since load builds the layer with the
            // no-op one.
            return loaded.copy(dirty);
        } catch (RuntimeException exception) {
            var result = new SurveyLayer(expected, dirty);
            result.preserved = data.m_6426_();
            result.preservedReason = exception.getClass().getSimpleName() + ": "
                    + exception.getMessage();
            return result;
        }
    }

    /** Content digest; revision history and field map order do not affect it. */
    public synchronized String contentHash() {
        // A preserved layer has no decoded content to hash, so null is returned.
        if (preserved != null) return null;
        try {
            // The bytes pass through a null stream, so only the digest keeps anything. Each string
            // is length-prefixed, so adjacent strings cannot run together.
            var digest = MessageDigest.getInstance("SHA-256");
            try (var output = new DataOutputStream(
                    new DigestOutputStream(OutputStream.nullOutputStream(), digest))) {
                hashString(output, "accurate_maps_survey_content_v1");
                output.writeInt(scale());
                output.writeInt(centerX());
                output.writeInt(centerZ());
                hashString(output, dimension().toString());
                // Columns are hashed in key order and samples in stored order, so equal content
                // always gives the same digest input.
                output.writeInt(columns.size());
                for (var entry : columns.entrySet()) {
                    output.writeInt(entry.getKey());
                    output.writeInt(entry.getValue().size());
                    for (var sample : entry.getValue()) {
                        output.writeInt(sample.observedMinY16());
                        output.writeInt(sample.observedMaxY16());
                        output.writeInt(sample.geometryMinY16());
                        output.writeInt(sample.geometryMaxY16());
                        output.writeInt(sample.floorY16());
                        output.writeBoolean(sample.lowerBoundaryKnown());
                        output.writeBoolean(sample.upperBoundaryKnown());
                        output.writeByte(sample.vanillaShade());
                        hashString(output, sample.kind().name());
                        output.writeLong(sample.position());
                        hashString(output, sample.biome().toString());
                        output.writeBoolean(sample.state() != null);
                        if (sample.state() != null) {
                            var state = NbtUtils.m_129202_(sample.state());
                            hashString(output, state.m_128461_("Name"));
                            var properties = state.m_128469_("Properties");
                            output.writeInt(properties.m_128440_());
                            // Property names are hashed in sorted order so that the tag's own key
                            // order cannot change the digest.
                            for (String name : new TreeSet<>(properties.m_128431_())) {
                                hashString(output, name);
                                hashString(output, properties.m_128461_(name));
                            }
                        }
                    }
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so either failure is unexpected and is
            // rethrown unchecked.
            throw new IllegalStateException("Cannot calculate survey content digest", exception);
        }
    }

    /**
     * Example: "ab" is written as the int 2 followed by its two UTF-8 bytes.
     */
    private static void hashString(DataOutputStream output, String value) throws IOException {
        var bytes = value.getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    public synchronized Map<String, Object> describe() {
        // contentHash is null for a preserved layer, and preservedReason appears only when one was
        // recorded.
        var result = new LinkedHashMap<String, Object>();
        result.put("format", FORMAT_VERSION);
        result.put("scale", scale());
        result.put("centerX", centerX());
        result.put("centerZ", centerZ());
        result.put("dimension", dimension().toString());
        result.put("revision", revision);
        result.put("bookmarkRevision", bookmarkRevision());
        if (bookmark != null) {
            result.put("bookmarkCave", bookmark.cave());
            result.put("bookmarkAnchorY16", bookmark.anchorY16());
        }
        result.put("columns", columns.size());
        result.put("samples", sampleCount());
        result.put("writable", writable());
        result.put("contentHash", contentHash());
        if (preservedReason != null) result.put("preservedReason", preservedReason);
        return Collections.unmodifiableMap(result);
    }

    /**
     * Fast path: a sorted list with no overlaps and nothing to merge is copied as it is. Otherwise
     * the list is sorted by observedMinY16 and touching neighbours with the same geometry and
     * appearance are joined, for example 0..16 and 16..32 into 0..32. Overlaps throw on both
     * paths.
     */
    private static List<SurveySample> canonical(List<SurveySample> source) {
        Objects.requireNonNull(source, "samples");
        boolean ordered = true;
        boolean merge = false;
        SurveySample last = null;
        for (var sample : source) {
            Objects.requireNonNull(sample, "sample");
            if (last != null) {
                if (sample.observedMinY16() < last.observedMinY16()) {
                    ordered = false;
                    // Overlaps in unsorted input cannot be judged pair by pair, so the scan stops
                    // and the slow path sorts first.
                    break;
                }
                if (last.observedMaxY16() > sample.observedMinY16()) {
                    throw new IllegalArgumentException("Overlapping stored observations");
                }
                merge |= last.observedMaxY16() == sample.observedMinY16()
                        && last.sameGeometryAndAppearance(sample);
            }
            last = sample;
        }
        if (ordered && !merge) return List.copyOf(source);

        var sorted = new ArrayList<SurveySample>(source.size());
        // Nulls are checked again because the first scan may have stopped before reaching them.
        for (var sample : source) sorted.add(Objects.requireNonNull(sample, "sample"));
        sorted.sort(Comparator.comparingInt(SurveySample::observedMinY16));
        var result = new ArrayList<SurveySample>(sorted.size());
        for (var next : sorted) {
            if (!result.isEmpty()) {
                int lastIndex = result.size() - 1;
                var previous = result.get(lastIndex);
                if (previous.observedMaxY16() > next.observedMinY16()) {
                    throw new IllegalArgumentException("Overlapping stored observations");
                }
                if (previous.observedMaxY16() == next.observedMinY16()
                        && previous.sameGeometryAndAppearance(next)) {
                    result.set(lastIndex, previous.withObservedRange(
                            previous.observedMinY16(), next.observedMaxY16()));
                    continue;
                }
            }
            result.add(next);
        }
        return List.copyOf(result);
    }

    /**
     * type is a tag type id from the list above load.
     */
    private static void require(CompoundTag tag, String key, int type) {
        if (!tag.m_128425_(key, type)) {
            throw new IllegalArgumentException("Missing or malformed survey field: " + key);
        }
    }

    private static ListTag list(CompoundTag tag, String key, int elementType) {
        require(tag, key, 9);
        ListTag value = (ListTag) tag.m_128423_(key);
        // An empty list is accepted without checking its element type.
        if (!value.isEmpty() && value.m_7264_() != elementType) {
            throw new IllegalArgumentException("Invalid list type: " + key);
        }
        return value;
    }

    private static ResourceLocation resource(String value, String field) {
        var parsed = ResourceLocation.m_135820_(value);
        // A failed parse becomes an IllegalArgumentException, so load fails the same way for every
        // bad field.
        if (parsed == null) throw new IllegalArgumentException("Invalid " + field + " resource key");
        return parsed;
    }

    /**
     * Checks that the block is registered and that each named property exists and has a parsable
     * value before decoding, so a bad entry fails the load with a message naming the block or
     * property.
     */
    private static BlockState readState(CompoundTag tag) {
        require(tag, "Name", 8);
        var id = resource(tag.m_128461_("Name"), "block");
        Block block = BuiltInRegistries.f_256975_.m_6612_(id)
                .orElseThrow(() -> new IllegalArgumentException("Unavailable survey block: " + id));
        if (tag.m_128441_("Properties")) {
            require(tag, "Properties", 10);
            var properties = tag.m_128469_("Properties");
            for (var key : properties.m_128431_()) {
                require(properties, key, 8);
                Property<?> property = block.m_49965_().m_61081_(key);
                if (property == null || property.m_6215_(properties.m_128461_(key)).isEmpty()) {
                    throw new IllegalArgumentException(
                            "Unavailable property " + id + "." + key);
                }
            }
        }
        return NbtUtils.m_247651_(
                BuiltInRegistries.f_256975_.m_255303_(), tag);
    }
}
