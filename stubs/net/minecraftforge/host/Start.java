// Stand-in for Forge (host code that cannot be had here); not part of the mod.
package net.minecraftforge.host;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the stand-in game with Better Map Atlases, Map Atlases and Moonlight present, and Better
 * Nether Map when the argument {@code betternethermap} is given: boots the loader, loads the mods
 * and hands over to the game's start.
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        List<String> mods = new ArrayList<>(List.of("minecraft", "forge", "map_atlases", "moonlight", "better_map_atlases"));
        if (List.of(args).contains("betternethermap")) mods.add("betternethermap");
        System.out.println("mods " + mods);
        ClassLoader game = Launch.boot(mods);
        Thread.currentThread().setContextClassLoader(game);
        Class.forName("net.minecraftforge.fml.ModLoader", true, game)
                .getMethod("load", String.class).invoke(null, "org.cysalor.bettermapatlases");
        Class.forName("net.minecraft.server.Main", true, game)
                .getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
