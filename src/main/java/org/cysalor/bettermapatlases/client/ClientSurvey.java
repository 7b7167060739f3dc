package org.cysalor.bettermapatlases.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.cysalor.bettermapatlases.MapLayer;
import org.cysalor.bettermapatlases.dynamic.SurveyGeometry;
import org.cysalor.bettermapatlases.dynamic.SurveyLayer;
import org.cysalor.bettermapatlases.dynamic.SurveyNetwork;
import org.cysalor.bettermapatlases.dynamic.SurveyProjection;
import org.cysalor.bettermapatlases.dynamic.SurveySample;
import org.cysalor.bettermapatlases.dynamic.SurveyView;

/**
 * Client half of the dynamic survey: survey layers received from the server, keyed by map id,
 * the live view per dimension, what the atlas screen shows, and the code that paints the cave
 * projection over the map image.
 */
public final class ClientSurvey {
    /** Floors within this range above and below the shown height stay in the projection. */
    private static final int RANGE_Y16 = SurveyProjection.DETACHED_CONTEXT_Y16;
    /** Half the server's 200-tick lease, so a drawn map's stream never lapses. */
    private static final long RENEW_NANOS = 5_000_000_000L;
    private static final Map<Integer, SurveyNetwork.Header> HEADERS = new HashMap<>();
    private static final Map<Integer, SurveyLayer> LAYERS = new HashMap<>();
    private static final Map<Integer, Incoming> TRANSFERS = new HashMap<>();
    private static final Map<Integer, Long> REQUESTED = new HashMap<>();
    private static final Map<ResourceLocation, SurveyView> VIEWS = new HashMap<>();
    /** Floor indexes per page set, the least recently used dropped beyond eight. */
    private static final Map<List<Integer>, Projection> PROJECTIONS = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<List<Integer>, Projection> eldest) {
            return size() > 8;
        }
    };
    private static final ProjectionWorker<SurveyProjection.Index> WORKER = new ProjectionWorker<>(4);
    private static Predicate<MapItemSavedData> dynamic = map -> false;
    /** What the atlas screen shows, with its pages; null follows the live view. */
    private static SurveyView shown;
    private static int[] shownIds = new int[0];
    private static long epoch;

    private ClientSurvey() {
    }

    public static void setDynamicPredicate(Predicate<MapItemSavedData> predicate) {
        dynamic = predicate;
    }

    public static void header(SurveyNetwork.Header header) {
        HEADERS.put(header.id(), header);
        var layer = LAYERS.get(header.id());
        boolean fresh = layer == null || !layer.metadata().equals(header.metadata());
        if (fresh) {
            // A new footprint is a new timeline; whatever was under way for the old one is void.
            layer = new SurveyLayer(header.metadata());
            LAYERS.put(header.id(), layer);
            TRANSFERS.remove(header.id());
            changed(header.id());
        }
        request(header.id(), fresh ? -1 : layer.revision(), false);
    }

    public static void accept(SurveyNetwork.Part part) {
        var incoming = TRANSFERS.get(part.mapId());
        if (part.part() == 0) {
            incoming = new Incoming(part.transfer());
            TRANSFERS.put(part.mapId(), incoming);
        } else if (incoming == null || incoming.transfer != part.transfer() || incoming.next != part.part()) {
            broken(part.mapId());
            return;
        }
        incoming.next++;
        for (var fragment : part.fragments()) {
            // A continuation without its start means a part went missing.
            var samples = fragment.start() ? new ArrayList<SurveySample>() : incoming.columns.get(fragment.column());
            if (samples == null) {
                broken(part.mapId());
                return;
            }
            samples.addAll(fragment.samples());
            incoming.columns.put(fragment.column(), samples);
        }
        if (!part.last()) return;
        TRANSFERS.remove(part.mapId());

        var snapshot = new SurveyLayer.Snapshot(part.metadata(), part.baseRevision(), part.revision(),
                part.reset(), new HashMap<>(incoming.columns));
        var layer = LAYERS.get(part.mapId());
        boolean sameFootprint = layer != null && layer.metadata().equals(part.metadata());
        if (!part.reset() && !sameFootprint) {
            broken(part.mapId());
            return;
        }
        // A reset is applied to a fresh layer; the old one only says whether the floors moved.
        var target = part.reset() ? new SurveyLayer(part.metadata()) : layer;
        boolean topology = !sameFootprint || layer.changesTopology(snapshot);
        if (!target.apply(snapshot)) {
            broken(part.mapId());
            return;
        }
        LAYERS.put(part.mapId(), target);
        if (topology) changed(part.mapId());
        epoch++;
    }

    public static void view(SurveyNetwork.View view) {
        var known = VIEWS.get(view.dimension());
        // Views of one dimension are numbered, so a late arrival never replaces a newer one.
        if (known != null && known.revision() >= view.revision()) return;
        VIEWS.put(view.dimension(), new SurveyView(view.dimension(), view.cave(), view.anchorY16(),
                view.revision()));
        epoch++;
    }

    /**
     * NaN when nothing is known, positive infinity for the surface, otherwise the cave height in
     * blocks.
     */
    public static double viewY(ResourceKey<Level> dimension) {
        var view = shown(dimension.m_135782_());
        if (view == null) return Double.NaN;
        return view.cave() ? view.anchorY() : Double.POSITIVE_INFINITY;
    }

    public static Integer liveY16(ResourceKey<Level> dimension) {
        var live = VIEWS.get(dimension.m_135782_());
        return live != null && live.cave() ? live.anchorY16() : null;
    }

    /**
     * Bookmark revisions count per page, so they cannot say which page was viewed last. The page
     * whose view moved most often, that is the highest bookmark revision, gives the height; ties go
     * to the first id given.
     */
    public static int bookmarkY16(int[] mapIds, int fallbackY16) {
        SurveyLayer.Bookmark best = null;
        for (int id : mapIds) {
            var bookmark = bookmark(id);
            if (bookmark != null && (best == null || bookmark.revision() > best.revision())) best = bookmark;
        }
        return best == null ? fallbackY16 : best.anchorY16();
    }

    /** The client knows only its own level's build range; other dimensions get the widest one. */
    public static int clampBlockY(ResourceKey<Level> dimension, int blockY) {
        var level = Minecraft.m_91087_().f_91073_;
        if (level != null && level.m_46472_().equals(dimension)) {
            return Mth.m_14045_(blockY, level.m_141937_(), level.m_151558_() - 1);
        }
        return Mth.m_14045_(blockY, DimensionType.f_156653_, DimensionType.f_156652_);
    }

    /** Distinct bookmark heights of the pages, in sixteenths, ascending. */
    public static int[] historyHeights(int[] mapIds) {
        var heights = new TreeSet<Integer>();
        for (int id : mapIds) {
            var bookmark = bookmark(id);
            if (bookmark != null) heights.add(bookmark.anchorY16());
        }
        return heights.stream().mapToInt(Integer::intValue).toArray();
    }

    public static void showHistory(ResourceKey<Level> dimension, int[] mapIds, int anchorY16) {
        show(new SurveyView(dimension.m_135782_(), true, anchorY16, 0), mapIds);
    }

    public static void showSurface(ResourceKey<Level> dimension, int[] mapIds) {
        show(new SurveyView(dimension.m_135782_(), false, 0, 0), mapIds);
    }

    public static void followPlayer() {
        show(null, new int[0]);
    }

    /**
     * Changes whenever overlay would paint differently: a layer applied, the view or mode changed,
     * a projection finished, or the reader's footing moved the selection.
     */
    public static long renderEpoch(int id, MapItemSavedData saved) {
        collect();
        var plan = plan(id, saved);
        if (plan == null) return epoch;
        if (HEADERS.containsKey(id)) {
            long now = System.nanoTime();
            Long last = REQUESTED.get(id);
            if (last == null || now - last >= RENEW_NANOS) request(id, plan.layer.revision(), false);
        }
        return epoch * 31 + (plan.selection == null ? 0 : Arrays.hashCode(plan.selection.pageVisibility(id)));
    }

    /**
     * Paints the cave projection of a dynamic map at the shown height. Pixels with nothing known
     * keep the vanilla pixel.
     */
    public static void overlay(int id, MapItemSavedData saved, NativeImage image) {
        var level = Minecraft.m_91087_().f_91073_;
        var plan = plan(id, saved);
        if (plan == null || plan.selection == null || level == null || image == null) return;

        var metadata = plan.layer.metadata();
        var biomes = level.m_9598_().m_175515_(Registries.f_256952_);
        var view = new StoredRenderView(level.m_141937_(), level.m_141928_());
        boolean[] painted = new boolean[MapLayer.SIZE];
        var samples = plan.layer.overviewProjection(plan.viewY16, RANGE_Y16, RANGE_Y16, id, plan.selection);
        for (var entry : samples.entrySet()) {
            int column = entry.getKey();
            var sample = entry.getValue();
            // At scale s a pixel covers 2^s by 2^s columns; the first column painted wins it.
            int x = (int) (metadata.worldX(column) - metadata.minX()) >> metadata.scale();
            int z = (int) (metadata.worldZ(column) - metadata.minZ()) >> metadata.scale();
            int pixel = x + z * 128;
            if (painted[pixel] || sample.state() == null) continue;
            var biome = biomes.m_7745_(sample.biome());
            if (biome == null) continue;
            boolean floor = sample.kind() == SurveySample.Kind.FLOOR || sample.kind() == SurveySample.Kind.FLUID;
            int alpha = floor
                    ? plan.selection.alpha(id, column, sample.displayY16(), sample.geometryMinY16(),
                        sample.geometryMaxY16())
                    : SurveyProjection.contextAlpha(sample.displayY16(), plan.viewY16, RANGE_Y16, RANGE_Y16);
            if (alpha == 0) continue;
            var position = BlockPos.m_122022_(sample.position());
            view.set(sample.state(), position, biome);
            var color = TextureColors.color(sample.state(), view, position);
            if (color == null) continue;
            image.m_84988_(x, z, blend(image.m_84985_(x, z),
                    TextureColors.shade(color, sample.vanillaShade()), alpha));
            painted[pixel] = true;
        }
    }

    /** Forgets everything tied to the connection, the projection worker included. */
    public static void reset() {
        HEADERS.clear();
        LAYERS.clear();
        TRANSFERS.clear();
        REQUESTED.clear();
        VIEWS.clear();
        PROJECTIONS.clear();
        WORKER.reset();
        shown = null;
        shownIds = new int[0];
        epoch++;
    }

    private static void request(int id, long known, boolean full) {
        REQUESTED.put(id, System.nanoTime());
        SurveyNetwork.request(id, known, full);
    }

    /** A broken transfer is dropped, and the whole layer is asked for again. */
    private static void broken(int id) {
        TRANSFERS.remove(id);
        request(id, -1, true);
    }

    private static SurveyLayer.Bookmark bookmark(int id) {
        var header = HEADERS.get(id);
        return header == null ? null : header.bookmark();
    }

    private static void show(SurveyView view, int[] mapIds) {
        shown = view;
        shownIds = mapIds.clone();
        epoch++;
    }

    /** The atlas screen's choice for its own dimension, otherwise the live view. */
    private static SurveyView shown(ResourceLocation dimension) {
        return shown != null && shown.dimension().equals(dimension) ? shown : VIEWS.get(dimension);
    }

    /** Marks the floor indexes that include this page for rebuilding. */
    private static void changed(int id) {
        PROJECTIONS.forEach((pages, projection) -> {
            if (pages.contains(id)) projection.stale = true;
        });
        epoch++;
    }

    private static void collect() {
        for (var ticket = WORKER.poll(); ticket != null; ticket = WORKER.poll()) {
            var projection = PROJECTIONS.get(ticket.key);
            // A superseded build is ignored; a failed one leaves the last good index in place.
            if (projection == null || projection.ticket != ticket) continue;
            projection.ticket = null;
            if (ticket.failure == null) projection.index = ticket.value;
            epoch++;
        }
    }

    private static Plan plan(int id, MapItemSavedData saved) {
        var layer = LAYERS.get(id);
        if (layer == null || saved == null || !dynamic.test(saved)) return null;
        var view = shown(layer.dimension());
        if (view == null || !view.cave()) return null;
        List<Integer> pages = List.of(id);
        if (view == shown && Arrays.stream(shownIds).anyMatch(shownId -> shownId == id)) {
            pages = Arrays.stream(shownIds).filter(LAYERS::containsKey).boxed().toList();
        }
        var projection = PROJECTIONS.computeIfAbsent(pages, key -> new Projection());
        if (projection.stale) {
            projection.stale = false;
            var floors = new ArrayList<SurveyProjection.Floor>();
            for (int page : pages) floors.addAll(LAYERS.get(page).projectionFloors(page));
            projection.ticket = WORKER.submit(pages, cancelled -> new SurveyProjection.Index(floors, cancelled));
        }
        if (projection.index == null) return new Plan(layer, view.anchorY16(), null);

        SurveyProjection.Support support = null;
        var player = Minecraft.m_91087_().f_91074_;
        var live = VIEWS.get(layer.dimension());
        if (player != null && live != null && player.m_9236_().m_46472_().m_135782_().equals(layer.dimension())) {
            support = SurveyProjection.readerSupport(view.anchorY16(), live.anchorY16(),
                    new SurveyProjection.Support(Mth.m_14107_(player.m_20185_()), Mth.m_14107_(player.m_20189_()),
                            SurveyGeometry.fixed16(player.m_20186_())));
        }
        return new Plan(layer, view.anchorY16(),
                projection.index.select(view.anchorY16(), RANGE_Y16, RANGE_Y16, support));
    }

    /** Mixes two ABGR pixels, alpha 255 giving the survey colour alone. */
    private static int blend(int vanilla, int survey, int alpha) {
        int result = 0xff000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int mixed = ((survey >> shift & 255) * alpha + (vanilla >> shift & 255) * (255 - alpha)) / 255;
            result |= mixed << shift;
        }
        return result;
    }

    private record Plan(SurveyLayer layer, int viewY16, SurveyProjection.Selection selection) {
    }

    /** Columns of one transfer, gathered part by part. */
    private static final class Incoming {
        final long transfer;
        final Map<Integer, List<SurveySample>> columns = new HashMap<>();
        int next;

        Incoming(long transfer) {
            this.transfer = transfer;
        }
    }

    private static final class Projection {
        SurveyProjection.Index index;
        ProjectionWorker.Ticket<SurveyProjection.Index> ticket;
        boolean stale = true;
    }
}
