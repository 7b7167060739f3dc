// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Values by id and ids by value (identity); each id and each value is registered once. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    // register
    public synchronized Holder.Reference<T> m_255290_(ResourceKey<T> id, T value) {
        if (byLocation.containsKey(id.m_135782_()) || byValue.containsKey(value)) {
            throw new IllegalStateException("Duplicate registration of " + id + " in " + key);
        }
        Holder.Reference<T> reference = new Holder.Reference<>(id, value);
        byLocation.put(id.m_135782_(), reference);
        byValue.put(value, reference);
        return reference;
    }

    @Override
    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }

    @Override
    public synchronized ResourceLocation m_7981_(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference == null ? null : reference.m_205785_().m_135782_();
    }

    @Override
    public synchronized T m_7745_(ResourceLocation id) {
        Holder.Reference<T> reference = byLocation.get(id);
        return reference == null ? null : reference.m_203334_();
    }

    @Override
    public HolderLookup.RegistryLookup<T> m_255303_() {
        return id -> {
            synchronized (this) {
                // Keys are interned, so a key of another registry never matches.
                Holder.Reference<T> reference = byLocation.get(id.m_135782_());
                return Optional.ofNullable(reference != null && reference.m_205785_() == id ? reference : null);
            }
        };
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
