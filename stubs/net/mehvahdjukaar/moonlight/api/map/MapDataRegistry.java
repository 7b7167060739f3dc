// Stand-in for Moonlight (host code that cannot be had here); not part of the mod.
package net.mehvahdjukaar.moonlight.api.map;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.mehvahdjukaar.moonlight.api.map.type.CustomDecorationType;
import net.mehvahdjukaar.moonlight.api.map.type.MapDecorationType;
import net.minecraft.resources.ResourceLocation;

public final class MapDataRegistry {
    private static final Map<ResourceLocation, CustomMapData.Type<?>> CUSTOM_DATA = new LinkedHashMap<>();
    private static final Map<ResourceLocation, Supplier<CustomDecorationType<?, ?>>> CUSTOM_FACTORIES = new LinkedHashMap<>();
    private static final Map<ResourceLocation, MapDecorationType<?, ?>> TYPES = new LinkedHashMap<>();

    private MapDataRegistry() {
    }

    public static synchronized <T extends CustomMapData<?>> CustomMapData.Type<T> registerCustomMapSavedData(
            ResourceLocation id, Supplier<T> factory) {
        if (CUSTOM_DATA.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate custom map data type " + id);
        }
        CustomMapData.Type<T> type = new CustomMapData.Type<>(id, factory);
        CUSTOM_DATA.put(id, type);
        return type;
    }

    // Every registered custom data type, in registration order; each map carries one instance of each.
    public static synchronized Collection<CustomMapData.Type<?>> getCustomMapDataTypes() {
        return Collections.unmodifiableCollection(CUSTOM_DATA.values());
    }

    public static synchronized void registerCustomType(ResourceLocation factoryId,
            Supplier<CustomDecorationType<?, ?>> factory) {
        if (CUSTOM_FACTORIES.putIfAbsent(factoryId, factory) != null) {
            throw new IllegalArgumentException("Duplicate custom decoration factory " + factoryId);
        }
    }

    // Stands for a data pack entry that defines decoration type id using a registered custom factory.
    public static synchronized MapDecorationType<?, ?> registerType(ResourceLocation id, ResourceLocation factoryId) {
        Supplier<CustomDecorationType<?, ?>> factory = CUSTOM_FACTORIES.get(factoryId);
        if (factory == null) {
            throw new IllegalArgumentException("Unknown custom decoration factory " + factoryId);
        }
        if (TYPES.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate map decoration type " + id);
        }
        MapDecorationType<?, ?> type = factory.get();
        type.bind(id, factoryId);
        TYPES.put(id, type);
        return type;
    }

    public static synchronized Optional<MapDecorationType<?, ?>> getOptional(ResourceLocation id) {
        return Optional.ofNullable(TYPES.get(id));
    }
}
