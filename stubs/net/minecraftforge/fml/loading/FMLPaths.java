// Stand-in for Forge (host code that cannot be had here); not part of the mod.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static volatile Path gameDir = Path.of("").toAbsolutePath();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }

    /** Host side: the game directory the other paths are resolved against. */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }
}
