/*
 * Tests the server side that streams a map page's survey layer to a player, reading its counters
 * only through SurveyNetwork.describe. Each test builds a CaveWorld and gives the player maps or
 * atlases in reach, or places them out of reach. It then calls SurveyNetwork.request and ticks the
 * world, asserting on how the counters grow. Pages come either from an atlas the player carries or
 * from page(), which fills a dynamic layer by hand and stores it in the level. The tests check
 * per-tick budgets, who may receive a stream, and when a stream ends.
 */
package org.cysalor.bettermapatlases.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraftforge.network.LocalConnection;

import org.cysalor.bettermapatlases.client.ClientSurvey;
import org.junit.jupiter.api.Test;

import pepjebs.mapatlases.MapAtlasesMod;
import pepjebs.mapatlases.item.MapAtlasItem;

class SurveyNetworkTest {
    /**
     * Biome id written into every sample that page() makes.
     */
    private static final ResourceLocation PLAINS = new ResourceLocation("plains");

    /**
     * Reads one counter from the player's description; a key that is missing counts as 0, and the
     * Number cast accepts either an Integer or a Long value.
     */
    private static long stat(ServerPlayer player, String key) {
        return ((Number) SurveyNetwork.describe(player).getOrDefault(key, 0)).longValue();
    }

    /** A dynamic page registered in the world, its first {@code columns} columns holding {@code floors} floors each. */
    private static int page(CaveWorld world, int columns, int floors) {
        // A fresh map at the origin in Level.f_46428_, marked dynamic before its survey layer is
        // fetched, so the layer exists for observe.
        var map = MapItemSavedData.m_164780_(0, 0, (byte) 0, true, false, Level.f_46428_);
        SurveyAtlas.markDynamic(map);
        var layer = ((SurveyAccess) map).accurateMaps$getSurvey(false);
        // Every column gets the same stack of floors, 64 blocks apart; for floor 1 the sample
        // values are 64, 96, 64, 112 and 64, so a page holds columns × floors samples.
        for (int column = 0; column < columns; column++)
            for (int floor = 0; floor < floors; floor++)
                layer.observe(column, new SurveySample(floor * 64, floor * 64 + 32, floor * 64, floor * 64 + 48,
                        floor * 64, Blocks.f_50069_.m_49966_(), PLAINS, column, (byte) 1,
                        SurveySample.Kind.FLOOR, true, true));
        // The id comes from the level, and the data is stored under MapItem.m_42848_(id), the key
        // that the lease test later reads back with m_7489_.
        int id = world.level.m_7354_();
        world.level.m_142325_(MapItem.m_42848_(id), map);
        return id;
    }

    /**
     * A single map item that points at page id through its "map" int tag.
     */
    private static ItemStack map(int id) {
        var stack = new ItemStack(Items.f_42573_);
        stack.m_41784_().m_128405_("map", id);
        return stack;
    }

    /**
     * An atlas item whose map list holds only page id.
     */
    private static ItemStack atlas(CaveWorld world, int id) {
        var atlas = new ItemStack(MapAtlasesMod.MAP_ATLAS.get());
        MapAtlasItem.getMaps(atlas, world.level).add(id, world.level);
        return atlas;
    }

    @Test
    void selfCheckPassesAndAnUnknownPlayerIsDescribedAsAbsent() {
        assertEquals(true, SurveyNetwork.runtimeChecks().get("passed"));
        try (var world = new CaveWorld()) {
            // The description for a player without stream state is exactly this one entry, so stat
            // gives 0 for every counter of such a player.
            assertEquals(Map.of("present", false), SurveyNetwork.describe(world.player(true, 0.5, 0.5)));
        }
    }

