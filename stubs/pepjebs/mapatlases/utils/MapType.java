// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.utils;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.jetbrains.annotations.Nullable;

import pepjebs.mapatlases.MapAtlasesMod;
import pepjebs.mapatlases.integration.SupplementariesCompat;

public enum MapType {
    VANILLA;

    /** Plain vanilla maps are surface maps, which have no height. */
    @Nullable
    public Integer getHeight(MapItemSavedData data) {
        return null;
    }

    public String makeStringKey(int id) {
        return MapItem.m_42848_(id);
    }

    @Nullable
    public MapItemSavedData getMapData(Level level, int id) {
        return level.m_7489_(makeStringKey(id));
    }

    public ItemStack createNewMapItem(int x, int z, byte scale, Level level, @Nullable Integer yHint,
                                      ItemStack atlasStack) {
        ItemStack map = MapItem.m_42886_(level, x, z, scale, true, false);
        if (MapAtlasesMod.SUPPLEMENTARIES && SupplementariesCompat.hasAntiqueInk(atlasStack)) {
            SupplementariesCompat.setMapAntique(map, level);
        }
        return map;
    }

    public ItemStack createExistingMapItem(int mapId, @Nullable Integer yHint) {
        ItemStack map = new ItemStack(Items.f_42573_);
        map.m_41784_().m_128405_("map", mapId);
        return map;
    }

    /** Blocks beyond the player's position that are still explored: half a scale-0 map. */
    public int getDiscoveryReach(@Nullable Integer height) {
        return 64;
    }
}
