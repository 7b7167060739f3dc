// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.server.level;

/** A block column; the components are x and z. */
public record ColumnPos(int f_140723_, int f_140724_) {
}
