/*
 * Checks that a map's accurate layer reaches clients over the mod's channel. The first sync sends
 * a full snapshot. A later block change goes out as a lone delta only after five ticks of game
 * time, and only to the player whose login has the channel. A logout makes the client forget the
 * map, so the next sync is a full snapshot again. The sync helper asks the map for each player's
 * update, flushes the local connection, checks every message went to world.player alone, and
 * decodes each one.
 */
package org.cysalor.bettermapatlases;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.simple.SimpleChannel;

import org.cysalor.bettermapatlases.client.ClientMaps;
import org.junit.jupiter.api.Test;

class MapLayerSyncTest {
    /** Asks the map for each player's update, as the game does for holders, and decodes what went out. */
    private static List<MapNetwork.Update> sync(MapWorld world, ServerPlayer... players) {
        for (ServerPlayer player : players) world.map.m_164796_(world.id, player);
        List<MapNetwork.Update> updates = new ArrayList<>();
        for (SimpleChannel.Outgoing sent : LocalConnection.flush()) {
            // The player logged in without the channel must never appear as a recipient.
            assertEquals(List.of(world.player), sent.recipients());
            FriendlyByteBuf payload = sent.payload();
            // Rewinds the buffer so decoding always starts at its first byte, whatever was read
            // from it before.
            payload.readerIndex(0);
            // Reads past the leading value so Update.decode starts at the update body.
            payload.m_130242_();
            updates.add(MapNetwork.Update.decode(payload));
        }
        return updates;
    }

    @Test
    void fullSnapshotThenThrottledDeltasOnlyToPlayersWithTheChannelAndLogoutForgets() {
        new Minecraft(new Window(854, 480));
        try (MapWorld world = new MapWorld()) {
            ServerPlayer without = new ServerPlayer(world.server, world.level);
            // Drops anything queued while the world and the second player were built, so later
            // syncs return only map updates.
            LocalConnection.flush();
            LocalConnection.login(world.player, true);
            LocalConnection.login(without, false);
            try {
                world.update();
                // Both players are made known to the map, the one without the channel included,
                // before the first sync.
                world.map.m_77916_(world.player);
                world.map.m_77916_(without);
                MapLayer layer = ((MapLayerAccess) world.map).accurateMaps$getLayer(false);
                List<MapNetwork.Update> sent = sync(world, world.player, without);
                assertEquals(1, sent.size());
                assertTrue(sent.get(0).reset());
                // The world has 3 x 3 loaded chunks, so 48 x 48 columns are sampled and the
                // snapshot carries one index per column.
                assertEquals(48 * 48, sent.get(0).indices().length);
                assertEquals(layer.revision(), ClientMaps.revision(world.id));

                // A change waits for sync_interval_ticks (5) of game time, then goes out alone.
                world.set(9, 4, 9, Blocks.f_50105_);
                world.update();
                assertEquals(List.of(), sync(world, world.player));
                world.tick(4);
                assertEquals(List.of(), sync(world, world.player));
                world.tick(1);
                sent = sync(world, world.player);
                assertEquals(1, sent.size());
                assertFalse(sent.get(0).reset());
                // World column 9, 9 is pixel 9 + 64 = 73 on each axis, and its flat index is 73 +
                // 73 * 128 = 9417.
                assertArrayEquals(new int[] {73 + 73 * 128}, sent.get(0).indices());
                assertEquals(layer.revision(), ClientMaps.revision(world.id));
                // The delta was consumed, so an immediate second sync sends nothing.
                assertEquals(List.of(), sync(world, world.player));

                // After a logout the next sync is a full snapshot again.
                LocalConnection.logout(world.player);
                assertEquals(-1, ClientMaps.revision(world.id));
                LocalConnection.login(world.player, true);
                sent = sync(world, world.player);
                assertEquals(1, sent.size());
                assertTrue(sent.get(0).reset());
                assertEquals(layer.revision(), ClientMaps.revision(world.id));
            } finally {
                // Both logouts run even when an assertion fails, so later tests start with no
                // logged-in players.
                LocalConnection.logout(without);
                LocalConnection.logout(world.player);
            }
        }
    }
}
