// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraftforge.fml.ModList;

import pepjebs.mapatlases.item.MapAtlasItem;

public final class MapAtlasesMod {
    private static final MapAtlasItem ATLAS = new MapAtlasItem(new Item.Properties().m_41487_(16));
    public static final Supplier<MapAtlasItem> MAP_ATLAS = () -> ATLAS;

    public static final boolean SUPPLEMENTARIES = ModList.get() != null && ModList.get().isLoaded("supplementaries");

    private MapAtlasesMod() {}
}
