/*
 * Holds one surveyed column sample, with every height in sixteenths of a block, and rejects any
 * sample whose values break its rules when it is built. The observed interval must be non-empty
 * and lie inside the geometry interval. displayY16 raises the height of a fluid sample to its
 * surface without moving floorY16. withObservedRange copies a sample with a new observed interval,
 * and sameGeometryAndAppearance compares every field except that interval. fixed16 turns a block
 * height into sixteenths by flooring.
 */
package org.cysalor.bettermapatlases.dynamic;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One surveyed column sample, with heights in sixteenths of a block.
 *
 * <p>The exact column is known only for {@code [observedMinY16, observedMaxY16)}. The
 * structural boundaries may be further above/below and are retained separately.
 */
public record SurveySample(
        int observedMinY16,
        int observedMaxY16,
        int geometryMinY16,
        int geometryMaxY16,
        int floorY16,
        BlockState state,
        ResourceLocation biome,
        long position,
        byte vanillaShade,
        Kind kind,
        boolean lowerBoundaryKnown,
        boolean upperBoundaryKnown) {

    public enum Kind {
        FLOOR,
        WALL,
        FLUID,
        /** Only a shallow visible-opening cue; never claims the column's actual height. */
        OPEN_DEPTH
    }

    /**
     * Both intervals are half-open. With geometry [0, 32), an observation of [0, 32) passes, while
     * [0, 40) or [8, 8) throws.
     */
    public SurveySample {
        if (geometryMinY16 >= geometryMaxY16 || observedMinY16 >= observedMaxY16
                || observedMinY16 < geometryMinY16 || observedMaxY16 > geometryMaxY16) {
            throw new IllegalArgumentException(
                    "Observation must be a nonempty interval inside its geometry");
        }
        Objects.requireNonNull(biome, "biome");
        Objects.requireNonNull(kind, "kind");
        // Only OPEN_DEPTH samples may have a null state, so code that reads state has to allow for
        // null.
        if (state == null && kind != Kind.OPEN_DEPTH) {
            throw new IllegalArgumentException(
                    "Only an open-depth cue may omit its block state");
        }

        // The shade is a byte, so it is checked against 0..3 directly.
        if (vanillaShade < 0 || vanillaShade > 3) {
            throw new IllegalArgumentException("Shade must be a brightness id 0..3");
        }
    }

    /**
     * The interval is half-open: for [0, 32), 31 is inside and 32 is not.
     */
    public boolean contains(int viewY16) {
        return observedMinY16 <= viewY16 && viewY16 < observedMaxY16;
    }

    /** Height used for fluid appearance while preserving the real floor. */
    public int displayY16() {
        // The surface is the block Y taken from the packed position plus the fluid state's amount,
        // in sixteenths. For example, Y 10 plus 0.5 gives fixed16(10.5) = 168. A floor at 170
        // would still win because of Math.max.
        if (kind == Kind.FLUID && state != null && !state.m_60819_().m_76178_()) {
            int surfaceY16 = fixed16(BlockPos.m_122022_(position).m_123342_()
                    + state.m_60819_().m_76182_());
            return Math.max(floorY16, surfaceY16);
        }
        return floorY16;
    }

    /**
     * Goes back through the constructor, so an empty range or one outside the geometry throws
     * here.
     */
    public SurveySample withObservedRange(int minY16, int maxY16) {
        return new SurveySample(minY16, maxY16, geometryMinY16, geometryMaxY16, floorY16,
                state, biome, position, vanillaShade, kind, lowerBoundaryKnown, upperBoundaryKnown);
    }

    /**
     * Leaves out the observed range. A null other gives false, and state goes through
     * Objects.equals because it may be null.
     */
    public boolean sameGeometryAndAppearance(SurveySample other) {
        return other != null
                && geometryMinY16 == other.geometryMinY16
                && geometryMaxY16 == other.geometryMaxY16
                && floorY16 == other.floorY16
                && Objects.equals(state, other.state)
                && biome.equals(other.biome)
                && position == other.position
                && vanillaShade == other.vanillaShade
                && kind == other.kind
                && lowerBoundaryKnown == other.lowerBoundaryKnown
                && upperBoundaryKnown == other.upperBoundaryKnown;
    }

    /**
     * Rounds down, not toward zero: -0.01 becomes floor(-0.16) = -1. NaN, infinities and
     * out-of-range values throw before the cast, because the cast would otherwise clamp them
     * without any error.
     */
    public static int fixed16(double y) {
        double scaled = Math.floor(y * 16.0);
        if (!Double.isFinite(scaled) || scaled < Integer.MIN_VALUE || scaled > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Height cannot be represented in sixteenths");
        }
        return (int) scaled;
    }
}
