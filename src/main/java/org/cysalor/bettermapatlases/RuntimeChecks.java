/*
 * Self-test that builds throwaway maps and layers and throws IllegalStateException at the first
 * failed require. It checks that compressed NBT save and load keep both the accurate layer and the
 * vanilla colour bytes, that copies and separate maps hold separate layers, and that a changed
 * vanilla pixel clears its layer entry. It also round-trips full and delta packets through encode
 * and decode, feeds malformed NBT and packet data in, and races a writer thread against packet
 * snapshots and copies. On success it returns a summary map with the names of the passed checks
 * and the compressed size.
 */
package org.cysalor.bettermapatlases;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

// ═══════════════════════════════════════════════════════════════════════════════
// RuntimeChecks
// ═══════════════════════════════════════════════════════════════════════════════
// Runtime self-validation tests for the map system.
// These tests verify critical functionality:
// - NBT save/load roundtrip with compression
// - Retention of the vanilla map colour bytes
// - Independent map isolation
// - Packet serialization and transmission
// - Concurrent access patterns
// - Malformed data handling
// All tests throw IllegalStateException on failure.
public final class RuntimeChecks {
    private RuntimeChecks() {}

    public static Map<String, Object> run() throws IOException {
        List<String> passed = new ArrayList<>();
        ResourceLocation plains = ResourceLocation.m_135820_("minecraft:plains");
        ResourceLocation swamp = ResourceLocation.m_135820_("minecraft:swamp");

        MapItemSavedData first = MapItemSavedData.m_164780_(0, 0, (byte) 0, true, false, Level.f_46428_);
        MapLayer layer = ((MapLayerAccess) first).accurateMaps$getLayer(true);

        // Pixel (7,0) has layer index 7, so the vanilla edit and the layer sample both refer to
        // the same pixel.
        first.m_164803_(7, 0, (byte) 34);
        first.m_164803_(40, 70, (byte) 49);
        layer.set(7, Blocks.f_50041_.m_49966_(), plains, new BlockPos(-5021, 90, 3500).m_121878_());
        layer.set(9000, Blocks.f_50440_.m_49966_(), swamp, new BlockPos(6000, 74, -3000).m_121878_());

        // Cloned before saving, so the reload is compared against the bytes as they were, not a
        // shared array.
        byte[] vanillaColors = first.f_77891_.clone();
        CompoundTag saved = first.m_7176_(new CompoundTag());
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        NbtIo.m_128947_(saved, compressed);
        MapItemSavedData reopened = MapItemSavedData.m_164807_(NbtIo.m_128939_(new ByteArrayInputStream(compressed.toByteArray())));
        MapLayer loaded = ((MapLayerAccess) reopened).accurateMaps$getLayer(false);
        // Two valid pixels are expected because only indices 7 and 9000 were set.
        require(loaded != null && loaded.validPixels() == 2 && loaded.save().equals(layer.save()), "compressed save/reload");
        require(Arrays.equals(vanillaColors, reopened.f_77891_), "vanilla byte array retention");
        require(loaded.state(8) == null && swamp.equals(loaded.biome(9000)), "unvisited and saved biome");
        require("minecraft:white_wool".equals(saved.m_128469_("accurate_maps").m_128437_("state_palette", 10).m_128728_(0)
                .m_128461_("Name")), "stable disk palette");
        passed.add("compressed NBT roundtrip and exact vanilla byte retention");

        MapItemSavedData lockedCopy = first.m_164775_();
        MapLayer lockedLayer = ((MapLayerAccess) lockedCopy).accurateMaps$getLayer(false);
        require(lockedLayer != layer && lockedLayer.save().equals(layer.save()), "locked copy");

        MapItemSavedData independent = MapItemSavedData.m_164780_(500, 500, (byte) 0, true, false, Level.f_46428_);
        MapLayer second = ((MapLayerAccess) independent).accurateMaps$getLayer(true);
        second.set(7, Blocks.f_50105_.m_49966_(), swamp, 6);
        long revision = layer.revision();
        // Writing back the same state, biome and position must return false and leave the revision
        // unchanged.
        require(!layer.set(7, layer.state(7), plains, layer.position(7)) && layer.revision() == revision, "unchanged sample");
        layer.set(7, Blocks.f_50542_.m_49966_(), plains, layer.position(7));
        require(layer.revision() > revision && lockedLayer.state(7) == Blocks.f_50041_.m_49966_()
                && second.state(7) == Blocks.f_50105_.m_49966_(), "independent map pixels");
        require(((MapLayerAccess) first.m_164787_(1)).accurateMaps$getLayer(false) == null, "scaled map reset");
        passed.add("two independent maps, locked deep copy, scaled empty layer and same-colour state change");

        // Indices come out ascending because the snapshot scans pixels in order.
        MapNetwork.Update full = roundTrip(MapNetwork.Update.from(19, layer, -1));
        require(full.reset() && full.mapId() == 19 && Arrays.equals(full.indices(), new int[] {7, 9000}), "full packet");
        // Taken before the edits below, so the delta must carry both the cleared pixel 7 and the
        // new pixel 55.
        revision = layer.revision();

        // An external vanilla edit of a pixel invalidates its accurate layer entry.
        first.m_164803_(7, 0, (byte) 50);
        layer.set(55, Blocks.f_49992_.m_49966_(), plains, 999);
        require(layer.state(7) == null, "external vanilla edit invalidates layer");
        MapNetwork.Update delta = roundTrip(MapNetwork.Update.from(19, layer, revision));
        // A cleared pixel travels as state 0 and biome -1, which is how snapshot encodes a null
        // state and biome.
        require(!delta.reset() && Arrays.equals(delta.indices(), new int[] {7, 55}) && delta.states()[0] == 0
                && delta.biomes()[0] == -1 && delta.positions()[1] == 999, "delta packet");
        passed.add("full/delta packet roundtrip and stale-pixel clearing");

        CompoundTag broken = layer.save();
        // A one-element states array does not match the layer's layout, and load is expected to
        // yield an empty layer instead of failing.
        broken.m_128385_("states", new int[] {1});
        require(MapLayer.load(broken).validPixels() == 0, "malformed storage fallback");
        FriendlyByteBuf brokenPacket = new FriendlyByteBuf(Unpooled.buffer());
        boolean rejected = false;
        try {
            brokenPacket.m_130130_(0);
            brokenPacket.writeBoolean(true);
            brokenPacket.m_130103_(0L);
            // 16385 is sent as the palette size, which decode checks against MapLayer.SIZE before
            // allocating; the test expects an IllegalArgumentException.
            brokenPacket.m_130130_(16385);
            try { MapNetwork.Update.decode(brokenPacket); }
            catch (IllegalArgumentException expected) { rejected = true; }
        } finally { brokenPacket.release(); }
        require(rejected, "packet bounds");
        passed.add("malformed NBT fallback and packet allocation bounds");

        // Integration check for concurrent worker writes while the
        // server takes packet snapshots and serializes the detached layer.
        MapLayer concurrent = new MapLayer();
        // Each write changes the position to i, so revision and position should advance together
        // up to 2000.
        Thread writer = new Thread(() -> {
            for (int i = 1; i <= 2_000; i++) concurrent.set(1, Blocks.f_50041_.m_49966_(), plains, i);
        }, "accurate-maps-detached-selftest");
        writer.start();
        for (int i = 0; i < 200; i++) {
            MapNetwork.Update snapshot = MapNetwork.Update.from(20, concurrent, -1);
            // Because from locks the layer, a snapshot must see a matching revision and position,
            // or an untouched layer at revision 0.
            require(snapshot.indices().length == 0 ? snapshot.revision() == 0
                    : snapshot.indices().length == 1 && snapshot.positions()[0] == snapshot.revision(),
                    "atomic packet revision and pixel snapshot");
            // Copying and saving run during the writes only to exercise locking; the result is
            // discarded.
            concurrent.copy().save();
        }
        try { writer.join(); }
        catch (InterruptedException failure) {
            // Restores the interrupt flag before turning the interrupt into a test failure.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted detached map concurrency check", failure);
        }
        require(concurrent.revision() == 2_000 && concurrent.position(1) == 2_000, "all worker changes retained");
        passed.add("concurrent worker changes with atomic save/copy and packet revision snapshots");

        return Map.of("passed", true, "checks", passed, "compressedTestMapBytes", compressed.size());
    }

    /**
     * Encodes into a fresh buffer and decodes it back, releasing the buffer even when decode
     * throws.
     */
    private static MapNetwork.Update roundTrip(MapNetwork.Update update) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            update.encode(buffer);
            return MapNetwork.Update.decode(buffer);
        } finally { buffer.release(); }
    }

    private static void require(boolean condition, String check) {
        if (!condition) throw new IllegalStateException("Accurate Maps self-test failed: " + check);
    }
}
