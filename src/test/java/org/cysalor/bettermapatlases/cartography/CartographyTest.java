/*
 * Drives the atlas mod's marker and page packets through a server-side player. It checks that
 * pinning a marker costs a banner, that removing a marker or cutting a page uses the shears, and
 * that a missing item sends a message instead. Each test gets a fresh server, level and player,
 * plus an atlas in slot 0 that holds one map. The player's message method records what it
 * receives. Banners and shears go into slots 1 and 2 only when a test needs them, and the server
 * is stopped after each test.
 */
package org.cysalor.bettermapatlases.cartography;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.mehvahdjukaar.moonlight.api.map.ExpandedMapData;
import net.mehvahdjukaar.moonlight.api.map.markers.MapBlockMarker;
import net.mehvahdjukaar.moonlight.api.platform.network.ChannelHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.cysalor.bettermapatlases.dynamic.SurveyAtlas;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import pepjebs.mapatlases.MapAtlasesMod;
import pepjebs.mapatlases.item.MapAtlasItem;
import pepjebs.mapatlases.networking.C2SMarkerPacket;
import pepjebs.mapatlases.networking.C2SRemoveMapPacket;
import pepjebs.mapatlases.networking.C2SRemoveMarkerPacket;

class CartographyTest {
    /**
     * These are compared by equality with the recorded messages, so the keys must match what the
     * handlers send.
     */
    private static final Component BANNER_REQUIRED = Component.m_237115_("message.better_map_atlases.banner_required");
    private static final Component SHEARS_REQUIRED = Component.m_237115_("message.better_map_atlases.shears_required");

    private final MinecraftServer server = new MinecraftServer(Thread.currentThread());
    private final ServerLevel level = new ServerLevel(server, Level.f_46428_, new DimensionType(false, 0, 16));
    private final List<Component> messages = new ArrayList<>();
    /**
     * The overridden message hook captures, in order, every message the handlers send to this
     * player.
     */
    private final ServerPlayer player = new ServerPlayer(server, level) {
        @Override
        public void m_5661_(Component message, boolean actionBar) {
            messages.add(message);
        }
    };
    private final ChannelHandler.Context fromPlayer = new ChannelHandler.Context(player);
    private final ItemStack atlas = new ItemStack(MapAtlasesMod.MAP_ATLAS.get());
    /**
     * Creates a new map at 0, 0 and keeps its numeric id; mapId is the storage name derived from
     * it, which is what the packets address.
     */
    private final int id = MapItem.m_151131_(MapItem.m_42886_(level, 0, 0, (byte) 0, true, false));
    private final String mapId = MapItem.m_42848_(id);
    private final MapItemSavedData map = level.m_7489_(mapId);
    private final Map<String, MapBlockMarker<?>> markers = ((ExpandedMapData) map).getCustomMarkers();

    /**
     * JUnit's default lifecycle builds a new instance per test, so every test starts with the map
     * in the atlas and the atlas in slot 0.
     */
    CartographyTest() {
        MapAtlasItem.getMaps(atlas, level).add(id, level);
        player.m_150109_().m_6836_(0, atlas);
    }

    @AfterEach
    void stop() {
        server.m_7041_();
    }

    private void pin(int x, int z) {
        new C2SMarkerPacket(new ColumnPos(x, z), mapId, null).handle(fromPlayer);
    }

    private void removeOnlyMarker() {
        // Removal packets name a marker by the hash of its decoration, so the hash is computed
        // from the single stored marker; if there is no marker, next() throws.
        int hash = markers.values().iterator().next().createDecorationFromMarker(map).hashCode();
        new C2SRemoveMarkerPacket(mapId, hash, true).handle(fromPlayer);
    }

    @Test
    void cartographySelfCheckPasses() {
        assertEquals(true, CartographyChecks.run().get("passed"));
    }

