/*
 * Runs the dynamic survey pages of an atlas through a CaveWorld: built-in self-checks, page
 * creation and payment, the recorder's per-tick budget and page cap, reloading a page whose survey
 * was removed, and splitting pages saved in the first page-kind format. Each world-based test
 * opens its CaveWorld in try-with-resources, so players are logged out and the server stopped even
 * on failure. Progress is driven by tickUntil loops with bounded tick counts, and the assertions
 * follow once the waited-for state appears or the bound runs out.
 */
package org.cysalor.bettermapatlases.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.cysalor.bettermapatlases.BetterMapAtlases;
import org.cysalor.bettermapatlases.client.ClientSurvey;
import org.junit.jupiter.api.Test;

import pepjebs.mapatlases.MapAtlasesMod;
import pepjebs.mapatlases.item.MapAtlasItem;
import pepjebs.mapatlases.utils.MapType;
import pepjebs.mapatlases.utils.Slice;

class SurveyAtlasTest {
    /**
     * A fresh atlas with its default empty maps; the first cave test expects it to hold one more
     * than the 8 left after paying.
     */
    private static ItemStack atlas() {
        return new ItemStack(MapAtlasesMod.MAP_ATLAS.get());
    }

    @Test
    void selfChecksPassAndTheRecorderDescribesItself() throws Exception {
        // The three static checks each return a description map whose passed entry must be true.
        assertEquals(true, SurveySamplingChecks.run().get("passed"));
        assertEquals(true, SurveyRuntimeChecks.run().get("passed"));
        assertEquals(true, SurveyAtlasChecks.run().get("passed"));
        try (var world = new CaveWorld()) {
            var player = world.player(true, 0.5, 0.5);
            // The migration check needs a logged-in player with the mod, which is why it runs
            // inside the world.
            assertEquals(true, SurveyAtlasChecks.migration(player).get("passed"));
            // The cap of 128 reported here is the same per-tick bound the budget test checks.
            assertEquals(128, SurveyRecorder.describe().get("maxCaveCandidatesPerPlayerTick"));
            assertEquals(0, SurveyRecorder.describe(player).get("activeMaps"));
        }
    }

    @Test
    void caveAtlasGrowsADynamicPageThatIsSurveyedWithinBudgetAndReachesTheClient() {
        try (var world = new CaveWorld()) {
            var atlas = atlas();
            var player = world.player(true, 0.5, 0.5, atlas);
            var maps = MapAtlasItem.getMaps(atlas, world.level);
            world.tickUntil(() -> maps.getCount() > 0, 100);
            // In the cave the atlas takes the automatic slice and pays one of the nine pity maps
            // for one dynamic page: reach 32 stays on it, where 64 would add the pages east and
            // south.
            assertTrue(SurveyAtlas.isAutoSlice(MapAtlasItem.getSelectedSlice(atlas, Level.f_46428_)));
            assertEquals(1, maps.getCount());
            assertEquals(8, MapAtlasItem.getEmptyMaps(atlas));
            var page = maps.getAll().get(0);
            assertTrue(SurveyAtlas.isDynamic(page.data));

            var layer = ((SurveyAccess) page.data).accurateMaps$getSurvey(false);
            // Ends after 2000 ticks or once all 41 * 41 = 1681 columns of the room floor are
            // observed, whichever comes first.
            for (int tick = 0; tick < 2000 && layer.observedColumns() < 41 * 41; tick++) {
                int before = layer.observedColumns();
                world.tick(1);
                int candidates = (int) SurveyRecorder.describe(player).get("tickCaveCandidates");
                // Checked on each tick, not on average: a tick reports at most 128 candidates and
                // never adds more observed columns than it had candidates.
                assertTrue(candidates <= 128 && layer.observedColumns() - before <= candidates);
            }
            assertTrue(layer.observedColumns() >= 41 * 41);
            assertEquals(1, maps.getCount());
            // World column (15, -15) lies inside the room, which spans -20 to 20 on both axes.
            var floor = layer.column(layer.columnKey(15, -15)).get(0);
            assertEquals(SurveySample.Kind.FLOOR, floor.kind());
            // Floor heights are stored in sixteenths of a block, so the floor top at y 11 is 11 *
            // 16 = 176.
            assertEquals(11 * 16, floor.floorY16());
            assertEquals(Blocks.f_50069_.m_49966_(), floor.state());

            // The cave view went out, and the kind travelled in the map packet: the client's copy
            // of the page is dynamic with no survey of its own.
            assertEquals(11.0, ClientSurvey.viewY(Level.f_46428_));
            var seen = world.client.m_7489_(MapItem.m_42848_(page.id));
            assertTrue(SurveyAtlas.isDynamic(seen));
            // The client's copy knows it is dynamic but has no survey layer, so only the server
            // holds survey samples.
            assertNull(((SurveyAccess) seen).accurateMaps$getSurvey(false));
        }
    }

