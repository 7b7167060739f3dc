// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package com.mojang.blaze3d.systems;

// GL state switches; there is no GL context here, so they do nothing.
public final class RenderSystem {
    private RenderSystem() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void enableBlend() {
    }
}
