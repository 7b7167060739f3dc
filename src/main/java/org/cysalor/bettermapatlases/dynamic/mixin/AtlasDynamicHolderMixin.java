/*
 * Takes over MapDataHolder.updateMap for maps that SurveyAtlas manages: SurveyRecorder updates the
 * map from the player's level, f_77960_ is incremented on what data.m_77916_ returns for the
 * player, and markers within 128 are refreshed. Maps that are not managed go through the original
 * updateMap unchanged.
 */
package org.cysalor.bettermapatlases.dynamic.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.cysalor.bettermapatlases.dynamic.SurveyAtlas;
import org.cysalor.bettermapatlases.dynamic.SurveyRecorder;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pepjebs.mapatlases.utils.MapDataHolder;

@Mixin(value = MapDataHolder.class, remap = false)
public abstract class AtlasDynamicHolderMixin {

    @Shadow
    @Final
    public MapItemSavedData data;

    @Shadow
    private void updateMarkers(Player player, int range) {
        throw new AssertionError();
    }

    @Inject(method = "updateMap", at = @At("HEAD"), cancellable = true)
    private void accurateMaps$surveyOnServerThread(ServerPlayer player, CallbackInfo callback) {
        if (!SurveyAtlas.isManaged(data)) return;
        SurveyRecorder.update(player.m_9236_(), player, data);
        data.m_77916_(player).f_77960_++;
        updateMarkers(player, 128);
        // Cancelled so the original update does not also run for a managed map.
        callback.cancel();
    }
}
