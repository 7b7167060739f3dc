// Stand-in for Moonlight (host code that cannot be had here); not part of the mod.
package net.mehvahdjukaar.moonlight.api.map;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.mehvahdjukaar.moonlight.api.map.type.CustomDecorationType;
import net.mehvahdjukaar.moonlight.api.map.type.MapDecorationType;
import net.minecraft.resources.ResourceLocation;

public final class MapDataRegistry {
    private static final Map<ResourceLocation, CustomMapData.Type<?>> CUSTOM_DATA = new LinkedHashMap<>();
    private static final Map<ResourceLocation, Supplier<CustomDecorationType<?, ?>>> CUSTOM_FACTORIES = new LinkedHashMap<>();
    private static final Map<ResourceLocation, MapDecorationType<?, ?>> TYPES = new LinkedHashMap<>();
    private static boolean dataLoaded;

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

    /**
     * Types from data files are read only once, on the first lookup here, so a custom factory
     * registered after that gets no types built from those files; the game instead rebuilds
     * decoration types from data packs each time they load.
     */
    public static synchronized Optional<MapDecorationType<?, ?>> getOptional(ResourceLocation id) {
        if (!dataLoaded) {
            dataLoaded = true;
            loadData();
        }
        return Optional.ofNullable(TYPES.get(id));
    }

    // The data packs' data/<namespace>/moonlight/map_markers/<path>.json files on the classpath,
    // read on the first lookup. An entry naming a custom type registers it under <namespace>:<path>;
    // one whose custom factory is unknown is skipped, as a bad data pack entry is.
    private static void loadData() {
        try {
            for (URL url : Collections.list(MapDataRegistry.class.getClassLoader().getResources("data"))) {
                // Only folders on the classpath are scanned here, so data files inside jar files
                // are skipped, whereas the game also reads data packs from mod jars.
                if (!"file".equals(url.getProtocol())) continue;
                Path data = Path.of(url.toURI());
                try (Stream<Path> files = Files.walk(data)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                        Path relative = data.relativize(file);
                        if (relative.getNameCount() < 4 || !relative.getName(1).toString().equals("moonlight")
                                || !relative.getName(2).toString().equals("map_markers")) continue;
                        String path = relative.subpath(3, relative.getNameCount()).toString().replace('\\', '/');
                        ResourceLocation id = new ResourceLocation(relative.getName(0).toString(),
                                path.substring(0, path.length() - ".json".length()));
                        JsonObject json;
                        try (Reader reader = Files.newBufferedReader(file)) {
                            json = JsonParser.parseReader(reader).getAsJsonObject();
                        }
                        if (!json.has("custom_type")) continue;
                        ResourceLocation factory = new ResourceLocation(json.get("custom_type").getAsString());
                        if (CUSTOM_FACTORIES.containsKey(factory) && !TYPES.containsKey(id)) registerType(id, factory);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
