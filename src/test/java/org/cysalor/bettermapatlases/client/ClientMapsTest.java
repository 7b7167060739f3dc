/*
 * Checks that the client paints the mod's colour layer into the vanilla map texture and keeps it
 * in step with changes. A MapWorld with one player logged in over the local connection gets a
 * block at column 9, 9, and the map is updated and synced. The rendered texture pixel is then
 * compared with the colour ClientMaps reports. The test changes the block, zeroes a pixel to show
 * the texture is cached until a resource reload, then logs out and in to show the layer is dropped
 * and the vanilla colour kept.
 */
package org.cysalor.bettermapatlases.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.MapRenderer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.network.LocalConnection;

import org.cysalor.bettermapatlases.MapWorld;
import org.junit.jupiter.api.Test;

class ClientMapsTest {
    // World column 9, 9 is map pixel 73, 73.
    private static final int X = 73, Z = 73;
    /**
     * Every method returns itself or does nothing, so render runs its full path while drawing
     * nothing.
     */
    static final VertexConsumer NO_VERTICES = new VertexConsumer() {
        @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
        @Override public VertexConsumer m_6122_(int red, int green, int blue, int alpha) { return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { return this; }
        @Override public VertexConsumer m_85969_(int light) { return this; }
        @Override public void m_5752_() {}
    };

    private static NativeImage draw(MapRenderer renderer, MapWorld world) {
        // Rendering builds or refreshes the texture, so the image read afterwards reflects the
        // state at this call.
        renderer.render(new PoseStack(), type -> NO_VERTICES, world.id, world.map, false, 0xF000F0);
        return renderer.texture(world.id).m_117991_();
    }

    /** The pixel ClientMaps computes from the block's texture colour and the vanilla brightness. */
    private static int accurate(MapWorld world) {
        // ClientMaps reports the pixel as a hex ABGR string; parseUnsignedInt accepts values with
        // the top bit set, which parseInt would reject.
        return Integer.parseUnsignedInt((String) ClientMaps.pixel(world.id, X, Z).get("accurateAbgr"), 16);
    }

    private static void sync(MapWorld world) {
        // Updates the map and runs five ticks, then passes the map id and player to the map data
        // and flushes the local connection, so queued messages are delivered before the next draw.
        world.update();
        world.tick(5);
        world.map.m_164796_(world.id, world.player);
        LocalConnection.flush();
    }

    @Test
    void overlayIsPaintedIntoTheMapTextureAndRepaintedOnChangeReloadLoginAndLogout() {
        Minecraft minecraft = new Minecraft(new Window(854, 480));
        minecraft.f_91073_ = new ClientLevel(Level.f_46428_, new DimensionType(false, 0, 16),
                new RegistryAccess.ImmutableRegistryAccess(List.of(MapWorld.BIOMES)));
        MapRenderer renderer = new MapRenderer();
        try (MapWorld world = new MapWorld()) {
            LocalConnection.flush();
            LocalConnection.login(world.player, true);
            try {
                minecraft.f_91073_.m_142325_(MapItem.m_42848_(world.id), world.map);
                world.set(9, 4, 9, Blocks.f_50041_);
                world.map.m_77916_(world.player);
                sync(world);
                // The vanilla colour comes from the map's colour byte at index x + z * 128, here
                // 73 + 73 * 128 = 9417.
                int vanilla = MapColor.m_284315_(world.map.f_77891_[X + Z * 128]);
                int wool = draw(renderer, world).m_84985_(X, Z);
                assertEquals(accurate(world), wool);
                assertNotEquals(vanilla, wool);

                // Concrete has wool's map colour, so only the layer changes; the texture follows.
                world.set(9, 4, 9, Blocks.f_50542_);
                sync(world);
                assertEquals(accurate(world), draw(renderer, world).m_84985_(X, Z));
                assertNotEquals(wool, accurate(world));

                // Unchanged, the texture is not rebuilt; a resource reload rebuilds it.
                draw(renderer, world).m_84988_(X, Z, 0);
                // The zeroed pixel survives a redraw, which shows the texture is reused while
                // nothing changed.
                assertEquals(0, draw(renderer, world).m_84985_(X, Z));
                // Posting the registration event collects the reload listeners, and calling each
                // one simulates a resource reload.
                ModLoader.postMod(new RegisterClientReloadListenersEvent()).getListeners()
                        .forEach(listener -> listener.m_6213_(null));
                assertEquals(accurate(world), draw(renderer, world).m_84985_(X, Z));

                // Logout forgets the layers, leaving the vanilla colours; a login rebuilds again.
                LocalConnection.logout(world.player);
                assertEquals(false, ClientMaps.describe(world.id).get("present"));
                assertEquals(vanilla, draw(renderer, world).m_84985_(X, Z));
                draw(renderer, world).m_84988_(X, Z, 0);
                LocalConnection.login(world.player, true);
                // The pixel zeroed just before comes back vanilla: the texture was rebuilt, but no
                // layer has been synced since login.
                assertEquals(vanilla, draw(renderer, world).m_84985_(X, Z));
            } finally {
                // Logging out in finally leaves no session behind for later tests, even if an
                // assertion failed.
                LocalConnection.logout(world.player);
                renderer.close();
            }
        }
    }
}
