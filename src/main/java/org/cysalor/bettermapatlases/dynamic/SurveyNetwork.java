/*
 * Pushes survey layers from the server to modded clients over one versioned channel and serves
 * client requests for them. A client Request passes the rate limit and the access check, then
 * becomes a Stream in the player's PlayerState. Each player tick first sends changed Views, then
 * walks the active streams. A stream that is due takes a snapshot only when the per-player
 * snapshot budget admits it. Its Transfer then cuts the snapshot into Parts bounded by record
 * count, byte size and a per-tick burst. Header, Part, View and Request pair encode with decode,
 * and encodedBytes and sampleBytes mirror the encoders byte for byte.
 */
package org.cysalor.bettermapatlases.dynamic;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.cysalor.bettermapatlases.BetterMapAtlases;
import org.cysalor.bettermapatlases.client.ClientSurvey;

/**
 * Synchronizes survey layers from the server to clients: map headers, per-dimension
 * views, and fragmented column transfers bounded per player and per tick.
 */
@Mod.EventBusSubscriber(modid = "better_map_atlases")
public final class SurveyNetwork {
    /** Both sides must speak exactly this protocol version. */
    private static final String PROTOCOL = "3";
    /**
     * A part carries at most RECORDS_PER_PART records, where an empty column fragment counts as
     * one. A player receives at most PARTS_PER_TICK parts per tick and keeps at most MAX_ACTIVE
     * streams open.
     */
    private static final int RECORDS_PER_PART = SurveyPacketSize.MAX_RECORDS, PARTS_PER_TICK = 2, MAX_ACTIVE = 64;
    private static final SurveySample.Kind[] SAMPLE_KINDS = SurveySample.Kind.values();
    /**
     * The same exact-match predicate decides whether client and server versions are accepted, so
     * only peers reporting "3" connect on this channel.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("better_map_atlases", "survey"), () -> PROTOCOL,
            SurveyNetwork::compatible, SurveyNetwork::compatible);
    /**
     * Per-player sync state. Entries are removed on dimension change, logout and server stop, and
     * the weak keys let a collected player object drop its entry too.
     */
    private static final Map<ServerPlayer, PlayerState> PLAYERS = new WeakHashMap<>();
    /**
     * Denies everything until setAtlasAccessCheck installs a predicate, so atlas-held maps count
     * as accessible only once a check is registered.
     */
    private static BiPredicate<ServerPlayer, Integer> atlasAccess = (p, id) -> false;
    /**
     * Global counter for transfer ids. Pre-incremented in tick, so ids start at 1 and are unique
     * across players for this server run.
     */
    private static long transfers;

    private SurveyNetwork() {}

    private static boolean compatible(String version) {
        return PROTOCOL.equals(version);
    }

