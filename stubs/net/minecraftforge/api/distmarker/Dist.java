// Stand-in for Forge (host code that cannot be had here); not part of the mod.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
