// Stand-in for Moonlight (host code that cannot be had here); not part of the mod.
package net.mehvahdjukaar.moonlight.api.map.client;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.mehvahdjukaar.moonlight.api.map.type.MapDecorationType;
import net.minecraft.resources.ResourceLocation;

public final class MapDecorationClientManager {
    private static final Map<ResourceLocation, Function<ResourceLocation, ? extends MapDecorationRenderer<?>>> FACTORIES =
            new HashMap<>();
    private static final Map<MapDecorationType<?, ?>, MapDecorationRenderer<?>> RENDERERS = new HashMap<>();

    private MapDecorationClientManager() {
    }

    // The factory receives the texture id of each decoration type built from the custom factory.
    public static synchronized void registerCustomRenderer(ResourceLocation factoryId,
            Function<ResourceLocation, ? extends MapDecorationRenderer<?>> rendererFactory) {
        FACTORIES.put(factoryId, rendererFactory);
    }

    // Texture id is namespace:map_marker/path of the type id.
    public static synchronized MapDecorationRenderer<?> getRenderer(MapDecorationType<?, ?> type) {
        return RENDERERS.computeIfAbsent(type, t -> {
            ResourceLocation id = t.getId();
            ResourceLocation texture = new ResourceLocation(id.m_135827_(), "map_marker/" + id.m_135815_());
            Function<ResourceLocation, ? extends MapDecorationRenderer<?>> factory =
                    t.getCustomFactoryID() == null ? null : FACTORIES.get(t.getCustomFactoryID());
            return factory == null ? new MapDecorationRenderer<>(texture) : factory.apply(texture);
        });
    }
}
