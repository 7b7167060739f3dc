/*
 * Runs fixed geometry cases against fresh in-memory block fixtures and calls into SurveyGeometry.
 * Each require throws IllegalStateException on the first failure, so a normal return means every
 * case held. When a group of checks succeeds, its description is added to passed. The result map
 * reports that list and how many block reads the shaft fixture used. Fixture counts those reads so
 * the deep-shaft scan can be checked against a fixed limit.
 */
package org.cysalor.bettermapatlases.dynamic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * Deterministic collision and sparse-observation cases run against an in-memory block
 * fixture; they leave no residual state.
 */
public final class SurveySamplingChecks {
    private SurveySamplingChecks() {
    }

    public static Map<String, Object> run() {
        List<String> passed = new ArrayList<>();

        // The blocks at y=-1 and y=6 bracket a bottom slab at y=2. With the eye at 0.0625, the
        // column runs from 0 (the top of y=-1) to 32 (the slab's underside). With the eye at
        // 2.5625, it runs from 40 (the slab's top at 2.5) to 96 (6*16).
        Fixture small = new Fixture();
        small.put(0, -1, 0, Blocks.f_50069_.m_49966_());
        small.put(0, 2, 0, Blocks.f_50398_.m_49966_()
                .m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM));
        small.put(0, 6, 0, Blocks.f_50069_.m_49966_());
        SurveyGeometry.Column low = inspect(small, 0.0625);
        SurveyGeometry.Column high = inspect(small, 2.5625);
        require(low.minY16() == 0 && low.maxY16() == 32, "lower slab room interval");
        require(high.minY16() == 40 && high.maxY16() == 96, "upper slab support interval");
        require(!high.contains(0) && !low.contains(40), "thin floor immediately separates anchors");

        // Asking for a window around 0 is still limited by the column, so it ends at the slab's
        // underside, 32.
        SurveyGeometry.ObservedWindow lowWindow = SurveyGeometry.observedWindow(low, 0, 4);
        require(lowWindow.minimumY16() == 0 && lowWindow.maximumY16() == 32,
                "witness clipped by slab");
        // 2.25 is 36 sixteenths, which lies within the slab's 32..40. The query has to report
        // solid rather than skip up to the room above.
        require(inspect(small, 2.25).solidAtQuery(), "solid query does not tunnel to a room above");
        // 1.3125 is 21 sixteenths, inside the lower room. A view height of 20 still anchors to
        // that room's support at 0.
        require(SurveyGeometry.supportAnchor(inspect(small, 1.3125), 20) == 0,
                "jump keeps local support anchor");
        passed.add("stacked rooms inside one small height band, slab fractions, solid query "
                + "and jump anchor");

        Fixture rampFixture = new Fixture();
        // Column x is filled from 60 up to 64+x, so its top surface is at 65+x, and a single block
        // sits at 69+x. At x=12 the surface is 77, which is 1232 sixteenths.
        for (int x = 0; x <= 20; x++) {
            for (int y = 60; y < 65 + x; y++) {
                rampFixture.put(x, y, 0, Blocks.f_50069_.m_49966_());
            }
            rampFixture.put(x, 69 + x, 0, Blocks.f_50069_.m_49966_());
        }
        Vec3 eye = new Vec3(0.5, 66.62, 0.5);
        SurveyGeometry.Column support =
                SurveyGeometry.inspect(rampFixture, 12, 0, 0.5, 0.5, 65.0625, 32);
        SurveyGeometry.Column uphill =
                SurveyGeometry.spaceAbove(rampFixture, 12, 0, 0.5, 0.5, support, 65.0, 32);
        require(support.solidAtQuery() && uphill != null && uphill.floorY16() == 1232,
                "uphill floor above avatar height found");
        require(SurveyGeometry.visibleFloor(
                        rampFixture, eye, uphill, 12.5, 0.5, null),
                "visible air over an uphill tread accepted");
        SurveyGeometry.ObservedWindow rampWindow =
                SurveyGeometry.observedWindow(uphill, uphill.floorY16(), 4);
        require(rampWindow.minimumY16() == 1232,
                "slope witness belongs to local surface height");
        // Filling column 1 from 65 to 78 puts a solid wall between the eye at x 0.5 and the tread
        // at x 12.5.
        for (int y = 65; y <= 78; y++) {
            rampFixture.put(1, y, 0, Blocks.f_50069_.m_49966_());
        }
        require(!SurveyGeometry.visibleFloor(
                        rampFixture, eye, uphill, 12.5, 0.5, null),
                "closed foreground wall still hides uphill room");
        passed.add("sloping cave picks local higher floor, keeps its height, and still rejects a sealed room");

