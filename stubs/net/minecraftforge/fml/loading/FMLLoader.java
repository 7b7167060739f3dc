// Stand-in for Forge (host code that cannot be had here); not part of the mod.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLLoader {
    private static volatile Dist dist = Dist.CLIENT;
    // Stays null until the host has discovered the mods, as before discovery in a real launch.
    private static volatile LoadingModList loadingModList;

    private FMLLoader() {}

    public static Dist getDist() {
        return dist;
    }

    public static LoadingModList getLoadingModList() {
        return loadingModList;
    }

    public static void setLoadingModList(LoadingModList list) {
        loadingModList = list;
    }
}
