// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.item.crafting;

public enum CraftingBookCategory {
    MISC
}