    @Test
    void pinRemoveAndCutThroughTheAtlasPacketsChargeBannerAndShears() {
        // With no banner in the inventory, the pin is refused with a message and no marker is
        // added.
        pin(10, 20);
        assertEquals(List.of(BANNER_REQUIRED), messages);
        assertTrue(markers.isEmpty());

        ItemStack banners = new ItemStack(Items.f_42669_, 2);
        player.m_150109_().m_6836_(1, banners);
        pin(10, 20);
        assertEquals(1, banners.m_41613_());
        // The marker's type comes from the banner placed in slot 1, here the cyan pin.
        assertEquals("better_map_atlases:banner_pin_cyan", markers.values().iterator().next().getTypeId());

        removeOnlyMarker();
        assertEquals(List.of(BANNER_REQUIRED, SHEARS_REQUIRED), messages);
        // Without shears, the removal is refused with a second message and the marker stays.
        assertEquals(1, markers.size());
        ItemStack shears = new ItemStack(Items.f_42574_);
        player.m_150109_().m_6836_(2, shears);
        removeOnlyMarker();
        assertTrue(markers.isEmpty());
        assertEquals(1, shears.m_41773_());

        // Cutting the page removes it from the atlas, puts its map into slot 3 and uses the shears
        // again, with no new message.
        new C2SRemoveMapPacket(id).handle(fromPlayer);
        assertFalse(MapAtlasItem.getMaps(atlas, level).hasId(id));
        assertEquals(id, MapItem.m_151131_(player.m_150109_().m_8020_(3)));
        assertEquals(2, shears.m_41773_());
        assertEquals(2, messages.size());
    }

    @Test
    void creativePlayersStillNeedBannerAndShearsButSpendNeither() {
        player.m_150110_().f_35937_ = true;
        // Even in creative mode, both actions fail with the same messages while the items are
        // missing.
        pin(10, 20);
        new C2SRemoveMapPacket(id).handle(fromPlayer);
        assertEquals(List.of(BANNER_REQUIRED, SHEARS_REQUIRED), messages);
        assertTrue(MapAtlasItem.getMaps(atlas, level).hasId(id));

        ItemStack banners = new ItemStack(Items.f_42669_, 2);
        ItemStack shears = new ItemStack(Items.f_42574_);
        player.m_150109_().m_6836_(1, banners);
        player.m_150109_().m_6836_(2, shears);
        pin(10, 20);
        removeOnlyMarker();
        new C2SRemoveMapPacket(id).handle(fromPlayer);
        assertTrue(markers.isEmpty());
        assertFalse(MapAtlasItem.getMaps(atlas, level).hasId(id));
        // In creative mode the banners stay at 2 and the shears are unused, even though both
        // actions went through.
        assertEquals(2, banners.m_41613_());
        assertEquals(0, shears.m_41773_());
    }

    @Test
    void duplicatePinsAndPinsOutsideTheMapCostNothing() {
        ItemStack banners = new ItemStack(Items.f_42669_, 4);
        player.m_150109_().m_6836_(1, banners);
        pin(10, 20);
        pin(10, 20);
        pin(64, 0);
        pin(-65, 0);
        assertEquals(1, markers.size());
        assertEquals(3, banners.m_41613_());
        assertTrue(messages.isEmpty());
    }

    @Test
    void tableAddsAndCutsAtlasPagesChargingOneFilledMapPerInsertion() {
        // A second map is marked dynamic and added, so the table check covers a survey page beside
        // the plain one.
        ItemStack cave = MapItem.m_42886_(level, 0, 0, (byte) 0, true, false);
        SurveyAtlas.markDynamic(MapItem.m_42853_(cave, level));
        MapAtlasItem.getMaps(atlas, level).add(MapItem.m_151131_(cave), level);
        // The table check returns a result with failures and passed; the empty failures list is
        // asserted first so that a failure shows its reasons.
        Map<String, Object> result = CartographyChecks.table(player);
        assertEquals(List.of(), result.get("failures"));
        assertEquals(true, result.get("passed"));
    }
}
