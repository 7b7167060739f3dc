// Stand-in for Forge (host code that cannot be had here); not part of the mod.
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_SERVER,
    PLAY_TO_CLIENT
}