    @Test
    void headersViewsAndPartsStreamWithinTheTickBudgetsWhileThePageIsSurveyed() {
        try (var world = new CaveWorld()) {
            var atlas = new ItemStack(MapAtlasesMod.MAP_ATLAS.get());
            var player = world.player(true, 0.5, 0.5, atlas);
            var maps = MapAtlasItem.getMaps(atlas, world.level);
            // The survey page is taken from the atlas, which must hold a map within 100 ticks.
            world.tickUntil(() -> maps.getCount() > 0, 100);
            var layer = ((SurveyAccess) maps.getAll().get(0).data).accurateMaps$getSurvey(false);
            // Runs until the 41 × 41 = 1681 columns are observed, with a cap of 2000 ticks;
            // counters are read before and after a single tick, so each assertion bounds the
            // growth in one tick.
            for (int tick = 0; tick < 2000 && layer.observedColumns() < 41 * 41; tick++) {
                long parts = stat(player, "parts"), bytes = stat(player, "bytes"), records = stat(player, "records");
                world.tick(1);
                assertTrue(stat(player, "parts") - parts <= 2);
                // 131072 bytes is 128 KiB in one tick.
                assertTrue(stat(player, "bytes") - bytes <= 131072);
                // 2 × 1024 = 2048 records in one tick.
                assertTrue(stat(player, "records") - records <= 2 * 1024);
            }
            // The streams catch up with the finished survey.
            world.tickUntilStreamed(player, layer);
            // One header for the page, the full layer once, then deltas as the survey grew.
            assertEquals(1L, stat(player, "headers"));
            assertEquals(1L, stat(player, "active"));
            assertEquals(1L, stat(player, "fullTransfers"));
            assertTrue(stat(player, "deltaTransfers") > 0);
            // At least as many records as the layer holds samples, because the full transfer and
            // the deltas together must cover every sample.
            assertTrue(stat(player, "records") >= layer.sampleCount());
            // 16384 bytes is 16 KiB, the limit on any single part.
            assertTrue(stat(player, "largestPartBytes") <= 16384);
            // The client's live height is expected to be 11 × 16 = 176.
            assertEquals(11 * 16, ClientSurvey.liveY16(Level.f_46428_));
        }
    }

    @Test
    void requestsAreServedOnlyForMapsInReach() {
        try (var world = new CaveWorld()) {
            var player = world.player(true, 0.5, 0.5);
            int[] ids = new int[8];
            // Eight pages of 4 columns × 1 floor, so each page holds 4 samples.
            for (int i = 0; i < ids.length; i++) ids[i] = page(world, 4, 1);
            // Out of reach: a frame inside the roof, within 16 blocks but out of sight; an atlas on
            // a lectern the player never opened; a map nowhere.
            var hidden = new ItemFrame(world.level, new BlockPos(0, 17, 0));
            hidden.m_31805_(map(ids[0]));
            world.level.m_7967_(hidden);
            var unopened = new LecternBlockEntity(new BlockPos(5, 11, -5), Blocks.f_50069_.m_49966_());
            unopened.m_59536_(atlas(world, ids[1]));
            world.level.m_7726_().m_7131_(0, -1).m_62954_().put(new BlockPos(5, 11, -5), unopened);
            // Only ids 0 to 2 are requested here; three ticks later none of them has a stream.
            for (int i = 0; i < 3; i++) SurveyNetwork.request(ids[i], -1, true);
            world.tick(3);
            assertEquals(0L, stat(player, "active"));

            // In reach: the inventory, the offhand, a carried atlas, a frame in sight, and an atlas
            // on a lectern the player has opened.
            player.m_150109_().m_6836_(1, map(ids[3]));
            // Index 0 of the offhand list.
            player.m_150109_().f_35976_.set(0, map(ids[4]));
            // This atlas holds ids[5], so the page is reached through a carried atlas, not a map.
            player.m_150109_().m_6836_(2, atlas(world, ids[5]));
            var seen = new ItemFrame(world.level, new BlockPos(6, 12, 3));
            seen.m_31805_(map(ids[6]));
            world.level.m_7967_(seen);
            var lecternPos = new BlockPos(3, 11, 3);
            var lectern = new LecternBlockEntity(lecternPos, Blocks.f_50069_.m_49966_());
            lectern.m_59536_(atlas(world, ids[7]));
            world.level.m_7726_().m_7131_(0, 0).m_62954_().put(lecternPos, lectern);
            // Opening the lectern's GUI is what makes this lectern count as opened, unlike the one
            // at (5, 11, -5).
            MapAtlasItem.syncAndOpenGui(player, lectern.m_59566_(), lecternPos, false);
            // All eight ids are requested, including the three out-of-reach ones again.
            for (int id : ids) SurveyNetwork.request(id, -1, true);
            world.tick(5);
            // Five, one each for ids[3] to ids[7]: each gets a stream, a header and one full
            // transfer, while ids 0 to 2 still get nothing.
            assertEquals(List.of(5L, 5L, 5L), List.of(stat(player, "active"), stat(player, "headers"),
                    stat(player, "fullTransfers")));
        }
    }

