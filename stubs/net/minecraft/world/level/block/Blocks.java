// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

// The blocks the mod names, registered in BuiltInRegistries under minecraft:<name>; registering
// numbers every state in Block.f_49791_ in this order, so air's default state is id 0.
public final class Blocks {
    // AIR
    public static final Block f_50016_ = register("air", new Block(Block.Properties.m_284310_().air()));
    // STONE
    public static final Block f_50069_ = register("stone", new Block(props(MapColor.STONE)));
    // GRASS_BLOCK
    public static final Block f_50440_ = register("grass_block", new Block(props(MapColor.GRASS)));
    // BEDROCK
    public static final Block f_50752_ = register("bedrock", new Block(props(MapColor.STONE)));
    // WATER
    public static final Block f_49990_ = register("water", new LiquidBlock(Fluids.f_76193_, props(MapColor.f_283864_)));
    // SAND
    public static final Block f_49992_ = register("sand", new Block(props(MapColor.SAND)));
    // OAK_LEAVES
    public static final Block f_50050_ = register("oak_leaves", new Block(props(MapColor.PLANT)), BlockTags.f_13035_);
    // GLASS
    public static final Block f_50058_ = register("glass", new Block(props(MapColor.f_283808_)));
    // WHITE_WOOL
    public static final Block f_50041_ = register("white_wool", new Block(props(MapColor.SNOW)));
    // BLUE_WOOL
    public static final Block f_50105_ = register("blue_wool", new Block(props(MapColor.COLOR_BLUE)));
    // RED_WOOL
    public static final Block f_50108_ = register("red_wool", new Block(props(MapColor.COLOR_RED)));
    // OAK_STAIRS
    public static final Block f_50086_ = register("oak_stairs", new StairBlock(props(MapColor.WOOD)));
    // OAK_TRAPDOOR
    public static final Block f_50216_ = register("oak_trapdoor", new TrapDoorBlock(props(MapColor.WOOD)));
    // OAK_SLAB
    public static final Block f_50398_ = register("oak_slab", new SlabBlock(props(MapColor.WOOD)));
    // STONE_SLAB
    public static final Block f_50404_ = register("stone_slab", new SlabBlock(props(MapColor.STONE)));
    // BLUE_CONCRETE
    public static final Block f_50501_ = register("blue_concrete", new Block(props(MapColor.COLOR_BLUE)));
    // RED_CONCRETE
    public static final Block f_50504_ = register("red_concrete", new Block(props(MapColor.COLOR_RED)));
    // WHITE_CONCRETE
    public static final Block f_50542_ = register("white_concrete", new Block(props(MapColor.SNOW)));

    private Blocks() {
    }

    private static Block.Properties props(MapColor color) {
        return Block.Properties.m_284310_().m_284180_(color);
    }

    @SafeVarargs
    private static Block register(String name, Block block, TagKey<Block>... tags) {
        Registry.m_122961_(BuiltInRegistries.f_256975_, name, block);
        // Tags are set in code here, while the game fills block tags from data pack tag files when
        // data loads.
        for (TagKey<Block> tag : tags) block.tags.add(tag);
        // States get their ids as each block registers, so the ids follow this short list rather
        // than the game's full block order.
        for (BlockState state : block.m_49965_().getPossibleStates()) Block.f_49791_.m_122667_(state);
        return block;
    }
}
