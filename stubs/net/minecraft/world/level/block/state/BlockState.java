// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.common.collect.ImmutableMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

// One combination of property values of a block; states are shared, so == compares them.
public class BlockState {
    private final Block owner;
    private final ImmutableMap<Property<?>, Comparable<?>> values;
    private final StateDefinition definition;

    BlockState(Block owner, ImmutableMap<Property<?>, Comparable<?>> values, StateDefinition definition) {
        this.owner = owner;
        this.values = values;
        this.definition = definition;
    }

    public Block m_60734_() {
        return owner;
    }

    public boolean m_60713_(Block block) {
        return owner == block;
    }

    public boolean m_204336_(TagKey<Block> tag) {
        return owner.isIn(tag);
    }

    public boolean m_60795_() {
        return owner.isAir();
    }

    public FluidState m_60819_() {
        return owner.getFluidState(this);
    }

    public MapColor m_284242_(BlockGetter level, BlockPos pos) {
        return owner.getMapColor(this);
    }

    public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return m_60742_(level, pos, CollisionContext.m_82749_());
    }

    /**
     * The game judges a sturdy face by the block's support shape, which by default is its outline
     * shape; this stub uses the collision shape instead, so blocks whose outline and collision
     * shapes differ can answer otherwise.
     */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        return m_60812_(level, pos).coversFace(face);
    }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.m_61709_().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        Comparable<?> current = values.get(property);
        if (current == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (current.equals(value)) return this;
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        BlockState result = definition.with(changed);
        if (result == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        return result;
    }

    public ImmutableMap<Property<?>, Comparable<?>> m_61148_() {
        return values;
    }

    @Override
    public String toString() {
        if (values.isEmpty()) return owner.toString();
        return owner + values.entrySet().stream().map(e -> e.getKey().m_61708_() + "=" + name(e.getKey(), e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.m_6940_((T) value);
    }
}
