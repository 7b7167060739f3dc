// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.recipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import pepjebs.mapatlases.config.MapAtlasesConfig;
import pepjebs.mapatlases.item.MapAtlasItem;
import pepjebs.mapatlases.map_collection.IMapCollection;
import pepjebs.mapatlases.utils.MapAtlasesAccessUtils;

/**
 * One atlas plus blank and/or filled maps gives the atlas with them added. The container stands
 * in for CraftingContainer and the level for the registry access of the real recipe.
 */
public class MapAtlasesAddRecipe {
    public MapAtlasesAddRecipe(ResourceLocation id, CraftingBookCategory category) {
    }

    public boolean matches(@Nullable Container inv, @Nullable Level level) {
        return inv != null && level != null && findAtlas(inv) != null;
    }

    /** The single atlas in inv when everything else is a blank or filled map (at least one). */
    @Nullable
    private static ItemStack findAtlas(Container inv) {
        ItemStack atlas = null;
        int maps = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (stack.m_41619_()) continue;
            if (stack.m_41720_() instanceof MapAtlasItem) {
                if (atlas != null) return null;
                atlas = stack;
            } else if (stack.m_150930_(Items.f_42676_) || MapAtlasesAccessUtils.isValidFilledMap(stack)) {
                maps++;
            } else {
                return null;
            }
        }
        return maps > 0 ? atlas : null;
    }

    public ItemStack assemble(@Nullable Container inv, @Nullable Level level) {
        if (!matches(inv, level)) return ItemStack.f_41583_;
        ItemStack result = findAtlas(inv).m_255036_(1);
        IMapCollection maps = MapAtlasItem.getMaps(result, level);
        int empty = MapAtlasItem.getEmptyMaps(result);
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (stack.m_150930_(Items.f_42676_)) {
                empty += MapAtlasesConfig.mapEntryValueMultiplier.get();
            } else if (MapAtlasesAccessUtils.isValidFilledMap(stack)) {
                maps.add(MapItem.m_151131_(stack), level);
            }
        }
        MapAtlasItem.setEmptyMaps(result, empty);
        return result;
    }
}
