// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.network;

/** A network connection to one peer. */
public class Connection {
    public Connection() {
    }
}
