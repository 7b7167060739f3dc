// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    // key
    ResourceKey<? extends Registry<T>> m_123023_();

    // getKey: null when the value is not registered
    ResourceLocation m_7981_(T value);

    // get: null when nothing is registered under the id
    T m_7745_(ResourceLocation id);

    // getOptional
    default Optional<T> m_6612_(ResourceLocation id) {
        return Optional.ofNullable(m_7745_(id));
    }

    // asLookup
    HolderLookup.RegistryLookup<T> m_255303_();

    // register(registry, "name", value)
    static <V, T extends V> T m_122961_(Registry<V> registry, String id, T value) {
        return m_122965_(registry, new ResourceLocation(id), value);
    }

    // register(registry, id, value)
    static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).m_255290_(ResourceKey.m_135785_(registry.m_123023_(), id), value);
        return value;
    }
}
