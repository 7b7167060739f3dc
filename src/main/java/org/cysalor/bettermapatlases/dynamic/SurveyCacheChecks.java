/*
 * Exercises SurveyLayer on synthetic samples: observing samples, the cached projection floors and
 * topology revision, replaying a full snapshot into a second layer, lookups, and NBT save and
 * load. Each stage compares a version, list identity or hash before and after an operation and
 * throws IllegalStateException on the first mismatch.
 */
package org.cysalor.bettermapatlases.dynamic;

import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

/**
 * Synthetic acceptance checks for the dynamic survey cache and its wire format.
 */
public final class SurveyCacheChecks {
    private SurveyCacheChecks() {}

    /**
     * Every sample goes to index 8256 of one layer, so steps build on earlier state: floors and
     * topologyAfterFloor, captured after the first sample, are the baselines for both invalidation
     * checks.
     */
    public static Map<String, Object> run() {
        ResourceLocation dimension = new ResourceLocation("minecraft", "overworld");
        ResourceLocation biome = new ResourceLocation("minecraft", "plains");
        SurveyLayer layer = new SurveyLayer(0, 0, 0, dimension);

        SurveySample floor = new SurveySample(0, 64, 0, 160, 0,
                Blocks.f_50069_.m_49966_(), biome, 0L, (byte) 1,
                SurveySample.Kind.FLOOR, true, true);
        layer.observe(8256, floor);
        List<SurveyProjection.Floor> floors = layer.projectionFloors(1);
        long topologyAfterFloor = layer.topologyRevision();

        // Unknown-to-water-on-floor is an appearance change, not stratum movement.
        layer.observe(8256, new SurveySample(0, 32, 0, 160, 0,
                Blocks.f_50108_.m_49966_(), biome, 0L, (byte) 1,
                SurveySample.Kind.FLOOR, true, true));
        // The floors list is compared by reference, so an unchanged index must return the very
        // same list object; sampleCount 2 shows the second sample was kept.
        if (layer.topologyRevision() != topologyAfterFloor
                || layer.projectionFloors(1) != floors
                || layer.sampleCount() != 2) {
            throw new IllegalStateException("Appearance-only observation invalidated topology");
        }

        // Built from layer.metadata() and given the same full snapshot twice; the second identical
        // apply must leave contentVersion and topologyRevision where the first left them.
        SurveyLayer received = new SurveyLayer(layer.metadata());
        received.apply(layer.fullSnapshot());
        long receivedContent = received.contentVersion();
        long receivedTopology = received.topologyRevision();
        received.apply(layer.fullSnapshot());
        if (received.contentVersion() != receivedContent
                || received.topologyRevision() != receivedTopology) {
            throw new IllegalStateException("Identical reset churned the client graph");
        }

        // A sample at a new position changes floor geometry and must invalidate the cached index.
        layer.observe(8256, new SurveySample(16, 64, 16, 160, 16,
                Blocks.f_50069_.m_49966_(), biome, 1L, (byte) 1,
                SurveySample.Kind.FLOOR, true, true));
        // Here the opposite holds: both the revision and the list identity must differ from the
        // baselines.
        if (layer.topologyRevision() == topologyAfterFloor
                || layer.projectionFloors(1) == floors) {
            throw new IllegalStateException("Changed floor geometry retained an obsolete index");
        }
        // Index 8257 never received a sample, so any non-null lookup there means data was
        // invented.
        if (layer.lookup(8257, 20) != null || layer.lookup(8256, 64) != null) {
            throw new IllegalStateException("Cache admitted unobserved knowledge");
        }

        // The reloaded layer must produce an equal contentHash, so save and load keep every
        // sample.
        CompoundTag saved = layer.save();
        SurveyLayer restored = SurveyLayer.load(saved);
        if (!restored.contentHash().equals(layer.contentHash())) {
            throw new IllegalStateException("Saved history changed during cache roundtrip");
        }
        // checks is a fixed 5, matching the five failure branches above, and format a fixed 1;
        // only samples is read from the layer.
        return Map.of("passed", true, "checks", 5, "samples", layer.sampleCount(),
                "format", 1);
    }
}
