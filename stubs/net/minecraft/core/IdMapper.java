// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Dense int ids, given out in insertion order and looked up by identity. */
public class IdMapper<T> {
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();

    public IdMapper() {
    }

    // add
    public synchronized void m_122667_(T value) {
        ids.put(value, byId.size());
        byId.add(value);
    }

    // getId: -1 when absent
    public synchronized int m_7447_(T value) {
        return ids.getOrDefault(value, -1);
    }

    // byId: null when out of range
    public synchronized T m_7942_(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    // size
    public synchronized int m_13562_() {
        return ids.size();
    }
}
