package org.cysalor.bettermapatlases;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.cysalor.bettermapatlases.dynamic.SurveyNetwork;

// ═══════════════════════════════════════════════════════════════════════════════
// MapNetwork
// ═══════════════════════════════════════════════════════════════════════════════
// Network channel for syncing accurate map layer data from server to client.
// - Sends updates only when layer has changed and interval has passed
// - Forces full update when map data is new
public final class MapNetwork {
    /**
     * Client and server must report exactly this string; changing it cuts off peers on the old
     * value.
     */
    private static final String PROTOCOL = "1";
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("better_map_atlases", "layer"), () -> PROTOCOL, MapNetwork::compatible, MapNetwork::compatible);

    private static boolean compatible(String version) {
        return PROTOCOL.equals(version);
    }

    // Per-player record of the last layer revision sent for each map id
    private static final Map<ServerPlayer, Map<Integer, Sent>> SENT = new WeakHashMap<>();

    // register()
    // Registers the Update packet type for PLAY_TO_CLIENT direction
    public static void register() {
        CHANNEL.registerMessage(0, Update.class, Update::encode, Update::decode, Update::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Dropping a player's records makes their next sync for every map a full snapshot.
     */
    static void forget(ServerPlayer player) { SENT.remove(player); }

    static void clear() { SENT.clear(); }

    // Sync Decision Logic:
    // - Never sync if layer is null (no data)
    // - Don't sync if the player's client lacks this channel
    // - Always sync if: player not tracked, or layer changed (new layer instance)
    // - Otherwise, only sync if revision changed AND the sync interval (in ticks) has passed
    // - Creates Update packet with delta or full data and sends to client
    public static void sync(int mapId, ServerPlayer player, MapItemSavedData map) {
        // Survey data syncs first, even when there is no layer or the channel is absent.
        SurveyNetwork.sync(mapId, player, map);

        MapLayer layer = ((MapLayerAccess) map).accurateMaps$getLayer(false);
        if (layer == null || !CHANNEL.isRemotePresent(player.f_8906_.f_9742_)) return;

        // Track which map layers have been sent to each player
        // Map<Integer, Sent> for mapId -> sent record
        Map<Integer, Sent> playerMaps = SENT.computeIfAbsent(player, ignored -> new HashMap<>());
        Sent sent = playerMaps.get(mapId);
        long now = player.m_284548_().m_46467_();
        // A full snapshot is needed when nothing was sent or the layer instance was replaced,
        // because the old record's revision belongs to the other instance.
        boolean full = sent == null || sent.layer != layer;
        // Skip when the revision is unchanged, or when fewer than SYNC_INTERVAL ticks have passed.
        // If game time went backwards (now < sent.tick), the interval test is bypassed so the
        // update still goes out. Example: interval 20, last sent at tick 100: tick 110 skips, tick
        // 120 sends, tick 50 sends.
        if (!full && (sent.revision == layer.revision()
                || now >= sent.tick && now - sent.tick < BetterMapAtlases.SYNC_INTERVAL.get())) return;

        // Send delta (incremental update) if we have previous revision
        // Send full update only if no previous sent or layer instance changed
        // Track what was sent with current layer, revision, and tick
        Update packet = Update.from(mapId, layer, full ? -1 : sent.revision);
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        // Record packet.revision, the value taken under the layer lock, so changes made after the
        // snapshot fall into the next delta.
        playerMaps.put(mapId, new Sent(layer, packet.revision, now));
    }


    private record Sent(MapLayer layer, long revision, long tick) {}

    public record Update(int mapId, boolean reset, long revision, int[] indices, int[] states, long[] positions,
                         List<ResourceLocation> palette, int[] biomes) {
        /**
         * from(int, MapLayer, long):
         * Creates an Update packet from MapLayer data.
         * If after < 0:  Full snapshot (all non-null pixels)
         * Otherwise:  Only pixels changed after revision {@code after}
         */
        public static Update from(int id, MapLayer layer, long after) { synchronized (layer) { return snapshot(id, layer, after); } }

        /**
         * Caller must hold the layer's monitor: the counting pass and the filling pass must see
         * the same pixels, or the arrays are sized wrong.
         */
        private static Update snapshot(int id, MapLayer layer, long after) {
            int count = 0;
            // A delta also picks up pixels cleared since 'after'.
            for (int i = 0; i < MapLayer.SIZE; i++) if (after < 0 ? layer.state(i) != null : layer.changedAt(i) > after) count++;
            int[] indices = new int[count], states = new int[count], biomes = new int[count];
            long[] positions = new long[count];
            Map<ResourceLocation, Integer> palette = new LinkedHashMap<>();
            int n = 0;
            for (int i = 0; i < MapLayer.SIZE; i++) {
                if (after < 0 ? layer.state(i) == null : layer.changedAt(i) <= after) continue;
                indices[n] = i;
                // A cleared pixel is sent with state 0.
                states[n] = layer.state(i) == null ? 0 : Block.m_49956_(layer.state(i));
                positions[n] = layer.position(i);
                ResourceLocation biome = layer.biome(i);
                // Palette indices follow first-seen order, and the LinkedHashMap keeps keySet in
                // that order. Example: plains, swamp, plains gives palette [plains, swamp] and
                // indices 0, 1, 0. A null biome becomes -1.
                biomes[n] = biome == null ? -1 : palette.computeIfAbsent(biome, ignored -> palette.size());
                n++;
            }
            return new Update(id, after < 0, layer.revision(), indices, states, positions, List.copyOf(palette.keySet()), biomes);
        }

        // Encodes Update packet to buffer:
        // - Map ID (varint)
        // - Update type (full/delta boolean)
        // - Revision number (varlong)
        // - Biome palette size (varint)
        // - Palette entries (biome resource locations)
        // - Pixel count (varint)
        // - For each pixel:  pixel index, block state ID, block position, biome palette index + 1
        public void encode(FriendlyByteBuf out) {
            out.m_130130_(mapId);
            out.writeBoolean(reset);
            out.m_130103_(revision);
            out.m_130130_(palette.size());
            palette.forEach(out::m_130085_);
            out.m_130130_(indices.length);
            for (int n = 0; n < indices.length; n++) {
                // Written as a short; 16383 fits, and decode reads it back unsigned.
                out.writeShort(indices[n]);
                out.m_130130_(states[n]);
                out.writeLong(positions[n]);
                // Shifted by one so "no biome" (-1) goes out as 0; decode subtracts it again.
                out.m_130130_(biomes[n] + 1);
            }
        }

        // decode(FriendlyByteBuf)
        // Deserializes Update from buffer with bounds validation.
        // Validates pixel indices (0-16383), state IDs, palette size.
        // Throws IllegalArgumentException if data is invalid.
        public static Update decode(FriendlyByteBuf in) {
            int id = in.m_130242_(), paletteSize;
            boolean reset = in.readBoolean();
            long revision = in.m_130258_();
            // Palette length is bounded before allocating, so a corrupt length cannot force a huge
            // list.
            List<ResourceLocation> palette = new ArrayList<>(paletteSize = bound(in.m_130242_(), MapLayer.SIZE));
            for (int n = 0; n < paletteSize; n++) palette.add(in.m_130281_());
            int count = bound(in.m_130242_(), MapLayer.SIZE);
            int[] indices = new int[count], states = new int[count], biomes = new int[count];
            long[] positions = new long[count];
            for (int n = 0; n < count; n++) {
                indices[n] = bound(in.readUnsignedShort(), 16383);
                states[n] = bound(in.m_130242_(), Block.f_49791_.m_13562_() - 1);
                positions[n] = in.readLong();
                // Bounding to paletteSize then subtracting one gives -1 to paletteSize - 1, where
                // -1 means no biome.
                biomes[n] = bound(in.m_130242_(), paletteSize) - 1;
            }
            return new Update(id, reset, revision, indices, states, positions, palette, biomes);
        }

        /**
         * Both ends are inclusive.
         */
        private static int bound(int value, int max) {
            if (value < 0 || value > max) throw new IllegalArgumentException("Invalid accurate map packet");
            return value;
        }

        // handle(Update, Supplier<NetworkEvent.Context>)
        // Network callback for client-side packet receipt.
        // Queues work on client thread to apply the update to the layer.
        // Marks packet as handled.
        public static void handle(Update update, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The work runs on the main thread, and only on the client dist, so ClientMaps is
            // never touched on a dedicated server.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> org.cysalor.bettermapatlases.client.ClientMaps.accept(update)));
            context.setPacketHandled(true);
        }
    }

}