    /**
     * Message indices 0 to 3 identify each type on the wire, so both sides must register the same
     * classes under the same numbers.
     */
    public static void register() {
        CHANNEL.registerMessage(0, Header.class, Header::encode, Header::decode, Header::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(1, Part.class, Part::encode, Part::decode, Part::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(2, View.class, View::encode, View::decode, View::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(3, Request.class, Request::encode, Request::decode, Request::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    /**
     * Every server-side send path checks this first, so players without the channel on their
     * connection never get survey packets.
     */
    public static boolean isRemotePresent(ServerPlayer player) {
        return CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void setAtlasAccessCheck(BiPredicate<ServerPlayer, Integer> check) {
        atlasAccess = Objects.requireNonNull(check);
    }

    /**
     * A known revision of -1 tells the server the client holds nothing for this map.
     */
    public static void request(int id, boolean full) {
        request(id, -1, full);
    }

    public static void request(int id, long known, boolean full) {
        CHANNEL.sendToServer(new Request(id, known, full));
    }

    private static void send(ServerPlayer player, Object packet) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * Sends a Header only when it differs from the last one recorded for this map. Map.put returns
     * the previous header, and record equality compares id, metadata and bookmark. A map with no
     * survey layer, or a player without the channel, is skipped.
     */
    public static void sync(int id, ServerPlayer player, MapItemSavedData data) {
        SurveyLayer survey = ((SurveyAccess) data).accurateMaps$getSurvey(false);
        if (survey == null || !isRemotePresent(player)) return;
        PlayerState state = PLAYERS.computeIfAbsent(player, p -> new PlayerState());
        Header header = new Header(id, survey.metadata(), survey.bookmark());
        if (!header.equals(state.headers.put(id, header))) send(player, header);
    }

    /**
     * A map is accessible when it is in the main inventory or offhand, in a visible
     * item frame within 16 blocks, or granted by the atlas access check.
     */
    private static boolean accessible(ServerPlayer player, int id) {
        // The inventory lists are checked before the entity search below, so the common case
        // avoids scanning for item frames.
        for (ItemStack stack : player.m_150109_().f_35974_)
            if (looseMap(stack, id)) return true;
        for (ItemStack stack : player.m_150109_().f_35976_)
            if (looseMap(stack, id)) return true;

        // The 16-block box is grown from the player's bounding box. Frames found in it still need
        // the visibility check before their map counts.
        AABB box = player.m_20191_().m_82400_(16);
        for (ItemFrame frame : player.m_284548_().m_45976_(ItemFrame.class, box))
            if (looseMap(frame.m_31822_(), id) && player.m_142582_(frame)) return true;
        return atlasAccess.test(player, id);
    }

    private static boolean looseMap(ItemStack stack, int id) {
        return stack.m_41720_() instanceof MapItem && Objects.equals(MapItem.m_151131_(stack), id);
    }

    /**
     * Runs on the server thread, enqueued from Request.handle, so the sender can be null. Negative
     * ids and players without the channel are ignored.
     */
    private static void requested(ServerPlayer player, Request msg) {
        if (player == null || msg.id < 0 || !isRemotePresent(player)) return;
        PlayerState state = PLAYERS.computeIfAbsent(player, p -> new PlayerState());
        long now = player.f_8924_.m_129921_();
        // Rate limit: the window restarts once 20 or more units of now have passed since it
        // opened. The counter is raised before the access check, so denied requests also use up
        // the 128 allowed per window. The 129th request in one window is dropped.
        if (now - state.requestWindow >= 20) { state.requestWindow = now; state.requests = 0; }
        if (++state.requests > 128 || !accessible(player, msg.id)) return;

        // Only maps that already have saved data and a survey layer can start a stream. A missing
        // map ends the request silently.
        MapItemSavedData data = player.f_8924_.m_129783_().m_7489_(MapItem.m_42848_(msg.id));
        if (data == null) return;
        SurveyLayer layer = ((SurveyAccess) data).accurateMaps$getSurvey(false);
        if (layer == null) return;
        // Refreshes the header before any parts flow, so the client has the metadata and bookmark
        // that match the stream.
        sync(msg.id, player, data);
        Stream stream = state.active.get(msg.id);
        long known = msg.knownRevision;
        // A rebuilt layer shares the map id but has a new timeline; a full table
        // evicts its oldest stream to make room.
        if (stream == null || stream.layer != layer) {
            // The old stream's layer differs from the current one, so its revisions are
            // meaningless. Forcing known to -1 makes the new schedule start from nothing. Its
            // retained snapshot columns are returned to the budget, and the put below reuses the
            // map's slot.
            if (stream != null) {
                known = -1;
                release(state, stream);
            }
            // Only a brand-new map id can push the table past MAX_ACTIVE. Replacing a stream for
            // the same id keeps the count unchanged.
            if (stream == null && state.active.size() >= MAX_ACTIVE) {
                Map.Entry<Integer, Stream> old = state.active.next();
                release(state, old.getValue());
                state.active.remove(old.getKey());
            }
            stream = new Stream(layer, known);
            state.active.put(msg.id, stream);
        }
        // When the schedule reports a re-request, deferredAt is cleared so the next tick rechecks
        // the snapshot budget instead of waiting for its version to change.
        if (stream.schedule.request(now, known, msg.full, layer.revision())) {
            stream.deferredAt = -1;
            state.retries++;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per player tick, in the END phase, on the server side only.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || !isRemotePresent(player)) return;
        PlayerState state = PLAYERS.computeIfAbsent(player, p -> new PlayerState());
        long now = player.f_8924_.m_129921_();
        // Views are sent per dimension only when they differ from the last one sent, so an
        // unchanged view costs nothing each tick.
        for (SurveyView view : SurveyRecorder.viewsFor(player)) {
            if (!view.equals(state.views.get(view.dimension()))) {
                send(player, new View(view.dimension(), view.cave(), view.anchorY16(),
                        view.revision()));
                state.views.put(view.dimension(), view);
            }
        }

        // One burst per player per tick limits both the part count (PARTS_PER_TICK) and the bytes
        // across every stream.
        SurveyPacketSize.Burst burst = new SurveyPacketSize.Burst(PARTS_PER_TICK);
        // n is fixed before the loop, so each tick visits at most as many queue entries as were
        // active when it began. The loop also stops as soon as the burst is used up.
        for (int i = 0, n = state.active.size(); burst.available() && i < n; i++) {
            Map.Entry<Integer, Stream> entry = state.active.next();
            int id = entry.getKey();
            Stream stream = entry.getValue();
            // An expired lease drops the stream and counts the expiry.
            if (stream.schedule.expired(now)) {
                state.active.remove(id);
                state.leaseExpirations++;
                continue;
            }
            boolean due = stream.schedule.due(stream.layer.revision(), now,
                    BetterMapAtlases.SYNC_INTERVAL.get());
            // Streams with no transfer under way and nothing due are skipped before the cost of
            // the access check.
            if (stream.transfer == null && !due) continue;
            // Losing access removes the header too, so a later sync sends it again instead of
            // treating it as already delivered.
            if (!accessible(player, id)) {
                release(state, stream);
                state.active.remove(id);
                state.headers.remove(id);
                state.revoked++;
                continue;
            }
            if (stream.transfer == null) {
                // A stream deferred at the current budget version is skipped until the budget
                // changes, which avoids repeating the same failed check every tick.
                if (stream.deferredAt == state.snapshots.version()) continue;
                int columns = stream.layer.snapshotColumnCount(stream.schedule.sent);
                if (!state.snapshots.canStart(columns)) {
                    stream.deferredAt = state.snapshots.version();
                    state.snapshotDeferrals++;
                    continue;
                }
                // The cheap declared bound avoids cloning an oversized full
                // history; the observed bound catches aggregate live-state
                // slack before this stream enters the fragmentation loop.
                SurveyLayer.Snapshot snapshot = stream.layer.snapshot(stream.schedule.sent);
                if (!state.snapshots.canStart(snapshot.columns().size())) {
                    stream.deferredAt = state.snapshots.version();
                    state.snapshotDeferrals++;
                    continue;
                }
                // Columns are retained before the transfer exists. Each release call returns
                // exactly this count, taken from the same snapshot.
                state.snapshots.retain(snapshot.columns().size());
                stream.transfer = new Transfer(++transfers, snapshot);
                // A reset snapshot is a full transfer and anything else is a delta. These only
                // feed the counters reported by describe.
                stream.schedule.started();
                if (stream.transfer.snapshot.reset()) state.fullTransfers++;
                else state.deltaTransfers++;
            }
            if (stream.transfer == null) continue;
            // Passes the burst's remaining bytes as the hard cap, so one part can use up the rest
            // of this tick's byte allowance but not go past it.
            Part part = stream.transfer.next(id, burst.remainingBytes());
            if (part == null) { state.active.defer(id); break; }  // No byte budget left this tick.
            int size = part.encodedBytes();
            burst.sent(size);
            send(player, part);
            state.parts++;
            state.records += part.fragments.stream().mapToInt(f -> f.samples.size()).sum();
            state.bytes += size;
            state.largestPart = Math.max(state.largestPart, size);
            // Only the last part completes the revision in the schedule. The snapshot columns are
            // then released and the transfer cleared, so the next due revision starts a fresh
            // snapshot.
            if (part.last) {
                stream.schedule.completed(part.revision, now);
                release(state, stream);
                stream.transfer = null;
            }
        }
    }

    /**
     * A stream with no transfer holds nothing in the budget, so releasing it is a no-op.
     */
    private static void release(PlayerState state, Stream stream) {
        if (stream.transfer != null)
            state.snapshots.release(stream.transfer.snapshot.columns().size());
    }

    /**
     * Dropping all state on a dimension change makes the player receive fresh headers, views and
     * streams in the new dimension.
     */
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) PLAYERS.remove(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PLAYERS.remove(player);
            SurveyRecorder.forget(player);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        PLAYERS.clear();
        SurveyRecorder.clear();
    }

    /**
     * Diagnostic snapshot of one player's counters and the fixed limits. A player with no state
     * reports only present=false.
     */
    public static Map<String, Object> describe(ServerPlayer player) {
        PlayerState state = PLAYERS.get(player);
        if (state == null) return Map.of("present", false);
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("present", true);
        values.put("headers", state.headers.size());
        values.put("active", state.active.size());
        values.put("parts", state.parts);
        values.put("records", state.records);
        values.put("bytes", state.bytes);
        values.put("fullTransfers", state.fullTransfers);
        values.put("deltaTransfers", state.deltaTransfers);
        values.put("leaseExpirations", state.leaseExpirations);
        values.put("revoked", state.revoked);
        values.put("retries", state.retries);
        values.put("snapshotDeferrals", state.snapshotDeferrals);
        values.put("snapshotColumns", state.snapshots.columns());
        values.put("snapshotTransfers", state.snapshots.transfers());
        values.put("maxSnapshotColumns", SurveySnapshotBudget.MAX_COLUMNS);
        values.put("partsPerPlayerTick", PARTS_PER_TICK);
        values.put("recordsPerPart", RECORDS_PER_PART);
        values.put("targetPartBytes", SurveyPacketSize.TARGET_BYTES);
        values.put("largestPartBytes", state.largestPart);
        values.put("maxBytesPerPlayerTick", SurveyPacketSize.MAX_BYTES);
        return values;
    }

    /**
     * Self-test of the part codec and fragmentation: round trips, byte and record
     * bounds, full then delta transfers, deletions, large identifiers and bulk throughput.
     */
    @SuppressWarnings("deprecation")
    public static Map<String, Object> runtimeChecks() {
        // Builds a source layer, fragments its snapshots through Transfer with a small map id,
        // round-trips every part through a buffer, reassembles the columns and compares the result
        // with the source. Any mismatch throws instead of returning.
        ResourceLocation dimension = new ResourceLocation("minecraft", "overworld");
        ResourceLocation biome = new ResourceLocation("minecraft", "plains");
        SurveyLayer source = new SurveyLayer(0, 0, 0, dimension);
        // Column 7 gets 2200 samples, enough to need several fragments, so "split column assembly"
        // tests continuation fragments whose start flag is false.
        for (int i = 0; i < 2200; i++)
            source.observe(7, new SurveySample(i * 2, i * 2 + 1, -1024, 8192, -1024,
                    null, biome, 0, (byte) 1, SurveySample.Kind.OPEN_DEPTH, false, false));
        // Columns 8 to 999 each get one sample with a block state, which exercises the state
        // encoding and lets pass 1 change column 8 alone for the delta.
        for (int key = 8; key < 1000; key++)
            source.observe(key, new SurveySample(1040, 1104, 1024, 1168, 1024,
                    Blocks.f_50105_.m_49966_(), biome, 0, (byte) 1, SurveySample.Kind.FLOOR, true, true));
        // Extreme signed values and a very long biome identifier exercise the codec bounds.
        source.observe(1000, new SurveySample(Integer.MIN_VALUE, Integer.MAX_VALUE,
                Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, null, biome,
                Long.MIN_VALUE, (byte) 3, SurveySample.Kind.OPEN_DEPTH, true, true));
        ResourceLocation longBiome = new ResourceLocation("bma", "x".repeat(32760));
        source.observe(1001, new SurveySample(-16, 16, -32, 32, -16, null, longBiome,
                Long.MAX_VALUE, (byte) 0, SurveySample.Kind.OPEN_DEPTH, false, true));
        source.observe(1002, new SurveySample(0, 16, 0, 48, 0, Blocks.f_50105_.m_49966_(),
                biome, 0, (byte) 2, SurveySample.Kind.WALL, false, true));
        source.observe(1003, new SurveySample(0, 16, 0, 32, 0, Blocks.f_49990_.m_49966_(),
                biome, 0, (byte) 0, SurveySample.Kind.FLUID, true, false));
        // The target starts from the same metadata but no columns, so pass 0 must apply as a full
        // transfer.
        SurveyLayer target = new SurveyLayer(source.metadata());
        int parts = 0, largest = 0;
        // last = -1 makes the first snapshot a full history. After each pass it holds the source
        // revision, so pass 1 builds a delta from it.
        long last = -1;
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) source.observe(8, new SurveySample(1040, 1104, 1024, 1168, 1024,
                    Blocks.f_50108_.m_49966_(), biome, 0, (byte) 2, SurveySample.Kind.FLOOR, true, true));
            Transfer transfer = new Transfer(pass + 1, source.snapshot(last));
            Map<Integer, List<SurveySample>> assembled = new TreeMap<>();
            Part part;
            do {
                // The budget-free overload caps each part at SurveyPacketSize.MAX_BYTES. Every
                // encoded part must decode back equal, leave no unread bytes and match
                // encodedBytes exactly.
                part = transfer.next(12);
                FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
                Part decoded = null;
                try {
                    part.encode(buffer);
                    largest = Math.max(largest, buffer.readableBytes());
                    decoded = Part.decode(buffer);
                    if (buffer.isReadable() || !part.equals(decoded)
                            || part.encodedBytes() != buffer.writerIndex())
                        throw new IllegalStateException("Survey packet roundtrip or byte accounting");
                    // The record bound counts an empty fragment as one, matching the weight used
                    // by Transfer.next and Part.decode.
                    if (part.fragments.stream().mapToInt(f ->
                            Math.max(1, f.samples.size())).sum() > RECORDS_PER_PART
                            || part.encodedBytes() > SurveyPacketSize.MAX_BYTES)
                        throw new IllegalStateException("Unbounded survey part");
                } finally {
                    buffer.release();
                }
                for (Fragment fragment : decoded.fragments) {
                    // A start fragment must open a new column, and any other fragment needs an
                    // earlier start. This catches duplicated or reordered column fragments.
                    if (fragment.start && assembled.put(fragment.column, new ArrayList<>()) != null)
                        throw new IllegalStateException("Duplicate column start");
                    List<SurveySample> samples = assembled.get(fragment.column);
                    if (samples == null) throw new IllegalStateException("Missing column fragment base");
                    samples.addAll(fragment.samples);
                }
                parts++;
            } while (!part.last);
            // Fields come from the final part. Every part of one transfer carries the same
            // metadata and revisions.
            SurveyLayer.Snapshot snapshot = new SurveyLayer.Snapshot(part.metadata,
                    part.baseRevision, part.revision, part.reset, assembled);
            if (!target.apply(snapshot) || !target.fullSnapshot().columns()
                    .equals(source.fullSnapshot().columns()))
                throw new IllegalStateException("Fragmented history differs after commit");
            // A delta applied to an empty layer, which lacks the base revision, must be rejected.
            if (pass == 1 && new SurveyLayer(source.metadata()).apply(snapshot))
                throw new IllegalStateException("Missing delta base accepted");
            last = source.revision();
        }
        // A delta with an empty list for column 7 encodes as one start fragment with no samples,
        // and applying it must clear that column.
        SurveyLayer.Snapshot deletion = new SurveyLayer.Snapshot(source.metadata(), last, last + 1,
                false, Map.of(7, List.of()));
        Part deletionPart = new Transfer(3, deletion).next(12);
        FriendlyByteBuf deletionBuffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            deletionPart.encode(deletionBuffer);
            Part decoded = Part.decode(deletionBuffer);
            if (!deletionPart.equals(decoded) || !decoded.last || decoded.fragments.size() != 1
                    || !decoded.fragments.get(0).start || !decoded.fragments.get(0).samples.isEmpty()
                    || !target.apply(deletion) || !target.column(7).isEmpty())
                throw new IllegalStateException("Delta deletion lost");
        } finally {
            deletionBuffer.release();
        }
        // A very long dimension identifier inflates every part header, yet the part must still fit
        // the SurveyPacketSize.MAX_BYTES limit.
        SurveyLayer huge = new SurveyLayer(new SurveyLayer.Metadata(0, 0, 0,
                new ResourceLocation("bma", "y".repeat(32760))));
        huge.observe(0, source.column(1001).get(0));
        Part largePart = new Transfer(4, huge.fullSnapshot()).next(13);
        FriendlyByteBuf largeBuffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            largePart.encode(largeBuffer);
            if (!largePart.equals(Part.decode(largeBuffer))
                    || largeBuffer.writerIndex() != largePart.encodedBytes()
                    || largePart.encodedBytes() > SurveyPacketSize.MAX_BYTES)
                throw new IllegalStateException("Large identifier lost");
            largest = Math.max(largest, largePart.encodedBytes());
        } finally {
            largeBuffer.release();
        }

        // Many small two-sample columns must stay within the target part size
        // and still fragment into few parts.
        SurveyLayer bulk = new SurveyLayer(0, 0, 0, dimension);
        for (int key = 0; key < 16384; key++) {
            bulk.observe(key, new SurveySample(0, 16, 0, 16, 0, null, biome,
                    key, (byte) 1, SurveySample.Kind.OPEN_DEPTH, false, false));
            bulk.observe(key, new SurveySample(32, 48, 32, 48, 32, null, biome,
                    key, (byte) 1, SurveySample.Kind.OPEN_DEPTH, false, false));
        }
        Transfer bulkTransfer = new Transfer(5, bulk.fullSnapshot());
        int bulkParts = 0, bulkRecords = 0;
        Part bulkPart;
        do {
            bulkPart = bulkTransfer.next(14);
            bulkParts++;
            bulkRecords += bulkPart.fragments.stream().mapToInt(f -> f.samples.size()).sum();
            if (bulkPart.encodedBytes() > SurveyPacketSize.TARGET_BYTES)
                throw new IllegalStateException("Typical payload exceeds target");
        } while (!bulkPart.last);
        if (bulkRecords != 32768 || bulkParts >= 64)
            throw new IllegalStateException("Bulk geometry loss or slow fragmentation");

        return Map.of("passed", true, "parts", parts, "largestPacketBytes", largest,
                "columns", source.observedColumns(),
                "samples", source.sampleCount(), "bulkParts", bulkParts,
                "bulkRecords", bulkRecords,
                "checks", List.of("split column assembly", "block state/biome palette codec",
                        "signed height and position extrema", "full then delta", "exact base rejection",
                        "empty-column deletion", "byte and record bounds", "legal large identifiers",
                        "bulk throughput"));
    }

    /**
     * All counters are monotonic except requestWindow and requests, which reset with the
     * rate-limit window.
     */
    private static final class PlayerState {
        final Map<Integer, Header> headers = new HashMap<>();
        final SurveyStreamSchedule.Queue<Stream> active = new SurveyStreamSchedule.Queue<>();
        final SurveySnapshotBudget snapshots = new SurveySnapshotBudget();
        final Map<ResourceLocation, SurveyView> views = new HashMap<>();
        long requestWindow, parts, records, bytes, fullTransfers, deltaTransfers;
        long leaseExpirations, revoked, retries, snapshotDeferrals;
        int requests, largestPart;
    }

    /**
     * deferredAt holds the snapshot budget version at which this stream last failed to start, or
     * -1 when no deferral is pending.
     */
    private static final class Stream {
        final SurveyLayer layer;
        final SurveyStreamSchedule schedule;
        Transfer transfer;
        long deferredAt = -1;

        /**
         * The schedule is seeded with the client's known revision and the layer's current revision
         * when the stream opens.
         */
        Stream(SurveyLayer layer, long known) {
            this.layer = layer;
            schedule = new SurveyStreamSchedule(known, layer.revision());
        }
    }

    /**
     * Walks the snapshot's columns in map order. column and offset survive between calls, so a
     * column can continue in the next part, and part numbers the parts from 0.
     */
    private static final class Transfer {
        final long id;
        final SurveyLayer.Snapshot snapshot;
        final Iterator<Map.Entry<Integer, List<SurveySample>>> columns;
        Map.Entry<Integer, List<SurveySample>> column;
        int offset, part;

        Transfer(long id, SurveyLayer.Snapshot snapshot) {
            this.id = id; this.snapshot = snapshot; columns = snapshot.columns().entrySet().iterator();
        }

        /**
         * The default budget equals the SurveyPacketSize.MAX_BYTES limit that Part.encode enforces.
         */
        Part next(int mapId) { return next(mapId, SurveyPacketSize.MAX_BYTES); }

        /**
         * Returns null when not even the header, or the first pending fragment, fits in maxBytes.
         * The caller then defers and retries next tick. An empty snapshot still yields one last
         * part with no fragments.
         */
        Part next(int mapId, int maxBytes) {
            List<Fragment> out = new ArrayList<>();
            Map<ResourceLocation, Integer> palette = new LinkedHashMap<>();
            int remaining = RECORDS_PER_PART, units = 0;
            // The 4 extra bytes reserve room for the palette-size and fragment-count fields that
            // encode writes after the header.
            int bytes = partHeaderBytes(mapId, id, part, snapshot.metadata()) + 4;
            if (bytes > maxBytes) return null;
            int target = Math.min(SurveyPacketSize.TARGET_BYTES, maxBytes);
            boolean noSpaceForNext = false;
            while (!noSpaceForNext && remaining > 0 && (column != null || columns.hasNext())) {
                if (column == null) { column = columns.next(); offset = 0; }
                // The column id, 1 byte for the start flag and 2 bytes reserved for the sample
                // count.
                int fragmentOverhead = SurveyPacketSize.varInt(column.getKey()) + 1 + 2;
                int taken = 0;
                while (taken < remaining && offset + taken < column.getValue().size()) {
                    SurveySample sample = column.getValue().get(offset + taken);
                    Integer biomeIndex = palette.get(sample.biome());
                    // A biome's identifier is paid for only on its first use in this part. Later
                    // samples reference its palette index.
                    int additionalPalette = biomeIndex == null ? SurveyPacketSize.utf(sample.biome().toString()) : 0;
                    int next = bytes + (taken == 0 ? fragmentOverhead : 0) + additionalPalette
                            + sampleBytes(sample, biomeIndex == null ? palette.size() : biomeIndex);
                    // maxBytes is a hard limit. The byte target may be exceeded only by the
                    // first record of a part, so one oversized sample, such as one with a very
                    // long biome identifier, still travels alone instead of stalling the transfer.
                    if (next > maxBytes || (next > target && units + taken > 0)) {
                        noSpaceForNext = true;
                        break;
                    }
                    // The palette grows only after the sample is accepted, so a rejected sample
                    // leaves no entry that encode would not write.
                    if (biomeIndex == null) palette.put(sample.biome(), palette.size());
                    bytes = next;
                    taken++;
                }
                // An empty column still costs one fragment, which tells the receiver to clear that
                // column, as the deletion check in runtimeChecks shows.
                if (column.getValue().isEmpty()) {
                    int next = bytes + fragmentOverhead;
                    if (next > maxBytes || (next > target && units > 0)) break;
                    bytes = next;
                } else if (taken == 0) break; // Continue this column in the next part.
                // start is true only when the fragment begins at offset 0. For example, with 2200
                // samples split as 1000 then 1200, the second fragment starts at offset 1000 with
                // start false.
                out.add(new Fragment(column.getKey(), offset == 0,
                        List.copyOf(column.getValue().subList(offset, offset + taken))));
                offset += taken;
                // Empty fragments weigh 1 so deletion-only parts still hit the record cap,
                // matching the count Part.decode enforces.
                int weight = Math.max(1, taken);
                remaining -= weight;
                units += weight;
                if (offset == column.getValue().size()) column = null;
            }
            if (out.isEmpty() && (column != null || columns.hasNext())) return null;
            // last is set once every column has been fully emitted. part++ numbers the next call's
            // part.
            return new Part(mapId, id, part++, column == null && !columns.hasNext(), snapshot.metadata(),
                    snapshot.baseRevision(), snapshot.revision(), snapshot.reset(), List.copyOf(out));
        }
    }

    public record Header(int id, SurveyLayer.Metadata metadata, SurveyLayer.Bookmark bookmark) {
        /**
         * The bookmark is optional, so a presence flag comes before its three fields. decode reads
         * them in the same order.
         */
        void encode(FriendlyByteBuf out) {
            out.m_130130_(id); writeMetadata(out, metadata);
            out.writeBoolean(bookmark != null);
            if (bookmark != null) {
                out.writeBoolean(bookmark.cave());
                out.writeInt(bookmark.anchorY16());
                out.writeLong(bookmark.revision());
            }
        }

        static Header decode(FriendlyByteBuf in) {
            // Bounding the id rejects negative values before a Header is built.
            int id = bound(in.m_130242_(), Integer.MAX_VALUE);
            SurveyLayer.Metadata metadata = readMetadata(in);
            return new Header(id, metadata, in.readBoolean() ? new SurveyLayer.Bookmark(
                    in.readBoolean(), in.readInt(), in.readLong()) : null);
        }

        static void handle(Header m, Supplier<NetworkEvent.Context> ctx) { client(ctx, () -> ClientSurvey.header(m)); }
    }

    /** A run of one column's samples; start marks the column's first fragment. */
    public record Fragment(int column, boolean start, List<SurveySample> samples) {}

    public record Part(int mapId, long transfer, int part, boolean last, SurveyLayer.Metadata metadata,
                       long baseRevision, long revision, boolean reset, List<Fragment> fragments) {
        public void encode(FriendlyByteBuf out) {
            // The size is checked before any write, so an oversized part never reaches the buffer
            // half-written.
            if (encodedBytes() > SurveyPacketSize.MAX_BYTES)
                throw new IllegalArgumentException("Oversized survey part");
            out.m_130130_(mapId); out.m_130103_(transfer); out.m_130130_(part); out.writeBoolean(last);
            writeMetadata(out, metadata); out.writeLong(baseRevision); out.writeLong(revision);
            out.writeBoolean(reset);
            // Samples carry a palette index, not the biome name. palette() gives the same
            // first-use order that encodedBytes assumes.
            Map<ResourceLocation, Integer> palette = palette(fragments);
            out.m_130130_(palette.size());
            for (ResourceLocation biome : palette.keySet()) out.m_130085_(biome);
            out.m_130130_(fragments.size());
            for (Fragment fragment : fragments) {
                out.m_130130_(fragment.column);
                out.writeBoolean(fragment.start);
                out.m_130130_(fragment.samples.size());
                for (SurveySample sample : fragment.samples) writeSample(out, sample, palette.get(sample.biome()));
            }
        }

        /**
         * Must mirror encode field by field. runtimeChecks compares it with the buffer's writer
         * index after encoding.
         */
        public int encodedBytes() {
            Map<ResourceLocation, Integer> palette = palette(fragments);
            int bytes = partHeaderBytes(mapId, transfer, part, metadata)
                    + SurveyPacketSize.varInt(palette.size()) + SurveyPacketSize.varInt(fragments.size());
            for (ResourceLocation biome : palette.keySet()) bytes += SurveyPacketSize.utf(biome.toString());
            for (Fragment fragment : fragments) {
                bytes += SurveyPacketSize.varInt(fragment.column) + 1
                        + SurveyPacketSize.varInt(fragment.samples.size());
                for (SurveySample sample : fragment.samples)
                    bytes += sampleBytes(sample, palette.get(sample.biome()));
            }
            return bytes;
        }

        /** Accepted frames are bounded before any allocation can occur. */
        public static Part decode(FriendlyByteBuf in) {
            // Rejects the whole frame by its readable size before any list is sized from wire
            // counts.
            if (in.readableBytes() > SurveyPacketSize.MAX_BYTES)
                throw new IllegalArgumentException("Oversized survey part");
            int map = bound(in.m_130242_(), Integer.MAX_VALUE);
            long transfer = in.m_130258_();
            int part = bound(in.m_130242_(), 1_000_000);
            boolean last = in.readBoolean();
            SurveyLayer.Metadata metadata = readMetadata(in);
            long base = in.readLong(), revision = in.readLong();
            boolean reset = in.readBoolean();
            // A reset part must have base -1. A delta must have 0 <= base <= revision. The
            // transfer id and revision must not be negative.
            if (transfer < 0 || revision < 0 || (reset ? base != -1 : base < 0 || base > revision))
                throw new IllegalArgumentException("Invalid survey revisions");
            // Bounding the counts by RECORDS_PER_PART keeps the initial list capacities small
            // whatever the wire claims.
            int paletteSize = bound(in.m_130242_(), RECORDS_PER_PART);
            List<ResourceLocation> palette = new ArrayList<>(paletteSize);
            for (int i = 0; i < paletteSize; i++) palette.add(in.m_130281_());
            int fragmentCount = bound(in.m_130242_(), RECORDS_PER_PART);
            int records = 0;
            List<Fragment> fragments = new ArrayList<>(fragmentCount);
            for (int f = 0; f < fragmentCount; f++) {
                int column = in.m_130242_();
                // Each column index is checked against the metadata before its samples are read.
                metadata.checkColumn(column);
                boolean start = in.readBoolean();
                int count = bound(in.m_130242_(), RECORDS_PER_PART);
                // Counting an empty fragment as 1 stops a frame from carrying unbounded empty
                // fragments.
                records += Math.max(1, count);
                if (records > RECORDS_PER_PART) throw new IllegalArgumentException("Oversized survey part");
                List<SurveySample> samples = new ArrayList<>(count);
                for (int i = 0; i < count; i++) samples.add(readSample(in, palette));
                fragments.add(new Fragment(column, start, List.copyOf(samples)));
            }
            return new Part(map, transfer, part, last, metadata, base, revision, reset, List.copyOf(fragments));
        }

        /**
         * Hands the part to the client-side survey on the main thread.
         */
        static void handle(Part m, Supplier<NetworkEvent.Context> ctx) { client(ctx, () -> ClientSurvey.accept(m)); }
    }

    public record View(ResourceLocation dimension, boolean cave, int anchorY16, long revision) {
        void encode(FriendlyByteBuf out) {
            out.m_130085_(dimension); out.writeBoolean(cave); out.writeInt(anchorY16); out.writeLong(revision);
        }

        static View decode(FriendlyByteBuf in) {
            return new View(in.m_130281_(), in.readBoolean(), in.readInt(), in.readLong());
        }

        static void handle(View m, Supplier<NetworkEvent.Context> ctx) { client(ctx, () -> ClientSurvey.view(m)); }
    }

    /**
     * knownRevision is -1 when the client has nothing, and decode rejects anything lower.
     */
    public record Request(int id, long knownRevision, boolean full) {
        public Request(int id, boolean full) { this(id, -1, full); }

        void encode(FriendlyByteBuf out) { out.m_130130_(id); out.writeLong(knownRevision); out.writeBoolean(full); }

        static Request decode(FriendlyByteBuf in) {
            int id = bound(in.m_130242_(), Integer.MAX_VALUE);
            long known = in.readLong();
            if (known < -1) throw new IllegalArgumentException("Invalid known survey revision");
            return new Request(id, known, in.readBoolean());
        }

        /**
         * Work is enqueued so requested runs on the server thread, where the world and the player
         * state may be touched.
         */
        static void handle(Request m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> requested(context.getSender(), m));
            context.setPacketHandled(true);
        }
    }