    @Test
    void streamsEndWhenAccessIsLostOrTheLeaseRunsOut() {
        try (var world = new CaveWorld()) {
            var player = world.player(true, 0.5, 0.5);
            // Two pages of 4 samples each, one kept in slot 0 and one lost from slot 1.
            int kept = page(world, 4, 1), lost = page(world, 4, 1);
            player.m_150109_().m_6836_(0, map(kept));
            player.m_150109_().m_6836_(1, map(lost));
            SurveyNetwork.request(kept, -1, false);
            SurveyNetwork.request(lost, -1, false);
            world.tick(2);
            assertEquals(2L, stat(player, "active"));

            // Access is checked again before the next send: the stream and its header go.
            player.m_150109_().m_6836_(1, ItemStack.f_41583_);
            var layer = ((SurveyAccess) world.level.m_7489_(MapItem.m_42848_(lost))).accurateMaps$getSurvey(false);
            // Copying column 0's first sample into column 9 changes the lost page, so there is a
            // next send for the access check to run before.
            layer.observe(9, layer.column(0).get(0));
            world.tick(5);
            // Only the lost page is revoked; the kept page keeps its stream and its header.
            assertEquals(List.of(1L, 1L, 1L), List.of(stat(player, "revoked"), stat(player, "active"),
                    stat(player, "headers")));

            // With no request for 200 ticks, the client no longer looks at the page.
            world.tick(190);
            assertEquals(1L, stat(player, "active"));
            // After 207 ticks in total the lease has run out, so the kept stream ends as an
            // expiration, not a revocation.
            world.tick(10);
            assertEquals(List.of(1L, 0L), List.of(stat(player, "leaseExpirations"), stat(player, "active")));
        }
    }

    @Test
    void largeLayersGoOutInBoundedPartsAtMostTwoPerTick() {
        try (var world = new CaveWorld()) {
            var player = world.player(true, 0.5, 0.5);
            for (int slot = 0; slot < 3; slot++) {
                // 4096 columns × 3 floors gives 12288 samples per page.
                int id = page(world, 4096, 3);
                player.m_150109_().m_6836_(slot, map(id));
                SurveyNetwork.request(id, -1, true);
            }
            LocalConnection.flush();
            int ticks = 0;
            // 3 pages × 12288 = 36864 records expected in total.
            long total = 3 * 4096 * 3;
            // The postfix ticks++ counts each check, so the loop stops after about 1000 ticks even
            // if the records fall short.
            while (stat(player, "records") < total && ticks++ < 1000) {
                long parts = stat(player, "parts"), records = stat(player, "records");
                world.tick(1);
                assertTrue(stat(player, "parts") - parts <= 2);
                assertTrue(stat(player, "records") - records <= 2 * 1024);
            }
            // Each part within the 16 KiB target; two a tick while two streams have data left.
            assertEquals(total, stat(player, "records"));
            assertTrue(stat(player, "largestPartBytes") <= 16384);
            // At 2048 records a tick the transfer needs at least 36864 / 2048 = 18 ticks; with,
            // for example, 40 parts, the ticks may be at most 40 / 2 + 2 = 22, so nearly every
            // tick must carry two parts.
            assertTrue(stat(player, "parts") > 30 && ticks <= stat(player, "parts") / 2 + 2);
        }
    }
}
