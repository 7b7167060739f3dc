// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.utils;

import net.mehvahdjukaar.moonlight.api.map.ExpandedMapData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.jetbrains.annotations.Nullable;

import pepjebs.mapatlases.map_collection.MapKey;

public class MapDataHolder {
    public final int id;
    public final String stringId;
    public final MapType type;
    public final MapItemSavedData data;
    @Nullable
    public final Integer height;
    public final Slice slice;

    public MapDataHolder(int id, MapType type, MapItemSavedData data) {
        this.id = id;
        this.stringId = type.makeStringKey(id);
        this.type = type;
        this.data = data;
        this.height = type.getHeight(data);
        this.slice = Slice.of(type, height, data.f_77887_);
    }

    @Nullable
    public static MapDataHolder findFromId(Level level, int id) {
        for (MapType type : MapType.values()) {
            MapItemSavedData data = type.getMapData(level, id);
            if (data != null) return new MapDataHolder(id, type, data);
        }
        return null;
    }

    /** Looks a page up by its string id, e.g. "map_42". */
    @Nullable
    public static MapDataHolder findFromStringId(Level level, String stringId) {
        try {
            MapDataHolder holder = findFromId(level, Integer.parseInt(stringId.substring(stringId.lastIndexOf('_') + 1)));
            return holder != null && holder.stringId.equals(stringId) ? holder : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public MapKey makeKey() {
        return MapKey.of(this);
    }

    public ItemStack createExistingMapItem() {
        return type.createExistingMapItem(id, height);
    }

    public void updateMap(ServerPlayer player) {
        // Terrain sampling (vanilla MapItem#update) has no stand-in; the holding entry still ticks.
        data.m_77916_(player).f_77960_++;
        updateMarkers(player, 128);
    }

    /** Marks custom markers for resending when the player is within maxRange of the page. */
    private void updateMarkers(Player player, int maxRange) {
        if (!(data instanceof ExpandedMapData expanded)) return;
        double reach = (64 << data.f_77890_) + maxRange;
        if (Math.abs(player.m_20185_() - data.f_256718_) <= reach
                && Math.abs(player.m_20189_() - data.f_256789_) <= reach) {
            expanded.setCustomDecorationsDirty();
        }
    }
}
