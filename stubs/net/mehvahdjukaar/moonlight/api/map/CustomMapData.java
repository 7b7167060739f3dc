// Stand-in for Moonlight (host code that cannot be had here); not part of the mod.
package net.mehvahdjukaar.moonlight.api.map;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.mehvahdjukaar.moonlight.core.misc.IHoldingPlayerExtension;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.jetbrains.annotations.Nullable;

// Extra data stored on a map; the counter tracks per holding player what still has to be sent.
public interface CustomMapData<C extends CustomMapData.DirtyCounter> {

    Type<? extends CustomMapData<C>> getType();

    C createDirtyCounter();

    void load(CompoundTag tag);

    void loadUpdateTag(CompoundTag tag);

    void save(CompoundTag tag);

    void saveToUpdateTag(CompoundTag tag, C dirtyCounter);

    default boolean persistOnCopyOrLock() {
        return true;
    }

    default boolean persistOnRescale() {
        return true;
    }

    @Nullable
    default Component onItemTooltip(MapItemSavedData data, ItemStack stack) {
        return null;
    }

    // Marks this data dirty for every player holding the map, and the map itself for saving.
    default void setDirty(MapItemSavedData data, Consumer<C> dirtySetter) {
        for (MapItemSavedData.HoldingPlayer holder : data.f_77893_) {
            ((IHoldingPlayerExtension) holder).moonlight$setCustomDataDirty(getType(), dirtySetter);
        }
        data.m_77762_();
    }

    interface DirtyCounter {
        boolean isDirty();

        void clearDirty();
    }

    class SimpleDirtyCounter implements DirtyCounter {
        // New counters start dirty so a new holder receives the full state once.
        private boolean dirty = true;

        public void markDirty() {
            dirty = true;
        }

        @Override
        public boolean isDirty() {
            return dirty;
        }

        @Override
        public void clearDirty() {
            dirty = false;
        }
    }

    record Type<P extends CustomMapData<?>>(ResourceLocation id, Supplier<P> factory) {
    }
}
