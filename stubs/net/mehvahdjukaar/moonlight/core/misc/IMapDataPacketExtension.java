// Stand-in for Moonlight (host code that cannot be had here); not part of the mod.
package net.mehvahdjukaar.moonlight.core.misc;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

// Implemented by ClientboundMapItemDataPacket, which carries the custom map data tag.
public interface IMapDataPacketExtension {

    void moonlight$sendCustomMapDataTag(CompoundTag tag);

    @Nullable
    CompoundTag moonlight$getCustomMapDataTag();
}
