// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String m_61708_() {
        return name;
    }

    public Class<T> m_61709_() {
        return valueClass;
    }

    public abstract Collection<T> m_6908_();

    public abstract String m_6940_(T value);

    public abstract Optional<T> m_6215_(String value);

    @Override
    public boolean equals(Object o) {
        return o instanceof Property<?> p && name.equals(p.name) && valueClass == p.valueClass
                && m_6908_().equals(p.m_6908_());
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, valueClass, m_6908_());
    }

    /**
     * The game's text also labels the name and value class; this prints only name and values.
     */
    @Override
    public String toString() {
        return name + m_6908_();
    }
}