    /**
     * Enqueues onto the main thread and runs the handler only on a client distribution, so
     * server-only code never loads ClientSurvey.
     */
    private static void client(Supplier<NetworkEvent.Context> ctx, Runnable runnable) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> runnable));
        context.setPacketHandled(true);
    }

    private static void writeMetadata(FriendlyByteBuf out, SurveyLayer.Metadata metadata) {
        // The scale goes out as one byte and comes back unsigned, so only values 0 to 255
        // round-trip unchanged.
        out.writeByte(metadata.scale()); out.writeInt(metadata.centerX()); out.writeInt(metadata.centerZ());
        out.m_130085_(metadata.dimension());
    }

    private static SurveyLayer.Metadata readMetadata(FriendlyByteBuf in) {
        return new SurveyLayer.Metadata(in.readUnsignedByte(), in.readInt(), in.readInt(), in.m_130281_());
    }

    /** Biomes in first-use order, so encoder and size estimate assign the same indices. */
    private static Map<ResourceLocation, Integer> palette(List<Fragment> fragments) {
        // containsKey keeps each biome's first index, so repeated biomes add nothing.
        Map<ResourceLocation, Integer> palette = new LinkedHashMap<>();
        for (Fragment fragment : fragments)
            for (SurveySample sample : fragment.samples)
                if (!palette.containsKey(sample.biome())) palette.put(sample.biome(), palette.size());
        return palette;
    }

    /**
     * For example, 1 + 9 covers the last flag, the scale byte and the two center ints (1 + 1 + 4 +
     * 4 = 10). The 16 covers the two revision longs.
     */
    private static int partHeaderBytes(int map, long transfer, int part, SurveyLayer.Metadata metadata) {
        // last flag, scale byte and center ints, dimension, two revision longs, reset flag.
        return SurveyPacketSize.varInt(map) + SurveyPacketSize.varLong(transfer)
                + SurveyPacketSize.varInt(part) + 1 + 9
                + SurveyPacketSize.utf(metadata.dimension().toString()) + 16 + 1;
    }

    /**
     * The constant 9 is the position long plus the flags byte. A null state costs the single value
     * 0, because states are sent shifted up by one.
     */
    private static int sampleBytes(SurveySample sample, int biome) {
        return 9 + SurveyPacketSize.varInt(sample.state() == null
                ? 0 : Block.m_49956_(sample.state()) + 1)
                + SurveyPacketSize.varInt(biome)
                + SurveyPacketSize.varInt(SurveyPacketSize.zigzag(sample.observedMinY16()))
                + SurveyPacketSize.varInt(SurveyPacketSize.zigzag(sample.observedMaxY16()))
                + SurveyPacketSize.varInt(SurveyPacketSize.zigzag(sample.geometryMinY16()))
                + SurveyPacketSize.varInt(SurveyPacketSize.zigzag(sample.geometryMaxY16()))
                + SurveyPacketSize.varInt(SurveyPacketSize.zigzag(sample.floorY16()));
    }

    /** Flags byte: shade in bits 0-1, kind in bits 2-3, boundary flags in bits 4 and 5. */
    private static void writeSample(FriendlyByteBuf out, SurveySample sample, int biome) {
        out.m_130130_(SurveyPacketSize.zigzag(sample.observedMinY16()));
        out.m_130130_(SurveyPacketSize.zigzag(sample.observedMaxY16()));
        out.m_130130_(SurveyPacketSize.zigzag(sample.geometryMinY16()));
        out.m_130130_(SurveyPacketSize.zigzag(sample.geometryMaxY16()));
        out.m_130130_(SurveyPacketSize.zigzag(sample.floorY16()));
        // States are shifted up by one so 0 can mean no state. readSample undoes the shift.
        out.m_130130_(sample.state() == null ? 0 : Block.m_49956_(sample.state()) + 1);
        out.m_130130_(biome);
        out.writeLong(sample.position());
        out.writeByte(sample.vanillaShade() | sample.kind().ordinal() << 2
                | (sample.lowerBoundaryKnown() ? 16 : 0)
                | (sample.upperBoundaryKnown() ? 32 : 0));
    }

    /**
     * Every field is range-checked as it is read, so a malformed sample throws
     * IllegalArgumentException instead of building an out-of-range sample.
     */
    private static SurveySample readSample(FriendlyByteBuf in, List<ResourceLocation> palette) {
        int minY16 = SurveyPacketSize.unzigzag(in.m_130242_());
        int maxY16 = SurveyPacketSize.unzigzag(in.m_130242_());
        int geometryMinY16 = SurveyPacketSize.unzigzag(in.m_130242_());
        int geometryMaxY16 = SurveyPacketSize.unzigzag(in.m_130242_());
        int floor = SurveyPacketSize.unzigzag(in.m_130242_());
        // The state value is bounded by Block.f_49791_'s reported size, and 0 decodes to a null
        // state.
        int state = bound(in.m_130242_(), Block.f_49791_.m_13562_());
        // Every sample needs a biome, and with an empty palette the bound below would be -1, so
        // this case is rejected explicitly.
        if (palette.isEmpty()) throw new IllegalArgumentException("Missing survey biome palette");
        ResourceLocation biome = palette.get(bound(in.m_130242_(), palette.size() - 1));
        long value = in.readLong();
        // 63 allows exactly the six bits writeSample sets.
        int flags = bound(in.readUnsignedByte(), 63);
        // Reverse exactly the bounded encoder layout from writeSample.
        byte shade = (byte) (flags & 3);
        SurveySample.Kind kind = SAMPLE_KINDS[(flags >>> 2) & 3];
        return new SurveySample(minY16, maxY16, geometryMinY16, geometryMaxY16, floor,
                state == 0 ? null : Block.m_49803_(state - 1), biome, value, shade,
                kind, (flags & 16) != 0, (flags & 32) != 0);
    }

    /**
     * Both ends are inclusive: bound(v, 63) accepts 0 through 63 and rejects -1 and 64.
     */
    private static int bound(int value, int limit) {
        if (value < 0 || value > limit) throw new IllegalArgumentException("Invalid survey packet bound");
        return value;
    }
}
