// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.config;

import java.util.function.Supplier;

/** Server config values, holding the atlas mod's defaults. */
public final class MapAtlasesConfig {
    public static final Supplier<Integer> maxMapCount = () -> 512;
    public static final Supplier<Integer> mapEntryValueMultiplier = () -> 1;
    public static final Supplier<Integer> pityActivationMapCount = () -> 9;
    public static final Supplier<Boolean> requireEmptyMapsToExpand = () -> true;

    private MapAtlasesConfig() {}
}
