// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.map_collection;

import pepjebs.mapatlases.utils.MapDataHolder;
import pepjebs.mapatlases.utils.Slice;

/** A page position: the centre of the map tile plus the slice it belongs to. */
public record MapKey(int mapX, int mapZ, Slice slice) {

    public static MapKey of(MapDataHolder holder) {
        return new MapKey(holder.data.f_256718_, holder.data.f_256789_, holder.slice);
    }

    /** The key of the tile containing block (px, pz), using the vanilla map grid. */
    public static MapKey at(byte scale, int px, int pz, Slice slice) {
        return new MapKey(center(scale, px), center(scale, pz), slice);
    }

    static int center(byte scale, int coordinate) {
        int width = 128 << scale;
        return Math.floorDiv(coordinate + 64, width) * width + width / 2 - 64;
    }
}
