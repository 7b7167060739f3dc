// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.recipe;

import java.util.Comparator;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import pepjebs.mapatlases.PlatStuff;
import pepjebs.mapatlases.item.MapAtlasItem;
import pepjebs.mapatlases.utils.MapDataHolder;

/**
 * An atlas plus shears gives a copy of the atlas's newest page (highest id). The container stands
 * in for CraftingContainer and the level for the registry access of the real recipe.
 */
public class MapAtlasesCutExistingRecipe {
    public MapAtlasesCutExistingRecipe(ResourceLocation id, CraftingBookCategory category) {
    }

    public boolean matches(@Nullable Container inv, @Nullable Level level) {
        if (inv == null || level == null) return false;
        ItemStack atlas = findAtlas(inv);
        return atlas != null && MapAtlasItem.getMaps(atlas, level).getCount() > 0;
    }

    @Nullable
    private static ItemStack findAtlas(Container inv) {
        ItemStack atlas = null;
        boolean shears = false;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (stack.m_41619_()) continue;
            if (stack.m_41720_() instanceof MapAtlasItem && atlas == null) atlas = stack;
            else if (PlatStuff.isShear(stack) && !shears) shears = true;
            else return null;
        }
        return shears ? atlas : null;
    }

    public ItemStack assemble(@Nullable Container inv, @Nullable Level level) {
        if (!matches(inv, level)) return ItemStack.f_41583_;
        return MapAtlasItem.getMaps(findAtlas(inv), level).getAll().stream()
                .max(Comparator.comparingInt(holder -> holder.id))
                .map(MapDataHolder::createExistingMapItem)
                .orElse(ItemStack.f_41583_);
    }
}
