// Stand-in for Moonlight (host code that cannot be had here); not part of the mod.
package net.mehvahdjukaar.moonlight.api.util;

import net.mehvahdjukaar.moonlight.api.map.type.MapDecorationType;
import net.minecraft.resources.ResourceLocation;

public final class Utils {

    private Utils() {
    }

    public static ResourceLocation getID(MapDecorationType<?, ?> type) {
        return type.getId();
    }
}