        Fixture stairs = new Fixture();
        // The floors at the two half-block points must be 8 and 16. Comparing them as a set does
        // not fix which half holds the step.
        stairs.put(0, 0, 0, Blocks.f_50086_.m_49966_()
                .m_61124_(StairBlock.f_56841_, Direction.NORTH));
        SurveyGeometry.Column northPoint = SurveyGeometry.inspect(stairs, 0, 0, 0.5, 0.25, 2.0625, 32);
        SurveyGeometry.Column southPoint = SurveyGeometry.inspect(stairs, 0, 0, 0.5, 0.75, 2.0625, 32);
        require(Set.of(northPoint.floorY16(), southPoint.floorY16()).equals(Set.of(8, 16)),
                "stair fractional support");

        Fixture trapdoor = new Fixture();
        trapdoor.put(0, -1, 0, Blocks.f_50069_.m_49966_());
        trapdoor.put(0, 2, 0, Blocks.f_50216_.m_49966_());
        // The block at y=2 caps the room at 32. Support on top of it is at 35, which is 2*16+3.
        require(inspect(trapdoor, 0.0625).maxY16() == 32, "closed trapdoor ceiling");
        require(inspect(trapdoor, 2.25).minY16() == 35, "three-sixteenths trapdoor support");
        passed.add("stairs and thin trapdoor collision shapes retain exact support heights");

        Fixture wall = new Fixture();
        for (int y = -1; y <= 3; y++) wall.put(0, y, 0, Blocks.f_50069_.m_49966_());
        Vec3 wallEye = new Vec3(-2.5, 1.62, 0.5);
        Vec3 behind = new Vec3(2.5, 0.03, 0.5);
        require(!SurveyGeometry.visible(wall, wallEye, behind, null, null), "sealed neighbor not observed");
        // With (0,1,0) given as the last argument, a point inside that wall block counts as
        // observed.
        require(SurveyGeometry.visible(wall, wallEye, new Vec3(0.5, 1.5, 0.5), null, new BlockPos(0, 1, 0)),
                "front wall itself can be observed");
        // Swaps in a different state at the same positions; a ray must still not pass through it.
        for (int y = -1; y <= 3; y++) wall.put(0, y, 0, Blocks.f_50058_.m_49966_());
        require(!SurveyGeometry.visible(wall, wallEye, behind, null, null), "glass separates exploration");
        // Setting y 0..2 to the state the fixture returns for unset positions opens a gap in the
        // wall.
        for (int y = 0; y <= 2; y++) wall.put(0, y, 0, Blocks.f_50016_.m_49966_());
        require(SurveyGeometry.visible(wall, wallEye, behind, null, null), "actual opening admits visible neighbor");
        passed.add("sealed same-height room and glass reject LOS; only an actual opening admits it");

