package org.cysalor.bettermapatlases.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.MapRenderer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;

import org.cysalor.bettermapatlases.dynamic.CaveWorld;
import org.cysalor.bettermapatlases.dynamic.SurveyAccess;
import org.junit.jupiter.api.Test;

import pepjebs.mapatlases.MapAtlasesMod;
import pepjebs.mapatlases.item.MapAtlasItem;

class SurveyOverlayTest {
    private static int painted(NativeImage image) {
        int painted = 0;
        for (int z = 0; z < 128; z++) for (int x = 0; x < 128; x++) if (image.m_84985_(x, z) != 0) painted++;
        return painted;
    }

    @Test
    void recordedColumnsArePaintedIntoTheClientsMapTexture() throws InterruptedException {
        var renderer = new MapRenderer();
        try (var world = new CaveWorld()) {
            var atlas = new ItemStack(MapAtlasesMod.MAP_ATLAS.get());
            var player = world.player(true, 0.5, 0.5, atlas);
            var maps = MapAtlasItem.getMaps(atlas, world.level);
            world.tickUntil(() -> maps.getCount() > 0, 100);
            var page = maps.getAll().get(0);
            var layer = ((SurveyAccess) page.data).accurateMaps$getSurvey(false);
            world.tickUntil(() -> layer.observedColumns() >= 41 * 41, 2000);
            // The client has the whole layer once the streams have sent every sample.
            world.tickUntilStreamed(player, layer);

            // The client draws its own copy of the page, which the map packets made; the floor
            // index is built off the render thread, so the texture fills in a later frame.
            var seen = world.client.m_7489_(MapItem.m_42848_(page.id));
            NativeImage image = null;
            for (int frame = 0; frame < 3000 && (image == null || painted(image) == 0); frame++) {
                renderer.render(new PoseStack(), type -> ClientMapsTest.NO_VERTICES, page.id, seen, false, 0xF000F0);
                image = renderer.texture(page.id).m_117991_();
                Thread.sleep(10);
            }
            // The whole 41 x 41 floor of the room shows, in one colour; unsurveyed pixels keep the
            // map's own, here empty, pixels. World (x, z) is pixel (x + 64, z + 64).
            assertTrue(painted(image) >= 41 * 41);
            assertNotEquals(0, image.m_84985_(64, 64));
            assertEquals(image.m_84985_(64, 64), image.m_84985_(64 + 15, 64 - 15));
            assertEquals(0, image.m_84985_(124, 124));
        } finally {
            renderer.close();
        }
    }
}
