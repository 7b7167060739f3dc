// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.utils;

import org.jetbrains.annotations.Nullable;

/** Implemented by the cartography table menu (through a mixin in the atlas mod). */
public interface AtlasCartographyTable {
    @Nullable
    Slice mapatlases$getSelectedSlice();

    void mapatlases$setSelectedMapIndex(int index);
}
