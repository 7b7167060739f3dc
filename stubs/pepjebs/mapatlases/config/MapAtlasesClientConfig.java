// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.config;

import java.util.function.Supplier;

import pepjebs.mapatlases.client.Anchoring;

/** Client config values, holding the atlas mod's defaults. */
public final class MapAtlasesClientConfig {
    /**
     * Every supplier here returns a fixed value, so edits to the client config have no effect,
     * whereas the mod reads these from its loaded config.
     */
    public static final Supplier<Double> miniMapScale = () -> 1.0;
    public static final Supplier<Double> miniMapZoomMultiplier = () -> 1.0;
    public static final Supplier<Anchoring> miniMapAnchoring = () -> Anchoring.UPPER_LEFT;
    public static final Supplier<Integer> miniMapVerticalOffset = () -> 0;
    public static final Supplier<Boolean> miniMapBorder = () -> true;
    public static final Supplier<Boolean> drawMinimapCardinals = () -> true;
    public static final Supplier<Boolean> drawMinimapCoords = () -> true;
    public static final Supplier<Boolean> drawMinimapChunkCoords = () -> false;
    public static final Supplier<Boolean> drawMinimapBiome = () -> true;
    public static final Supplier<Double> minimapCoordsAndBiomeScale = () -> 1.0;
    public static final Supplier<Boolean> drawWorldMapCoords = () -> true;
    public static final Supplier<Double> worldMapCoordsScale = () -> 1.0;
    public static final Supplier<Boolean> worldMapBorder = () -> true;

    private MapAtlasesClientConfig() {}
}
