// Stand-in for Moonlight (host code that cannot be had here); not part of the mod.
package net.mehvahdjukaar.moonlight.api.map.client;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

public final class MapDecorationClientManager {
    private static final Map<ResourceLocation, Function<ResourceLocation, ? extends MapDecorationRenderer<?>>> FACTORIES =
            new HashMap<>();

    private MapDecorationClientManager() {
    }

    // The factory receives the texture id of each decoration type built from the custom factory.
    public static synchronized void registerCustomRenderer(ResourceLocation factoryId,
            Function<ResourceLocation, ? extends MapDecorationRenderer<?>> rendererFactory) {
        FACTORIES.put(factoryId, rendererFactory);
    }
}
