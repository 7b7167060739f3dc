// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.level.saveddata.maps;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

// A banner in the world that a map shows as a coloured marker.
public class MapBanner {
    private final BlockPos pos;
    private final DyeColor color;
    private final Component name;

    public MapBanner(BlockPos pos, DyeColor color, Component name) {
        this.pos = pos;
        this.color = color;
        this.name = name;
    }

    public MapDecoration.Type m_77782_() {
        return MapDecoration.Type.valueOf("BANNER_" + color.name());
    }

    public BlockPos getPos() {
        return pos;
    }

    public Component getName() {
        return name;
    }

    // The key of the banner's marker and decoration on a map.
    public String getId() {
        return "banner-" + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        CompoundTag position = new CompoundTag();
        position.m_128405_("X", pos.m_123341_());
        position.m_128405_("Y", pos.m_123342_());
        position.m_128405_("Z", pos.m_123343_());
        tag.m_128365_("Pos", position);
        tag.m_128359_("Color", color.m_41065_());
        if (name != null) tag.m_128359_("Name", Component.Serializer.m_130703_(name));
        return tag;
    }

    public static MapBanner load(CompoundTag tag) {
        CompoundTag position = tag.m_128469_("Pos");
        DyeColor color = DyeColor.WHITE;
        for (DyeColor candidate : DyeColor.values()) {
            if (candidate.m_41065_().equals(tag.m_128461_("Color"))) color = candidate;
        }
        Component name = tag.m_128441_("Name") ? Component.Serializer.m_130701_(tag.m_128461_("Name")) : null;
        return new MapBanner(new BlockPos(position.m_128451_("X"), position.m_128451_("Y"), position.m_128451_("Z")), color, name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MapBanner b && pos.equals(b.pos) && color == b.color && Objects.equals(name, b.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pos, color, name);
    }
}
