// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.common.collect.ImmutableMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

// Every combination of a block's property values, one BlockState each.
public class StateDefinition {
    private final Block owner;
    private final Map<String, Property<?>> properties;
    private final List<BlockState> states = new ArrayList<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> byValues = new HashMap<>();

    private StateDefinition(Block owner, Map<String, Property<?>> properties) {
        this.owner = owner;
        this.properties = properties;
        combine(new ArrayList<>(properties.values()), 0, new LinkedHashMap<>());
    }

    private void combine(List<Property<?>> list, int index, LinkedHashMap<Property<?>, Comparable<?>> values) {
        if (index == list.size()) {
            BlockState state = new BlockState(owner, ImmutableMap.copyOf(values), this);
            states.add(state);
            byValues.put(state.m_61148_(), state);
            return;
        }
        Property<?> property = list.get(index);
        for (Comparable<?> value : property.m_6908_()) {
            values.put(property, value);
            combine(list, index + 1, values);
        }
        values.remove(property);
    }

    BlockState with(Map<Property<?>, Comparable<?>> values) {
        return byValues.get(values);
    }

    public List<BlockState> getPossibleStates() {
        return List.copyOf(states);
    }

    public BlockState any() {
        return states.get(0);
    }

    public Property<?> m_61081_(String name) {
        return properties.get(name);
    }

    public static class Builder {
        private final Block owner;
        private final Map<String, Property<?>> properties = new TreeMap<>();

        public Builder(Block owner) {
            this.owner = owner;
        }

        /**
         * The game's builder also rejects properties with fewer than two values and property or
         * value names outside its allowed characters; this stub only rejects a second property
         * with the same name.
         */
        public Builder add(Property<?>... added) {
            for (Property<?> property : added) {
                if (properties.putIfAbsent(property.m_61708_(), property) != null) {
                    throw new IllegalArgumentException("Duplicate property " + property.m_61708_() + " on " + owner);
                }
            }
            return this;
        }

        public StateDefinition create() {
            return new StateDefinition(owner, properties);
        }
    }
}