        // A vertically continuous foreground wall is one coherent color slice. The
        // ray-traced front face, not a separately launched straight target ray, chooses
        // that slice.
        Fixture streak = new Fixture();
        streak.put(11, 65, 0, Blocks.f_50069_.m_49966_());
        streak.put(11, 66, 0, Blocks.f_50501_.m_49966_());
        streak.put(13, 65, 0, Blocks.f_50504_.m_49966_());
        Vec3 streakEye = new Vec3(0.5, 66.62, 0.5);
        Vec3 streakTarget = new Vec3(11.5, 65.99, 0.5);
        // A straight ray to (11.5, 65.99) ends in the block at y=66 rather than the target block
        // y=65, so visible must return false here.
        require(!SurveyGeometry.visible(
                        streak, streakEye, streakTarget, null, new BlockPos(11, 65, 0)),
                "regression fixture hits a different Y block on the target wall");
        SurveyGeometry.WallFace streakFace = SurveyGeometry.visibleWallFace(
                streak, streakEye, streakTarget, null, 65.0625, 32);
        require(streakFace != null
                        && streakFace.position().equals(new BlockPos(11, 66, 0))
                        && streakFace.state().m_60713_(Blocks.f_50501_),
                "continuous tall wall paints the actually visible face");
        // 1040..1056 is exactly the block at y=65 (65*16 to 66*16), so the face correction leaves
        // the column slice where it was.
        SurveyGeometry.Column streakSlice =
                SurveyGeometry.inspect(streak, 11, 0, 0.5, 0.5, 65.0625, 32);
        require(streakSlice.minY16() == 1040 && streakSlice.maxY16() == 1056,
                "front-face correction keeps the original local wall slice");
        // The targets at x=13.5 are behind the x=11 wall. Neither a wall face nor the floor there
        // may be reported.
        require(SurveyGeometry.visibleWallFace(
                        streak, streakEye, new Vec3(13.5, 65.99, 0.5), null, 65.0625, 32) == null
                        && !SurveyGeometry.visible(
                        streak, streakEye, new Vec3(13.5, 65.03, 0.5), null, null),
                "front wall still hides the neighboring red wall and room floor");
        Fixture gapStreak = new Fixture();
        // A bottom slab at y=65 leaves open space from 65.5 up to 66. The face at y=66 must
        // therefore not be joined to the lower slice.
        gapStreak.put(1, 65, 0, Blocks.f_50398_.m_49966_()
                .m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM));
        gapStreak.put(1, 66, 0, Blocks.f_50501_.m_49966_());
        require(SurveyGeometry.visibleWallFace(
                        gapStreak, streakEye, new Vec3(1.5, 65.49, 0.5),
                        null, 65.0625, 32) == null,
                "a gap does not join an upper face to the lower wall slice");
        passed.add("tall-wall eye-height hit retains its local slice and visible color without revealing a sealed neighbor");

        Fixture shaft = new Fixture();
        shaft.put(0, -50, 0, Blocks.f_50069_.m_49966_());
        // The only block is at y=-50, far below an eye at 10.0625. Both ends of the column stay
        // unknown and no floor is found.
        SurveyGeometry.Column deep = inspect(shaft, 10.0625);
        require(!deep.lowerKnown() && !deep.upperKnown() && deep.floor() == null,
                "scan endpoints stay unknown");
        // Fixture counts every state lookup, so this caps how far the scan reads.
        require(shaft.reads <= 70, "shaft scan is hard bounded");
        SurveyGeometry.ObservedWindow deepWindow =
                SurveyGeometry.observedWindow(deep, 160, 100);
        // The requested 100 does not widen the window: around 160 it only spans 96..225, roughly
        // four blocks either way.
        require(deepWindow.minimumY16() == 96 && deepWindow.maximumY16() == 225,
                "only actual plus-minus-four witness");
        require(deepWindow.maximumY16() - deepWindow.minimumY16()
                        < deep.maxY16() - deep.minY16(),
                "shaft geometry not exploration");
        passed.add("deep shaft retains unknown scan ends and a clipped observation window");

        Fixture finitePit = new Fixture();
        // The block at y=-13 puts the pit floor at -12, which is -192 sixteenths. That is within
        // reach of a scan from 4.0625.
        finitePit.put(2, -13, 0, Blocks.f_50069_.m_49966_());
        SurveyGeometry.Column pit = SurveyGeometry.inspect(finitePit, 2, 0, 0.5, 0.5, 4.0625, 32);
        SurveyGeometry.ObservedWindow pitWindow =
                SurveyGeometry.observedWindow(pit, 64, 4);
        Vec3 pitEye = new Vec3(-2.5, 4.62, 0.5);
        Vec3 pitFloor = new Vec3(2.5, -11.97, 0.5);
        Vec3 pitHole = new Vec3(2.5, 4.62, 0.5);
        require(pit.lowerKnown() && pit.floorY16() == -192,
                "visible pit floor within scan reach");
        require(pitWindow.minimumY16() == 0 && pitWindow.maximumY16() == 129,
                "visible deep appearance does not reveal the pit's unvisited heights");
        require(SurveyGeometry.visible(
                        finitePit, pitEye, pitFloor, null, null),
                "deep floor can be directly observed");
        // A block at (0,-4,0) sits on the downward path from the eye to the floor but not on the
        // level path to the hole at 4.62.
        finitePit.put(0, -4, 0, Blocks.f_50069_.m_49966_());
        require(!SurveyGeometry.visible(
                        finitePit, pitEye, pitFloor, null, null),
                "lip occludes the deep floor");
        require(SurveyGeometry.visible(
                        finitePit, pitEye, pitHole, null, null),
                "occluded floor may retain a visible opening cue");
        passed.add("deep visible floor appearance and occluded opening cue keep the same narrow observation heights");

        Fixture lagoon = new Fixture();
        lagoon.put(0, -10, 0, Blocks.f_50069_.m_49966_());
        // The stack from -9 to 2 rests on the block at -10, so the column's bottom is -144
        // (-9*16). Because that stack has a fluid, it is not treated as a roof, and the upper end
        // stays unknown.
        for (int y = -9; y <= 2; y++) lagoon.put(0, y, 0, Blocks.f_49990_.m_49966_());
        SurveyGeometry.Column water = inspect(lagoon, 0.0625);
        require(water.fluid() != null && water.fluid().m_60713_(Blocks.f_49990_), "visible water remains fluid color");
        require(!water.upperKnown() && water.minY16() == -144,
                "water is not a separating roof/floor");
        require(SurveyGeometry.supportAnchor(water, 0) == 0, "swimmer anchor follows real height");

        Fixture canopy = new Fixture();
        // A single block at y=3 above the eye; the check expects it not to count as a structural
        // roof.
        canopy.put(0, 3, 0, Blocks.f_50050_.m_49966_());
        require(!inspect(canopy, 0.0625).structuralRoof(), "leaf canopy does not select cave mode");
        passed.add("fluid medium does not split geometry or imply seabed observation; leaves do not classify a cave");

        Set<Long> ring = new HashSet<>();
        // 1089 is 33*33, the full square of radius 16. x is in the high 32 bits and z in the low
        // 32 bits. Each offset is bounded and none repeats, so the square is covered exactly once.
        for (int i = 0; i < 1089; i++) {
            long offset = SurveyGeometry.spiral(i);
            int x = (int) (offset >> 32);
            int z = (int) offset;
            require(Math.abs(x) <= 16 && Math.abs(z) <= 16, "spiral radius bound");
            require(ring.add(offset), "spiral never repeats an offset");
        }
        require(SurveyGeometry.spiral(0) == 0L
                && ring.size() == 1089,
                "avatar first and complete bounded queue");
        // Flooring gives -0.01 → -0.16 → -1, and -0.5 → -8.
        require(SurveyGeometry.fixed16(-0.01) == -1 && SurveyGeometry.fixed16(-0.5) == -8,
                "negative fixed-point floor");
        passed.add("avatar-first bounded round robin and negative fractional heights");

        // Columns group into 16-block cells: 15.9 and 16.0 fall in different cells. Across zero,
        // -0.1 and 0.1 differ because -0.1 floors into the cell starting at -16.
        require(SurveyGeometry.sameSurfaceChunk(0.1, 0.1, 15.9, 15.9),
                "walking does not restart surface work every block");
        require(!SurveyGeometry.sameSurfaceChunk(15.9, 0.1, 16.0, 0.1),
                "surface work renews at the next chunk");
        require(SurveyGeometry.sameSurfaceChunk(-15.9, -0.1, -0.1, -15.9)
                        && !SurveyGeometry.sameSurfaceChunk(-0.1, -0.1, 0.1, -0.1),
                "surface origins floor correctly across zero");
        passed.add("surface footprint remains stable during ordinary walking and renews at chunk boundaries");

        // The cases only write to their own fixtures, so worldWrites is reported as 0.
        return Map.of("passed", true, "checks", passed, "worldWrites", 0,
                "shaftBlockReads", shaft.reads);
    }

    private static SurveyGeometry.Column inspect(Fixture fixture, double eyeY) {
        // Always inspects column (0,0) at its center, passing 32 as the final argument.
        return SurveyGeometry.inspect(fixture, 0, 0, 0.5, 0.5, eyeY, 32);
    }

    private static void require(boolean condition, String check) {
        if (!condition) throw new IllegalStateException("Dynamic survey geometry check failed: " + check);
    }

    /**
     * An in-memory BlockGetter backed by a HashMap. Unset positions return the f_50016_ default
     * state, and block entities are always null.
     */
    private static final class Fixture implements BlockGetter {
        private final Map<BlockPos, BlockState> blocks = new HashMap<>();
        private int reads;

        private void put(int x, int y, int z, BlockState state) {
            blocks.put(new BlockPos(x, y, z), state);
        }

        @Override
        public BlockState m_8055_(BlockPos pos) {
            // The count includes fluid lookups, because m_6425_ goes through this method.
            reads++;
            return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_());
        }

        @Override
        public FluidState m_6425_(BlockPos pos) {
            return m_8055_(pos).m_60819_();
        }

        @Override
        public BlockEntity m_7702_(BlockPos pos) {
            return null;
        }

        @Override
        public int m_141928_() {
            return 384;
        }

        @Override
        public int m_141937_() {
            return -64;
        }
    }
}
