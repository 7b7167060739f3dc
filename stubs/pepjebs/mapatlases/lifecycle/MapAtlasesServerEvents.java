// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.lifecycle;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector2i;

import pepjebs.mapatlases.config.MapAtlasesConfig;
import pepjebs.mapatlases.item.MapAtlasItem;
import pepjebs.mapatlases.map_collection.IMapCollection;
import pepjebs.mapatlases.map_collection.MapKey;
import pepjebs.mapatlases.utils.MapAtlasesAccessUtils;
import pepjebs.mapatlases.utils.MapDataHolder;
import pepjebs.mapatlases.utils.Slice;
import pepjebs.mapatlases.utils.TriState;

public final class MapAtlasesServerEvents {
    private MapAtlasesServerEvents() {}

    /** Map Atlases listens on Forge's bus: the atlas tick runs at the end of each player tick. */
    @SubscribeEvent
    public static void onPlayerTickEvent(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) onPlayerTick(event.player);
    }

    /**
     * Updates the pages around a player carrying an atlas and adds pages for uncovered tiles.
     * The discovering edges are the tile centres under the player and at discovery reach in the
     * four directions.
     */
    public static void onPlayerTick(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        ItemStack atlas = MapAtlasesAccessUtils.getAtlasFromPlayerByConfig(player);
        if (atlas.m_41619_()) return;
        Level level = player.m_9236_();
        IMapCollection maps = MapAtlasItem.getMaps(atlas, level);
        Slice slice = MapAtlasItem.getSelectedSlice(atlas, level.m_46472_());

        Set<Vector2i> discoveringEdges = getDiscoveringEdges(player, maps, slice);
        List<MapDataHolder> nearby = maps.filterSection(slice,
                data -> discoveringEdges.contains(new Vector2i(data.f_256718_, data.f_256789_)));
        if (!nearby.isEmpty()) {
            for (MapDataHolder holder : nearby) {
                MapAtlasesAccessUtils.updateMapDataAndSync(holder, serverPlayer, atlas, TriState.TRUE);
                discoveringEdges.remove(new Vector2i(holder.data.f_256718_, holder.data.f_256789_));
            }
        }
        for (Vector2i edge : discoveringEdges) {
            maybeCreateNewMapEntry(serverPlayer, atlas, maps, slice, edge.x, edge.y);
        }
    }

    private static Set<Vector2i> getDiscoveringEdges(Player player, IMapCollection maps, Slice slice) {
        int reach = slice.getDiscoveryReach();
        int px = (int) Math.floor(player.m_20185_());
        int pz = (int) Math.floor(player.m_20189_());
        Set<Vector2i> edges = new LinkedHashSet<>();
        int[][] offsets = {{0, 0}, {reach, 0}, {-reach, 0}, {0, reach}, {0, -reach}};
        for (int[] offset : offsets) {
            MapKey key = MapKey.at(maps.getScale(), px + offset[0], pz + offset[1], slice);
            edges.add(new Vector2i(key.mapX(), key.mapZ()));
        }
        return edges;
    }

    /** Adds a new page centred on (x, z) when the atlas may grow, paying one blank map. */
    public static void maybeCreateNewMapEntry(ServerPlayer player, ItemStack atlas, IMapCollection maps,
                                              Slice slice, int x, int z) {
        if (MapAtlasItem.isLocked(atlas)) return;
        int max = MapAtlasItem.getMaxMapCount();
        if (max >= 0 && maps.getCount() >= max) return;
        int empty = MapAtlasItem.getEmptyMaps(atlas);
        boolean free = player.m_7500_() || !MapAtlasesConfig.requireEmptyMapsToExpand.get();
        if (empty <= 0 && !free) return;

        Level level = player.m_9236_();
        ItemStack map = slice.type().createNewMapItem(x, z, maps.getScale(), level, slice.height(), atlas);
        Integer id = MapItem.m_151131_(map);
        if (id == null || !maps.add(id, level)) return;
        if (!free) MapAtlasItem.setEmptyMaps(atlas, empty - 1);
    }
}
