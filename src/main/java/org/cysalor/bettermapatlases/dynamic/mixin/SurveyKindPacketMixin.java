/*
 * Wraps MapItemSavedData.getUpdatePacket so SurveyAtlas.synchronizeKind runs for the map before
 * the packet is built, and SurveyAtlas.includeKindInPacket receives the map and the built packet
 * afterwards. Both hooks pass the mixin instance cast through Object to reach the target map.
 */
package org.cysalor.bettermapatlases.dynamic.mixin;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.cysalor.bettermapatlases.dynamic.SurveyAtlas;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MapItemSavedData.class)
public abstract class SurveyKindPacketMixin {

    @Inject(method = "getUpdatePacket", at = @At("HEAD"))
    private void accurateMaps$prepareKind(int id, Player player,
                                          CallbackInfoReturnable<Packet<?>> callback) {
        SurveyAtlas.synchronizeKind((MapItemSavedData) (Object) this);
    }

    @Inject(method = "getUpdatePacket", at = @At("RETURN"))
    private void accurateMaps$includeKind(int id, Player player,
                                          CallbackInfoReturnable<Packet<?>> callback) {
        // Gets whatever packet the original returned, unchanged by the head hook.
        SurveyAtlas.includeKindInPacket((MapItemSavedData) (Object) this, callback.getReturnValue());
    }
}
