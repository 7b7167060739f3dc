// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class PlatStuff {
    private PlatStuff() {}

    public static boolean isShear(ItemStack stack) {
        return stack.m_150930_(Items.f_42574_);
    }
}
