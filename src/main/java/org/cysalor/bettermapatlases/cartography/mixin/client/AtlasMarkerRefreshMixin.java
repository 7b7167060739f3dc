/*
 * Keeps the atlas screen's marker buttons in step with the map data. Every fifth tick it folds the
 * selected slice and each visible map's markers into one long stamp. It calls
 * recalculateDecorationWidgets only when that stamp differs from the previous one.
 */
package org.cysalor.bettermapatlases.cartography.mixin.client;

import java.util.Map;

import net.mehvahdjukaar.moonlight.api.map.ExpandedMapData;
import net.minecraft.world.level.saveddata.maps.MapDecoration;

import org.cysalor.bettermapatlases.cartography.mixin.MapDecorationsAccessor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pepjebs.mapatlases.client.screen.AtlasOverviewScreen;
import pepjebs.mapatlases.map_collection.IMapCollection;
import pepjebs.mapatlases.utils.MapDataHolder;
import pepjebs.mapatlases.utils.Slice;

@Mixin(value = AtlasOverviewScreen.class, remap = false)
public abstract class AtlasMarkerRefreshMixin {
    @Shadow private IMapCollection currentMaps;
    @Shadow private Slice selectedSlice;
    @Shadow protected abstract void recalculateDecorationWidgets();

    @Unique private int betterMapAtlases$markerTick;
    /**
     * Starts at Long.MIN_VALUE so the first computed stamp almost surely differs and triggers a
     * rebuild.
     */
    @Unique private long betterMapAtlases$markerStamp = Long.MIN_VALUE;

    @Inject(method = "tick", remap = true, at = @At("RETURN"))
    private void betterMapAtlases$refreshConfirmedMarkers(CallbackInfo callback) {
        // The counter rises every tick, including ticks that bail out, so checks fall on ticks 5,
        // 10, 15 and so on.
        if (++this.betterMapAtlases$markerTick % 5 != 0
                || this.currentMaps == null
                || this.selectedSlice == null) {
            return;
        }

        // Rebuild the decoration widgets only when the visible markers changed.
        long stamp = this.selectedSlice.hashCode();
        for (MapDataHolder map : this.currentMaps.selectSection(this.selectedSlice)) {
            long markers = 0;
            for (Map.Entry<String, MapDecoration> entry : ((MapDecorationsAccessor) map.data)
                    .betterMapAtlases$getDecorations().entrySet()) {
                // Only entries whose decoration passes m_77809_ count; summing and adding keep the
                // stamp independent of iteration order.
                if (entry.getValue().m_77809_()) {
                    markers += entry.hashCode();
                }
            }
            if (map.data instanceof ExpandedMapData expanded) {
                markers += expanded.getCustomDecorations().hashCode();
            }
            // The long cast must come before the shift: an int shifted by 32 is unchanged, so id 3
            // gives 12884901888 only as a long.
            stamp += ((long) map.id << 32) ^ markers;
        }

        if (stamp == this.betterMapAtlases$markerStamp) {
            return;
        }
        this.betterMapAtlases$markerStamp = stamp;
        this.recalculateDecorationWidgets();
    }
}
