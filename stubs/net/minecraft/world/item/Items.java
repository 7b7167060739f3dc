// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.item;

public class Items {
    public static final Item f_41852_ = new Item(new Item.Properties());
    public static final Item f_42027_ = new Item(new Item.Properties());
    public static final Item f_42516_ = new Item(new Item.Properties());
    public static final Item f_42573_ = new MapItem(new Item.Properties());
    public static final Item f_42574_ = new Item(new Item.Properties().m_41503_(238));
    public static final Item f_42669_ = new BannerItem(DyeColor.CYAN, new Item.Properties().m_41487_(16));
    public static final Item f_42676_ = new Item(new Item.Properties());
    public static final Item f_151034_ = new Item(new Item.Properties());
}
