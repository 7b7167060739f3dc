// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.integration;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ColumnPos;

import pepjebs.mapatlases.utils.Slice;

/** Xaero's waypoint files are not available here; the waypoint columns are passed in. */
public final class XaeroMinimapCompat {
    private XaeroMinimapCompat() {}

    /** Places each waypoint column at the slice's height (the top for a surface slice). */
    public static List<BlockPos> loadXaeroWaypoints(Slice slice, List<ColumnPos> waypoints) {
        int y = slice.heightOrTop();
        List<BlockPos> result = new ArrayList<>(waypoints.size());
        for (ColumnPos column : waypoints) {
            result.add(new BlockPos(column.f_140723_(), y, column.f_140724_()));
        }
        return result;
    }
}
