package org.cysalor.bettermapatlases;

import java.util.List;

import net.minecraftforge.host.Launch;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Runs the tests inside the stand-in host: the game class loader with every mixin config applied,
 * and the mod loaded through its @Mod class, with the mods present that host.mods names: by
 * default every mod it integrates with.
 */
public final class HostSession implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        String mods = System.getProperty("host.mods",
                "minecraft,forge,map_atlases,moonlight,betternethermap," + BetterMapAtlases.MOD_ID);
        ClassLoader game = Launch.boot(List.of(mods.split(",")));
        Thread.currentThread().setContextClassLoader(game);
        try {
            Class.forName("net.minecraftforge.fml.ModLoader", true, game)
                    .getMethod("load", String.class).invoke(null, "org.cysalor.bettermapatlases");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The mod did not load", e);
        }
    }
}
