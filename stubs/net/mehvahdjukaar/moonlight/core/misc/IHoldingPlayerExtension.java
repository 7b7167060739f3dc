// Stand-in for Moonlight (host code that cannot be had here); not part of the mod.
package net.mehvahdjukaar.moonlight.core.misc;

import java.util.function.Consumer;

import net.mehvahdjukaar.moonlight.api.map.CustomMapData;

// Implemented by MapItemSavedData.HoldingPlayer, which keeps one dirty counter per custom data type.
public interface IHoldingPlayerExtension {

    <H extends CustomMapData.DirtyCounter> void moonlight$setCustomDataDirty(
            CustomMapData.Type<? extends CustomMapData<H>> type, Consumer<H> dirtySetter);
}
