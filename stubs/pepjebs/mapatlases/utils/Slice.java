// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.utils;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public record Slice(MapType type, @Nullable Integer height, ResourceKey<Level> dimension) {

    public static Slice of(MapType type, @Nullable Integer height, ResourceKey<Level> dimension) {
        return new Slice(type, height, dimension);
    }

    public int heightOrTop() {
        return height == null ? Integer.MAX_VALUE : height;
    }

    public int getDiscoveryReach() {
        return type.getDiscoveryReach(height);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("type", type.name());
        if (height != null) tag.m_128405_("height", height);
        return tag;
    }

    public static Slice parse(CompoundTag tag, ResourceKey<Level> dimension) {
        MapType type = MapType.VANILLA;
        for (MapType t : MapType.values()) {
            if (t.name().equals(tag.m_128461_("type"))) type = t;
        }
        Integer height = tag.m_128425_("height", 3) ? tag.m_128451_("height") : null;
        return new Slice(type, height, dimension);
    }
}
