/*
 * Unit tests for SurveyLayer on its own, with no world. They cover saving and loading through
 * compressed NBT, refusal of newer formats, full and delta snapshots between two layers, column
 * removal by an empty list, and refusal of deltas whose base or metadata does not match.
 */
package org.cysalor.bettermapatlases.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class SurveyLayerTest {
    private static final ResourceLocation OVERWORLD = new ResourceLocation("minecraft", "overworld");
    private static final ResourceLocation PLAINS = new ResourceLocation("minecraft", "plains");

    /**
     * Builds a floor sample from one height in sixteenths, with the other height fields at fixed
     * offsets from it and the given position.
     */
    private static SurveySample floor(int floorY16, long position) {
        return new SurveySample(floorY16, floorY16 + 64, floorY16, floorY16 + 160, floorY16,
                Blocks.f_50069_.m_49966_(), PLAINS, position, (byte) 1, SurveySample.Kind.FLOOR, true, true);
    }

    @Test
    void cacheSelfCheckPasses() {
        assertEquals(true, SurveyCacheChecks.run().get("passed"));
    }

    @Test
    void saveAndLoadKeepContentThroughCompressedNbt() throws Exception {
        SurveyLayer layer = new SurveyLayer(1, 64, -64, OVERWORLD);
        layer.observe(5, floor(0, 12L));
        layer.observe(300, floor(-256, 99L));
        layer.rememberView(true, 56);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Round-trips the saved tag through bytes, so anything lost in compressed NBT would show
        // up as a mismatch below.
        NbtIo.m_128947_(layer.save(), bytes);
        CompoundTag read = NbtIo.m_128939_(new ByteArrayInputStream(bytes.toByteArray()));
        SurveyLayer loaded = SurveyLayer.load(read);

        assertEquals(layer.contentHash(), loaded.contentHash());
        assertEquals(layer.metadata(), loaded.metadata());
        assertEquals(layer.revision(), loaded.revision());
        assertEquals(layer.bookmark(), loaded.bookmark());
        assertEquals(layer.column(300), loaded.column(300));
        CompoundTag newer = layer.save();
        // A tag claiming a version newer than FORMAT_VERSION is refused instead of being read as
        // if it were current.
        newer.m_128405_("version", SurveyLayer.FORMAT_VERSION + 1);
        assertThrows(IllegalArgumentException.class, () -> SurveyLayer.load(newer));
    }

    @Test
    void snapshotsApplyAsResetThenDelta() {
        SurveyLayer source = new SurveyLayer(0, 0, 0, OVERWORLD);
        source.observe(1, floor(0, 1L));
        source.observe(2, floor(32, 2L));
        SurveyLayer target = new SurveyLayer(source.metadata());

        // A base of -1 asks for a full snapshot, flagged as a reset.
        SurveyLayer.Snapshot full = source.snapshot(-1);
        assertTrue(full.reset());
        assertTrue(target.apply(full));
        // The revision after the full snapshot is the base the next delta builds on.
        long base = source.revision();

        source.observe(3, floor(64, 3L));
        SurveyLayer.Snapshot delta = source.snapshot(base);
        assertFalse(delta.reset());
        // The delta holds only column 3, the one observed after the base.
        assertEquals(List.of(3), List.copyOf(delta.columns().keySet()));
        assertTrue(target.apply(delta));
        assertEquals(source.fullSnapshot().columns(), target.fullSnapshot().columns());
        assertEquals(source.revision(), target.revision());

        // An empty list in a delta removes the column.
        SurveyLayer.Snapshot removal = new SurveyLayer.Snapshot(source.metadata(), target.revision(),
                target.revision() + 1, false, Map.of(2, List.of()));
        assertTrue(target.apply(removal));
        assertTrue(target.column(2).isEmpty());
    }

    @Test
    void deltaWithForeignBaseIsRefused() {
        SurveyLayer source = new SurveyLayer(0, 0, 0, OVERWORLD);
        source.observe(1, floor(0, 1L));
        long base = source.revision();
        source.observe(2, floor(32, 2L));
        SurveyLayer.Snapshot delta = source.snapshot(base);

        SurveyLayer fresh = new SurveyLayer(source.metadata());
        // A base unknown to the layer is refused with false and leaves the layer empty, without
        // throwing.
        assertFalse(fresh.apply(delta));
        assertEquals(0, fresh.observedColumns());
        SurveyLayer elsewhere = new SurveyLayer(0, 128, 0, OVERWORLD);
        // A layer created with a different second argument throws instead, so mismatched metadata
        // is an error and not a refusal.
        assertThrows(IllegalArgumentException.class, () -> elsewhere.apply(delta));
    }
}