    @Test
    void recorderTracksAtMost32PagesAndReplacingAJobEvictsNoOther() {
        try (var world = new CaveWorld()) {
            var player = world.player(true, 0.5, 0.5);
            List<MapItemSavedData> pages = new ArrayList<>();
            // Thirty-three pages is one more than the 32 the recorder keeps.
            for (int i = 0; i < 33; i++) {
                var page = MapItemSavedData.m_164780_(0, 0, (byte) 0, true, false, Level.f_46428_);
                SurveyAtlas.markDynamic(page);
                pages.add(page);
                // Each page is taken up in a tick of its own, with a fresh budget.
                int before = active(player);
                // The condition calls update itself, so each check offers the page again before
                // the next tick. Since && binds tighter than ||, the loop ends when the page is
                // taken up or the cap of 32 is reached; only the cap can end the wait for the 33rd
                // page.
                world.tickUntil(() -> SurveyRecorder.update(world.level, player, page) && active(player) > before
                        || active(player) == 32, 100);
            }
            assertEquals(32, active(player));
            // Five blocks on, a page's cave job no longer matches and is replaced in place.
            player.m_6034_(5.5, 11, 0.5);
            world.tick(1);
            world.tickUntil(() -> SurveyRecorder.update(world.level, player, pages.get(10))
                    && (int) SurveyRecorder.describe(player).get("tickCaveCandidates") > 0, 100);
            // Still 32 after page 10 got a new job, so the replacement reused its slot and evicted
            // no other page.
            assertEquals(32, active(player));
        }
    }

    @Test
    void aDynamicPageLoadedWithoutItsSurveyIsSurveyedInTheCave() {
        try (var world = new CaveWorld()) {
            var player = world.player(true, 0.5, 0.5);
            var dynamic = MapItemSavedData.m_164780_(0, 0, (byte) 0, true, false, Level.f_46428_);
            SurveyAtlas.markDynamic(dynamic);
            var saved = dynamic.m_7176_(new CompoundTag());
            // Removing the survey key leaves the page-kind data in place, so the reloaded page is
            // dynamic but has no survey.
            saved.m_128473_("accurate_maps_survey");
            var page = MapItemSavedData.m_164807_(saved);
            var survey = (SurveyAccess) page;
            assertTrue(SurveyAtlas.isDynamic(page));
            // The survey is looked up on each check because update has to create it before
            // anything can be observed.
            world.tickUntil(() -> SurveyRecorder.update(world.level, player, page)
                    && survey.accurateMaps$getSurvey(false) != null
                    && survey.accurateMaps$getSurvey(false).observedColumns() > 0, 100);
            assertTrue(survey.accurateMaps$getSurvey(false).observedColumns() > 0);
        }
    }

    /**
     * The cast works only because describe reports activeMaps as an Integer.
     */
    private static int active(ServerPlayer player) {
        return (int) SurveyRecorder.describe(player).get("activeMaps");
    }

