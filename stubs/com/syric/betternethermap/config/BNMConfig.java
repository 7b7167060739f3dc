// Stand-in for Better Nether Map (host code that cannot be had here); not part of the mod.
package com.syric.betternethermap.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class BNMConfig {
    public static final ForgeConfigSpec.BooleanValue enableOverworldMapping;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        enableOverworldMapping = builder
            .comment("Allow alternate maps that show the layer at the player's height outside ceiling dimensions.")
            .define("enableOverworldMapping", false);
    }

    private BNMConfig() {}
}
