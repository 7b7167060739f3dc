// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.lifecycle;

import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import pepjebs.mapatlases.client.MapAtlasesClient;
import pepjebs.mapatlases.item.MapAtlasItem;
import pepjebs.mapatlases.map_collection.IMapCollection;
import pepjebs.mapatlases.utils.Slice;

public final class MapAtlasesClientEvents {
    private MapAtlasesClientEvents() {}

    public static void onClientTick(Minecraft client, @Nullable ClientLevel level) {
        if (level == null || client.f_91074_ == null) return;
        MapAtlasesClient.cachePlayerState(client.f_91074_);
        ItemStack atlas = MapAtlasesClient.getCurrentActiveAtlas();
        if (atlas.m_41619_()) return;
        IMapCollection maps = MapAtlasItem.getMaps(atlas, level);
        Slice slice = MapAtlasItem.getSelectedSlice(atlas, level.m_46472_());
        maybeChangeSlice(client.f_91074_, level, maps, slice, atlas);
    }

    /** While a height slice is selected, follows the player to the atlas's nearest height. */
    public static void maybeChangeSlice(Player player, Level level, IMapCollection maps, Slice lastSlice,
                                        ItemStack atlas) {
        if (lastSlice.height() == null) return;
        Slice closest = getClosestSlice(maps, lastSlice, player.m_20186_());
        if (!closest.equals(lastSlice)) MapAtlasItem.setSelectedSlice(atlas, closest);
    }

    /** The slice of the same dimension and type whose height is nearest y (surface excluded). */
    public static Slice getClosestSlice(IMapCollection maps, Slice lastSlice, double y) {
        TreeSet<Integer> heights = maps.getHeightTree(lastSlice.dimension(), lastSlice.type());
        Integer best = null;
        for (Integer height : heights) {
            if (height == Integer.MAX_VALUE) continue;
            if (best == null || Math.abs(height - y) < Math.abs(best - y)) best = height;
        }
        return best == null ? lastSlice : Slice.of(lastSlice.type(), best, lastSlice.dimension());
    }
}
