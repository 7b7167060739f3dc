/*
 * Works out, for one block column and a point inside it, the vertical gap around a query height:
 * the nearest collision surface below and above and the first fluid met on the way down, all in
 * sixteenths of a block. inspect does the core scan, reading only collision boxes that cover the
 * point's local x/z, and spaceAbove calls it repeatedly to climb past solid parts. visibleFloor
 * and visibleWallFace cast rays from the eyes to decide whether a column's floor or a wall face
 * can be seen, the wall case also needing unbroken collision between two heights. The other
 * helpers snap feet heights, clip an observation window to a column, compare 16-block cells and
 * order offsets in a square spiral. The class keeps no state.
 */
package org.cysalor.bettermapatlases.dynamic;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Pure geometry and visibility helpers. */
public final class SurveyGeometry {
    /**
     * Tolerance for heights and box edges; a height within it of a box top counts as above that
     * box, so a point resting on a surface is not treated as inside it.
     */
    private static final double EPSILON = 1.0e-5;

    private SurveyGeometry() {
    }

    /**
     * Gap around a query height in sixteenths, minY16 inclusive and maxY16 exclusive. When
     * lowerKnown or upperKnown is false, that bound is only the edge of the search window and the
     * matching block and position are null. For a point inside a collision box, solidAtQuery is
     * true, the bounds are that box and floorY16 is its top. When fluid is null, fluidSurfaceY16
     * carries no fluid height.
     */
    public record Column(int minY16,
                         int maxY16,
                         int floorY16,
                         boolean lowerKnown,
                         boolean upperKnown,
                         boolean solidAtQuery,
                         BlockState floor,
                         BlockPos floorPosition,
                         BlockState ceiling,
                         BlockPos ceilingPosition,
                         BlockState fluid,
                         BlockPos fluidPosition,
                         int fluidSurfaceY16) {
        public boolean structuralRoof() {
            // An unknown ceiling is never a roof, and a known one counts only if its state is not
            // in BlockTags.f_13035_.
            return upperKnown && ceiling != null && !ceiling.m_204336_(BlockTags.f_13035_);
        }

        public boolean contains(int y16) {
            // Half-open test: a column from 1024 to 1040 contains 1039 but not 1040.
            return y16 >= minY16 && y16 < maxY16;
        }

        public boolean hasFloorSpace() {
            // A point inside a solid box never has floor space; otherwise the gap must be
            // unbounded above or at least SurveyProjection.MIN_PASSAGE_Y16 sixteenths from floor
            // to ceiling.
            return !solidAtQuery && (!upperKnown || maxY16 - floorY16 >= SurveyProjection.MIN_PASSAGE_Y16);
        }
    }

