// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    // BLOCK
    public static final Registry<Block> f_256975_ = new MappedRegistry<>(Registries.f_256747_);
    // Stands in for the game's bootstrap: loading Blocks registers every block above.
    private static final Block BOOTSTRAP = Blocks.f_50016_;

    private BuiltInRegistries() {
    }
}
