/*
 * Snapshots a keyed map of values into one immutable list, kept in the source's iteration order,
 * and into immutable lists grouped by a section id computed from each key. Each value's snapshot
 * position is remembered by identity, so order() can sort any list of these values back into that
 * snapshot order.
 */
package org.cysalor.bettermapatlases.dynamic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class AtlasCollectionSections<K, S, V> {

    private final Map<S, List<V>> sections = new HashMap<>();
    /**
     * Keyed by identity rather than equals, so equal but distinct values keep separate positions;
     * if the same instance appears twice, its last index wins.
     */
    private final IdentityHashMap<V, Integer> order = new IdentityHashMap<>();
    private final List<V> all;

    public AtlasCollectionSections(Map<K, V> source, Function<K, S> section) {
        List<V> values = new ArrayList<>(source.size());
        for (Map.Entry<K, V> entry : source.entrySet()) {
            V value = entry.getValue();
            this.order.put(value, values.size());
            values.add(value);
            this.sections.computeIfAbsent(section.apply(entry.getKey()), ignored -> new ArrayList<>()).add(value);
        }
        this.all = List.copyOf(values);
        // Section lists are built mutable while grouping, then frozen here so callers cannot alter
        // them.
        this.sections.replaceAll((ignored, member) -> List.copyOf(member));
    }

    public List<V> section(S id) {
        // An unknown section id yields an immutable empty list, never null.
        return this.sections.getOrDefault(id, List.of());
    }

    public List<V> all() {
        return this.all;
    }

    public int size() {
        return this.all.size();
    }

    public void order(List<V> values) {
        // Sorts the caller's list in place, so it must be mutable; values not in the source map
        // rank at Integer.MAX_VALUE and end up after every known value.
        values.sort(Comparator.comparingInt(value -> this.order.getOrDefault(value, Integer.MAX_VALUE)));
    }
}