    /**
     * localX and localZ are the point's offsets within block (x, z) and are compared directly
     * against collision boxes. fixedRange goes through Mth.m_14045_ with bounds 1 and 32 and sets
     * how many blocks above and below y are searched.
     */
    public static Column inspect(BlockGetter world, int x, int z, double localX, double localZ, double y, int fixedRange) {
        int range = Mth.m_14045_(fixedRange, 1, 32);
        double searchMinimum = Math.max(world.m_141937_(), y - range);
        double searchMaximum = Math.min(world.m_151558_(), y + range);
        // The window is y plus or minus range, trimmed by world.m_141937_() and world.m_151558_();
        // if trimming leaves nothing there is no column.
        if (searchMaximum <= searchMinimum) {
            return null;
        }

        int baseBlockY = Mth.m_14107_(y);
        BlockPos basePosition = new BlockPos(x, baseBlockY, z);
        BlockState baseState = world.m_8055_(basePosition);
        // A y inside a box of its own block makes that box the whole column, e.g. y 64.3 over a
        // bottom slab box from 0 to 0.5 at block 64 gives 1024 to 1032.
        AABB container = containing(baseState, world, basePosition, localX, localZ, y);
        if (container != null) {
            int minimum = fixed16(baseBlockY + container.f_82289_);
            int maximum = fixed16(baseBlockY + container.f_82292_);
            return new Column(minimum, maximum, maximum, true, true, true,
                    baseState, basePosition, baseState, basePosition, null, null, minimum);
        }

        // Without a hit in a direction, that bound stays at the window edge and is marked unknown.
        double floorHeight = searchMinimum;
        double ceilingHeight = searchMaximum;
        boolean lowerKnown = false;
        boolean upperKnown = false;
        BlockState floor = null;
        BlockPos floorPosition = null;
        BlockState ceiling = null;
        BlockPos ceilingPosition = null;
        BlockState fluid = null;
        BlockPos fluidPosition = null;
        double fluidSurface = searchMinimum;

        // Scans down from the query block itself and stops at the first block with a box top at or
        // below y.
        for (int blockY = baseBlockY; blockY >= Math.floor(searchMinimum); blockY--) {
            BlockPos position = new BlockPos(x, blockY, z);
            BlockState state = blockY == baseBlockY ? baseState : world.m_8055_(position);
            double top = highestBelow(state, world, position, localX, localZ, y);
            FluidState fluidState = state.m_60819_();
            // Only the first fluid counts, and only if its surface is above the window bottom and
            // above any box top in the same block, so fluid level with the floor is ignored. The
            // scan breaks at the floor, so fluid below it is never seen.
            if (fluid == null && !fluidState.m_76178_()) {
                double surface = blockY + fluidState.m_76155_(world, position);
                boolean submerged = surface > searchMinimum && (Double.isNaN(top) || surface > top + EPSILON);
                if (submerged) {
                    fluid = fluidState.m_76188_();
                    fluidPosition = position;
                    fluidSurface = surface;
                }
            }
            // Tops a hair below the window bottom still count, so a floor lying exactly on the
            // window edge is kept.
            if (!Double.isNaN(top) && top >= searchMinimum - EPSILON) {
                floorHeight = top;
                lowerKnown = true;
                floor = state;
                floorPosition = position;
                break;
            }
        }

        // The bound subtracts EPSILON so a window ending exactly on a block boundary does not read
        // the block above it.
        for (int blockY = baseBlockY; blockY <= Math.floor(searchMaximum - EPSILON); blockY++) {
            BlockPos position = new BlockPos(x, blockY, z);
            BlockState state = blockY == baseBlockY ? baseState : world.m_8055_(position);
            double bottom = lowestAbove(state, world, position, localX, localZ, y);
            if (!Double.isNaN(bottom) && bottom <= searchMaximum + EPSILON) {
                ceilingHeight = bottom;
                upperKnown = true;
                ceiling = state;
                ceilingPosition = position;
                break;
            }
        }

        int minimumY16 = fixed16(floorHeight);
        int maximumY16 = fixed16(ceilingHeight);
        // Floor and ceiling in the same sixteenth leave no gap and give null.
        if (maximumY16 <= minimumY16) {
            return null;
        }
        // floorY16 equals minY16 here, whereas the solid case uses the box top.
        return new Column(minimumY16, maximumY16, minimumY16, lowerKnown, upperKnown, false,
                floor, floorPosition, ceiling, ceilingPosition, fluid, fluidPosition, fixed16(fluidSurface));
    }

    /**
     * Returns null when no gap with floor space turns up below feetY plus the range, trimmed by
     * world.m_151558_(), or when inspect gives null on the way.
     */
    public static Column spaceAbove(BlockGetter world, int x, int z, double localX, double localZ, Column solidColumn, double feetY, int fixedRange) {
        double maximumY = Math.min(world.m_151558_(), feetY + Mth.m_14045_(fixedRange, 1, 32));
        // Starts one sixteenth above the solid top: maxY16 1032 gives 64.5625.
        double candidateY = solidColumn.maxY16() / 16.0 + 0.0625;
        while (candidateY < maximumY) {
            Column next = inspect(world, x, z, localX, localZ, candidateY, fixedRange);
            if (next == null) {
                return null;
            }
            if (next.hasFloorSpace()) {
                return next;
            }
            // Each step advances by at least one sixteenth, so the loop ends at maximumY even if
            // maxY16 does not grow.
            candidateY = Math.max(candidateY + 0.0625, next.maxY16() / 16.0 + 0.0625);
        }
        return null;
    }

