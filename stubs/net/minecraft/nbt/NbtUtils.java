// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.nbt;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Block states as {Name: "ns:block", Properties: {property: value, ...}}. */
public final class NbtUtils {
    private NbtUtils() {
    }

    // readBlockState: a missing name or unknown block gives air; unknown properties and values are skipped
    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.m_128425_("Name", Tag.TAG_STRING)) return Blocks.f_50016_.m_49966_();
        ResourceLocation id = new ResourceLocation(tag.m_128461_("Name"));
        Optional<Holder.Reference<Block>> found = blocks.m_254902_(ResourceKey.m_135785_(Registries.f_256747_, id));
        if (found.isEmpty()) return Blocks.f_50016_.m_49966_();
        Block block = found.get().m_203334_();
        BlockState state = block.m_49966_();
        if (tag.m_128425_("Properties", Tag.TAG_COMPOUND)) {
            CompoundTag properties = tag.m_128469_("Properties");
            for (String name : properties.m_128431_()) {
                Property<?> property = block.m_49965_().m_61081_(name);
                if (property != null) state = withValue(state, property, properties.m_128461_(name));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        Optional<T> parsed = property.m_6215_(value);
        // A value the property cannot parse leaves the state unchanged silently in this stub,
        // while the game also logs a warning naming the property, value and state.
        return parsed.isPresent() ? state.m_61124_(property, parsed.get()) : state;
    }

    // writeBlockState
    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString());
        Map<Property<?>, Comparable<?>> values = state.m_61148_();
        if (!values.isEmpty()) {
            CompoundTag properties = new CompoundTag();
            values.forEach((property, value) -> properties.m_128359_(property.m_61708_(), valueName(property, value)));
            tag.m_128365_("Properties", properties);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.m_6940_((T) value);
    }
}
