// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.level.saveddata.maps;

import java.util.Objects;

import net.minecraft.network.chat.Component;

// An icon on a map at x, y in half pixels from the centre (-128..127), rotated in 16ths of a turn.
public class MapDecoration {
    private final Type type;
    private final byte x;
    private final byte y;
    private final byte rot;
    private final Component name;

    public MapDecoration(Type type, byte x, byte y, byte rot, Component name) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.rot = rot;
        this.name = name;
    }

    public Type m_77803_() {
        return type;
    }

    public boolean m_77809_() {
        return type.renderedOnFrame;
    }

    public Component m_77810_() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MapDecoration d && type == d.type && x == d.x && y == d.y && rot == d.rot
                && Objects.equals(name, d.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, x, y, rot, name);
    }

    public enum Type {
        PLAYER(false), FRAME(true), RED_MARKER(false), BLUE_MARKER(false), TARGET_X(true), TARGET_POINT(true),
        PLAYER_OFF_MAP(false), PLAYER_OFF_LIMITS(false), MANSION(true), MONUMENT(true),
        BANNER_WHITE(true), BANNER_ORANGE(true), BANNER_MAGENTA(true), BANNER_LIGHT_BLUE(true),
        BANNER_YELLOW(true), BANNER_LIME(true), BANNER_PINK(true), BANNER_GRAY(true),
        BANNER_LIGHT_GRAY(true), BANNER_CYAN(true), BANNER_PURPLE(true), BANNER_BLUE(true),
        BANNER_BROWN(true), BANNER_GREEN(true), BANNER_RED(true), BANNER_BLACK(true), RED_X(true);

        private final boolean renderedOnFrame;

        Type(boolean renderedOnFrame) {
            this.renderedOnFrame = renderedOnFrame;
        }

        // The icon index in the map icon sheet.
        public byte m_77853_() {
            return (byte) ordinal();
        }
    }
}