    /** Returns true when the ray reaches the target unobstructed or only hits the allowed block position. */
    public static boolean visible(BlockGetter world, Vec3 eyes, Vec3 target, Entity entity, BlockPos allowedHit) {
        // The ray uses collision shapes and ignores fluids, so water does not block sight.
        BlockHitResult result = world.m_45547_(new ClipContext(eyes, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        // allowedHit lets a ray that stops on the target's own block still count as seen.
        return result.m_6662_() == HitResult.Type.MISS || (allowedHit != null && allowedHit.equals(result.m_82425_()));
    }

    public static boolean visibleFloor(BlockGetter world, Vec3 eyes, Column column, double x, double z, Entity entity) {
        double standing = column.floorY16() / 16.0;
        // Aims just above the floor surface and allows a hit on the floor block itself, since the
        // ray may clip its top.
        if (visible(world, eyes, new Vec3(x, standing + 0.03, z), entity, column.floorPosition())) {
            return true;
        }
        double headroom = column.maxY16() / 16.0 - standing;
        // The fallback aims halfway up the headroom, at most 1.5 blocks up: floor 64 and ceiling
        // 65 give 64.5. With no headroom, as in a solid column whose floor is its top, it is
        // skipped and the result is false.
        double fallbackY = standing + Math.min(1.5, headroom / 2.0);
        return fallbackY > standing && visible(world, eyes, new Vec3(x, fallbackY, z), entity, null);
    }

    public record WallFace(BlockState state, BlockPos position) {
    }

    /**
     * Gives the struck block only when the ray hits inside the target's own x/z column, within
     * range of localY, and collision runs unbroken from localY to the hit height; otherwise null.
     */
    public static WallFace visibleWallFace(BlockGetter world, Vec3 eyes, Vec3 target, Entity entity, double localY, int fixedRange) {
        BlockHitResult result = world.m_45547_(new ClipContext(eyes, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        int blockX = Mth.m_14107_(target.f_82479_);
        int blockZ = Mth.m_14107_(target.f_82481_);
        BlockPos hit = result.m_82425_();
        // A miss or a hit in a neighbouring column means the target's own column did not stop the
        // ray.
        if (result.m_6662_() != HitResult.Type.BLOCK || hit.m_123341_() != blockX || hit.m_123343_() != blockZ) {
            return null;
        }
        double hitY = result.m_82450_().f_82480_;
        // The offsets within the block come from target, so continuousCollision tests the same
        // point the ray aimed at.
        if (Math.abs(hitY - localY) > Mth.m_14045_(fixedRange, 1, 32)
                || !continuousCollision(world, blockX, blockZ, target.f_82479_ - blockX, target.f_82481_ - blockZ, localY, hitY)) {
            return null;
        }
        return new WallFace(world.m_8055_(hit), hit.m_7949_());
    }

    /**
     * Walks up block by block from the lower to the higher height, raising first through every
     * covering box that starts at or below it; true once first reaches the higher height.
     */
    private static boolean continuousCollision(BlockGetter world, int x, int z, double localX, double localZ, double start, double end) {
        double first = Math.min(start, end);
        double last = Math.max(start, end);
        for (int y = Mth.m_14107_(first); y <= Mth.m_14107_(last); y++) {
            BlockPos position = new BlockPos(x, y, z);
            List<AABB> boxes = world.m_8055_(position).m_60742_(world, position, CollisionContext.m_82749_()).m_83299_();
            boolean changed;
            // Boxes need not come in height order, so the pass repeats until none extends first; a
            // higher box may only become reachable after a lower one is applied.
            do {
                changed = false;
                for (AABB box : boxes) {
                    double minimum = y + box.f_82289_;
                    double maximum = y + box.f_82292_;
                    if (covers(box, localX, localZ) && minimum <= first + EPSILON && maximum > first) {
                        first = maximum;
                        changed = true;
                    }
                }
            } while (changed && first < last - EPSILON);
            // Example: from 64.0 to 65.8 over full blocks at 64 and 65, first rises to 65, then
            // 66, and the check passes.
            if (first >= last - EPSILON) {
                return true;
            }
            // Stopping below this block's top means a gap, e.g. a bottom slab at 64 leaves first
            // at 64.5 and the result is false.
            if (first < y + 1 - EPSILON) {
                return false;
            }
        }
        return false;
    }

    /**
     * Heights become sixteenths of a block: 64.5 gives 1032.
     */
    public static int fixed16(double locatedY) {
        return Mth.m_14107_(locatedY * 16.0);
    }

    /**
     * Shifting block coordinates right by 4 compares 16-block cells: 15 and 16 fall in cells 0 and
     * 1, and -1 and 0 in cells -1 and 0.
     */
    static boolean sameSurfaceChunk(double firstX, double firstZ, double secondX, double secondZ) {
        return Mth.m_14107_(firstX) >> 4 == Mth.m_14107_(secondX) >> 4
                && Mth.m_14107_(firstZ) >> 4 == Mth.m_14107_(secondZ) >> 4;
    }

    static int supportAnchor(Column column, int feetY16) {
        // Feet exactly at the fluid surface count as not submerged.
        boolean submerged = column.fluid() != null && feetY16 < column.fluidSurfaceY16();
        // Snaps to the floor only when the feet are not below a fluid surface and sit between one
        // sixteenth below the floor and 24 sixteenths (1.5 blocks) above it.
        if (!submerged && column.lowerKnown() && feetY16 - column.floorY16() >= -1 && feetY16 - column.floorY16() <= 24) {
            return column.floorY16();
        }
        // Otherwise the feet round down to a half-block step. floorDiv keeps negatives downward:
        // -3 gives -8.
        return Math.floorDiv(feetY16, 8) * 8;
    }

    public record ObservedWindow(int minimumY16, int maximumY16) {
    }

    /**
     * configuredBlocks goes through Mth.m_14045_ with bounds 0 and 4 and becomes a radius in
     * sixteenths; the window is then cut to the column and is null when nothing remains, as for a
     * witness at the column top with radius 0.
     */
    public static ObservedWindow observedWindow(Column column, int witnessY16, int configuredBlocks) {
        int radius = Mth.m_14045_(configuredBlocks, 0, 4) * 16;
        int minimum = Math.max(column.minY16(), witnessY16 - radius);
        // The +1 keeps the witness's own sixteenth when the radius is 0, because the maximum is
        // exclusive. A witness at 1000 gives 1000 to 1001.
        int maximum = Math.min(column.maxY16(), witnessY16 + radius + 1);
        return minimum < maximum ? new ObservedWindow(minimum, maximum) : null;
    }

    /**
     * Maps an index to a square spiral around the origin. Ring r holds indices (2r-1)^2 through
     * (2r+1)^2-1, walked along x = r, z = r, x = -r, then z = -r: index 1 gives (1, 0), 8 gives
     * (1, -1), and 9 opens ring 2 at (2, -1).
     */
    static long spiral(int index) {
        if (index == 0) {
            return 0L;
        }
        // For index 9, (sqrt 10 - 1) / 2 is about 1.08, which rounds up to ring 2.
        int ring = (int) Math.ceil((Math.sqrt(index + 1.0) - 1.0) / 2.0);
        int sideLength = ring * 2;
        int ringIndex = index - (sideLength - 1) * (sideLength - 1);
        int x;
        int z;
        if (ringIndex < sideLength) {
            x = ring;
            z = -ring + 1 + ringIndex;
        } else if (ringIndex < sideLength * 2) {
            x = ring - 1 - (ringIndex - sideLength);
            z = ring;
        } else if (ringIndex < sideLength * 3) {
            x = -ring;
            z = ring - 1 - (ringIndex - sideLength * 2);
        } else {
            x = -ring + 1 + (ringIndex - sideLength * 3);
            z = -ring;
        }
        // x goes in the high 32 bits; masking z stops a negative z from sign-extending over them.
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    /**
     * x and z share the boxes' block-local frame; EPSILON widens every edge so a point on a box
     * boundary counts as covered.
     */
    private static boolean covers(AABB box, double x, double z) {
        return x > box.f_82288_ - EPSILON && x < box.f_82291_ + EPSILON && z > box.f_82290_ - EPSILON && z < box.f_82293_ + EPSILON;
    }

    /**
     * A y at a box top counts as outside the box; states for which m_60795_ is true are not
     * checked.
     */
    private static AABB containing(BlockState state, BlockGetter world, BlockPos position, double x, double z, double y) {
        if (state.m_60795_()) {
            return null;
        }
        for (AABB box : state.m_60742_(world, position, CollisionContext.m_82749_()).m_83299_()) {
            if (covers(box, x, z) && y >= position.m_123342_() + box.f_82289_ - EPSILON && y < position.m_123342_() + box.f_82292_ - EPSILON) {
                return box;
            }
        }
        return null;
    }

    /**
     * Highest top among covering boxes at or below y, or NaN when none qualifies.
     */
    private static double highestBelow(BlockState state, BlockGetter world, BlockPos position, double x, double z, double y) {
        double result = Double.NaN;
        if (state.m_60795_()) {
            return result;
        }
        for (AABB box : state.m_60742_(world, position, CollisionContext.m_82749_()).m_83299_()) {
            double top = position.m_123342_() + box.f_82292_;
            if (covers(box, x, z) && top <= y + EPSILON && (Double.isNaN(result) || top > result)) {
                result = top;
            }
        }
        return result;
    }

    /**
     * Lowest bottom among covering boxes at or above y, or NaN when none qualifies.
     */
    private static double lowestAbove(BlockState state, BlockGetter world, BlockPos position, double x, double z, double y) {
        double result = Double.NaN;
        if (state.m_60795_()) {
            return result;
        }
        for (AABB box : state.m_60742_(world, position, CollisionContext.m_82749_()).m_83299_()) {
            double bottom = position.m_123342_() + box.f_82289_;
            if (covers(box, x, z) && bottom >= y - EPSILON && (Double.isNaN(result) || bottom < result)) {
                result = bottom;
            }
        }
        return result;
    }
}
