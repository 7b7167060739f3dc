package org.cysalor.bettermapatlases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.Test;

class MapSamplerTest {
    // World column 9, 9 is map pixel 73, 73.
    private static final int X = 73, Z = 73;

    private static String state(Block block) {
        return String.valueOf(block.m_49966_());
    }

    private static int pending(MapItemSavedData map) {
        return (int) ((Map<?, ?>) Diagnostics.describe(map).get("deferredSampling")).get("pendingPixels");
    }

    private static void offServerThread(Runnable work) throws InterruptedException {
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try { work.run(); } catch (Throwable t) { failure[0] = t; }
        });
        thread.start();
        thread.join();
        if (failure[0] != null) throw new AssertionError(failure[0]);
    }

    @Test
    void heldMapIsSampledOnUpdateDeferredOffTheServerThreadFlushedAndDroppedOnUnload() throws Exception {
        try (MapWorld world = new MapWorld()) {
            MapItemSavedData map = world.map;
            world.set(9, 4, 9, Blocks.f_50041_);
            world.update();
            // Column 5, 6 lies in the swamp cell; its top block is the grass at y 4.
            assertEquals(Map.of("state", state(Blocks.f_50440_), "biome", "minecraft:swamp", "position", "5, 4, 6"),
                    Diagnostics.pixel(map, 69, 70));
            assertEquals(Map.of("state", state(Blocks.f_50041_), "biome", "minecraft:plains", "position", "9, 4, 9"),
                    Diagnostics.pixel(map, X, Z));
            assertEquals(48 * 48, ((Map<?, ?>) Diagnostics.describe(map).get("layer")).get("validPixels"));

            // Concrete has wool's map colour: the vanilla byte stays, the sample still follows.
            byte color = map.f_77891_[X + Z * 128];
            world.set(9, 4, 9, Blocks.f_50542_);
            world.update();
            assertEquals(color, map.f_77891_[X + Z * 128]);
            assertEquals(state(Blocks.f_50542_), Diagnostics.pixel(map, X, Z).get("state"));

            // Off the server thread every coloured pixel waits; a tick samples at most 1024.
            world.set(9, 4, 9, Blocks.f_50041_);
            offServerThread(world::update);
            assertEquals(state(Blocks.f_50542_), Diagnostics.pixel(map, X, Z).get("state"));
            assertEquals(48 * 48, pending(map));
            world.tick(1);
            assertTrue(pending(map) >= 48 * 48 - 1024, "pixel budget per tick");
            for (int tick = 0; tick < 1000 && pending(map) > 0; tick++) world.tick(1);
            assertEquals(0, pending(map));
            assertEquals(state(Blocks.f_50041_), Diagnostics.pixel(map, X, Z).get("state"));

            // Pending samples are flushed before a lock and a save; the layer is saved, loaded and
            // copied, and a scaled map starts without one.
            world.set(9, 4, 9, Blocks.f_50542_);
            offServerThread(world::update);
            MapItemSavedData locked = map.m_164775_();
            assertEquals(0, pending(map));
            assertEquals(state(Blocks.f_50542_), Diagnostics.pixel(locked, X, Z).get("state"));
            world.set(9, 4, 9, Blocks.f_50041_);
            offServerThread(world::update);
            MapItemSavedData loaded = MapItemSavedData.m_164807_(map.m_7176_(new CompoundTag()));
            assertEquals(Diagnostics.pixel(map, X, Z), Diagnostics.pixel(loaded, X, Z));
            assertEquals(state(Blocks.f_50041_), Diagnostics.pixel(loaded, X, Z).get("state"));
            assertEquals(state(Blocks.f_50542_), Diagnostics.pixel(locked, X, Z).get("state"));
            assertEquals(Map.of("present", false), Diagnostics.pixel(map.m_164787_(1), X, Z));
            assertEquals(true, RuntimeChecks.run().get("passed"));

            // An external setColor clears the pixel.
            map.m_164803_(X, Z, color);
            assertEquals("null", Diagnostics.pixel(map, X, Z).get("state"));

            // Unloading the level drops its waiting pixels, and it takes no more.
            offServerThread(world::update);
            assertEquals(48 * 48, pending(map));
            ModLoader.post(new LevelEvent.Unload(world.level));
            assertEquals(0, pending(map));
            offServerThread(world::update);
            assertEquals(0, pending(map));
        }
    }

    @Test
    void pixelsAreServedRoundRobinAndACaptureResumesAfterTheBudgetRunsOut() {
        PendingPixels pixels = new PendingPixels();
        for (int index : new int[] {5, 2, 9}) pixels.request(index, (byte) 1);
        // A repeated request replaces the colour; the pixel stays queued once.
        pixels.request(5, (byte) 7);
        assertEquals(3, pixels.size());
        assertEquals(7, pixels.color(5));
        assertEquals(2, pixels.next());
        pixels.request(1, (byte) 1);
        pixels.cancel(9);
        // After 2 comes 5, then the scan wraps to 1.
        assertEquals(List.of(5, 1, -1), List.of(pixels.next(), pixels.next(), pixels.next()));
        assertThrows(IllegalArgumentException.class, () -> pixels.request(PendingPixels.SIZE, (byte) 0));

        try (MapWorld world = new MapWorld()) {
            MapSampler.PixelCapture capture = new MapSampler.PixelCapture(69, 70);
            assertFalse(MapSampler.captureStep(world.level, world.map, capture, System.nanoTime()));
            assertEquals(Map.of("present", false), Diagnostics.pixel(world.map, 69, 70));
            assertTrue(MapSampler.captureStep(world.level, world.map, capture, Long.MAX_VALUE));
            assertEquals("minecraft:swamp", Diagnostics.pixel(world.map, 69, 70).get("biome"));

            // At scale 1, pixel 34, 34 covers columns 4..5 x 4..5, sampled x-major: the most common
            // block wins at its first position, and a tie goes to the block sampled first.
            MapItemSavedData scaled = MapItem.m_42853_(MapItem.m_42886_(world.level, 24, 24, (byte) 1, true, false),
                    world.level);
            world.set(4, 4, 4, Blocks.f_50041_);
            world.set(4, 4, 5, Blocks.f_50542_);
            world.set(5, 4, 4, Blocks.f_50542_);
            world.update(scaled);
            assertEquals(Map.of("state", state(Blocks.f_50542_), "biome", "minecraft:swamp", "position", "4, 4, 5"),
                    Diagnostics.pixel(scaled, 34, 34));
            world.set(5, 4, 5, Blocks.f_50041_);
            world.update(scaled);
            assertEquals(state(Blocks.f_50041_), Diagnostics.pixel(scaled, 34, 34).get("state"));
        }
    }
}