    @Test
    void dynamicPagesAreCreatedOnlyForEligibleUnlockedAtlasesThatCanPay() {
        try (var world = new CaveWorld()) {
            var paid = atlas();
            var locked = atlas();
            locked.m_41784_().m_128379_(MapAtlasItem.LOCKED_NBT, true);
            var broke = atlas();
            MapAtlasItem.setEmptyMaps(broke, 0);
            var creative = atlas();
            MapAtlasItem.setEmptyMaps(creative, 0);
            var vanilla = atlas();
            world.player(true, 0.5, 0.5, paid);
            world.player(true, 0.5, 0.5, locked);
            world.player(true, 0.5, 0.5, broke);
            // This player has an ability flag set, and its atlas, although holding 0 empty maps,
            // still gets a page; it stays at 0 below, so that page was not paid for.
            world.player(true, 0.5, 0.5, creative).m_150110_().f_35937_ = true;
            // A client without the mod gets no automatic slice and no pages at all.
            world.player(false, 0.5, 0.5, vanilla);
            // Waits only for the two atlases expected to get pages; the three extra ticks give the
            // other three time to gain one if they were going to.
            world.tickUntil(() -> MapAtlasItem.getMaps(paid, world.level).getCount() > 0
                    && MapAtlasItem.getMaps(creative, world.level).getCount() > 0, 100);
            world.tick(3);
            assertEquals(List.of(1, 0, 0, 1, 0), List.of(paid, locked, broke, creative, vanilla).stream()
                    .map(atlas -> MapAtlasItem.getMaps(atlas, world.level).getCount()).toList());
            // The paying atlas went down by one empty map for its single page.
            assertEquals(8, MapAtlasItem.getEmptyMaps(paid));
            assertEquals(0, MapAtlasItem.getEmptyMaps(creative));
            assertFalse(SurveyAtlas.isAutoSlice(MapAtlasItem.getSelectedSlice(vanilla, Level.f_46428_)));

            // With the survey switched off no client is eligible either.
            var off = atlas();
            // The atlas is handed over while the survey is still on, and the flag is turned off
            // before the two ticks in which it would grow a page.
            world.player(true, 0.5, 0.5, off);
            BetterMapAtlases.SURVEY_ENABLED.set(false);
            try {
                world.tick(2);
            } finally {
                // The flag is global, so it is restored even on failure so that later tests still
                // see the survey switched on.
                BetterMapAtlases.SURVEY_ENABLED.set(true);
            }
            assertEquals(0, MapAtlasItem.getMaps(off, world.level).getCount());
        }
    }

    @Test
    void legacyPagesSplitOffTheirSurfaceWithoutPaying() {
        try (var world = new CaveWorld()) {
            // A cave page saved by the first page-kind format, whose dynamic pages also held the
            // surface pixels.
            var old = MapItemSavedData.m_164780_(0, 0, (byte) 0, true, false, Level.f_46428_);
            // Pixel (70, 60) is index 70 + 60 * 128; the split surface page must carry this value
            // over.
            old.f_77891_[70 + 60 * 128] = (byte) 24;
            ((SurveyAccess) old).accurateMaps$setSurvey(new SurveyLayer(0, 0, 0, Level.f_46428_.m_135782_()));
            var saved = old.m_7176_(new CompoundTag());
            var kind = new CompoundTag();
            // Format 1 with dynamic true is the old page-kind layout that this test expects to be
            // split on load.
            kind.m_128405_("format", 1);
            kind.m_128379_("dynamic", true);
            saved.m_128365_("accurate_maps:page_kind", kind);
            var legacy = MapItemSavedData.m_164807_(saved);
            int legacyId = world.level.m_7354_();
            // The page is stored under a freshly allocated id so that the atlas can hold it like
            // any other map.
            world.level.m_142325_(MapItem.m_42848_(legacyId), legacy);
            var atlas = atlas();
            MapAtlasItem.setEmptyMaps(atlas, 3);
            var maps = MapAtlasItem.getMaps(atlas, world.level);
            maps.add(legacyId, world.level);

            world.player(true, 0.5, 0.5, atlas);
            world.tickUntil(() -> maps.getCount() > 1, 100);
            world.tick(3);
            // The surface page is looked up through a vanilla slice with no height, the kind of
            // page the split produces.
            var surface = maps.select(0, 0, Slice.of(MapType.VANILLA, null, Level.f_46428_));
            assertEquals(2, maps.getCount());
            assertTrue(surface.id != legacyId && SurveyAtlas.isManaged(surface.data));
            assertFalse(SurveyAtlas.isDynamic(surface.data));
            assertEquals((byte) 24, surface.data.f_77891_[70 + 60 * 128]);
            assertTrue(SurveyAtlas.isDynamic(legacy));
            // The split page cost nothing: the atlas still has its 3 empty maps.
            assertEquals(3, MapAtlasItem.getEmptyMaps(atlas));
        }
    }
}
