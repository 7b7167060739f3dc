// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.map_collection;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.jetbrains.annotations.Nullable;

import pepjebs.mapatlases.utils.MapDataHolder;
import pepjebs.mapatlases.utils.MapType;
import pepjebs.mapatlases.utils.Slice;

public interface IMapCollection {
    boolean add(int mapId, Level level);

    boolean remove(MapDataHolder holder);

    boolean hasId(int id);

    int getCount();

    byte getScale();

    List<MapDataHolder> getAll();

    List<MapDataHolder> selectSection(Slice slice);

    List<MapDataHolder> filterSection(Slice slice, Predicate<MapItemSavedData> predicate);

    @Nullable
    MapDataHolder select(MapKey key);

    @Nullable
    default MapDataHolder select(int x, int z, Slice slice) {
        return select(MapKey.at(getScale(), x, z, slice));
    }

    @Nullable
    MapDataHolder getClosest(double x, double z, Slice slice);

    /** Heights present for a dimension and type; a surface slice is stored as Integer.MAX_VALUE. */
    TreeSet<Integer> getHeightTree(ResourceKey<Level> dimension, MapType type);

    Collection<ResourceKey<Level>> getAvailableDimensions();
}
