// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.integration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Antique ink is kept as an "antique_ink" flag in the item tag. */
public final class SupplementariesCompat {
    public static final String ANTIQUE_INK = "antique_ink";

    private SupplementariesCompat() {}

    public static boolean hasAntiqueInk(ItemStack atlas) {
        CompoundTag tag = atlas.m_41783_();
        return tag != null && tag.m_128471_(ANTIQUE_INK);
    }

    public static void setMapAntique(ItemStack map, Level level) {
        map.m_41784_().m_128379_(ANTIQUE_INK, true);
    }
}
