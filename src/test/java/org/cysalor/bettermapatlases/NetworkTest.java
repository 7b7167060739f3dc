/*
 * Checks that survey sync messages reach only players whose connection reported the mod's
 * protocol. Two players log in over the local connection, one accepting the protocol and one not.
 * After a survey is created on a map, syncing to both leaves exactly two outgoing messages, and
 * the first is addressed to the accepting player. The finally block logs both players out and
 * stops the server, so later tests start from a clean connection state.
 */
package org.cysalor.bettermapatlases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.Window;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.simple.SimpleChannel;

import org.cysalor.bettermapatlases.dynamic.SurveyAccess;
import org.cysalor.bettermapatlases.dynamic.SurveyNetwork;
import org.junit.jupiter.api.Test;

class NetworkTest {
    @Test
    void messagesTravelEncodedOnlyToClientsThatAcceptTheProtocol() {
        new Minecraft(new Window(854, 480));
        var server = new MinecraftServer(Thread.currentThread());
        var level = new ServerLevel(server, Level.f_46428_, new DimensionType(false, -64, 384));
        var withMod = new ServerPlayer(server, level);
        var without = new ServerPlayer(server, level);
        // Flushing first discards messages left by earlier tests, so the count below covers only
        // this test.
        LocalConnection.flush();
        LocalConnection.login(withMod, true);
        LocalConnection.login(without, false);
        try {
            assertTrue(SurveyNetwork.isRemotePresent(withMod));
            assertFalse(SurveyNetwork.isRemotePresent(without));

            var map = MapItemSavedData.m_164780_(0, 0, (byte) 0, false, false, Level.f_46428_);
            ((SurveyAccess) map).accurateMaps$getSurvey(true);
            // Syncing to the player without the protocol must queue nothing, which the count of
            // two below relies on.
            SurveyNetwork.sync(3, without, map);
            SurveyNetwork.sync(3, withMod, map);
            // The header goes to the local client, whose ClientSurvey answers with a request that
            // the server handles as sent by that player.
            List<SimpleChannel.Outgoing> sent = LocalConnection.flush();
            // The two messages are the header to withMod and the client's reply request; nothing
            // was queued for the other player.
            assertEquals(2, sent.size());
            assertEquals(List.of(withMod), sent.get(0).recipients());
            assertEquals(true, SurveyNetwork.describe(withMod).get("present"));
            assertEquals(false, SurveyNetwork.describe(without).get("present"));
        } finally {
            LocalConnection.logout(without);
            LocalConnection.logout(withMod);
            server.m_7041_();
        }
    }
}
