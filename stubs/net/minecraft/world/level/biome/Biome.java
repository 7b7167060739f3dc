// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.level.biome;

// A biome; the mod only passes biomes through to colour resolvers.
public final class Biome {
}
