/*
 * Hooks MapAtlasItem.syncAndOpenGui so SurveyAtlas sees each atlas GUI open and each page sync.
 * The head hook records the player and lectern position before anything else in the method runs.
 * Every updateMapDataAndSync call inside it is wrapped so SurveyAtlas.requestKindSync runs for
 * that holder's map data and player first, after which the original call proceeds with the same
 * arguments.
 */
package org.cysalor.bettermapatlases.dynamic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.cysalor.bettermapatlases.dynamic.SurveyAtlas;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pepjebs.mapatlases.item.MapAtlasItem;
import pepjebs.mapatlases.utils.MapDataHolder;
import pepjebs.mapatlases.utils.TriState;

@Mixin(value = MapAtlasItem.class, remap = false)
public abstract class AtlasDynamicGuiSyncMixin {

    @Inject(method = "syncAndOpenGui", at = @At("HEAD"))
    private static void accurateMaps$rememberLectern(ServerPlayer player, ItemStack atlas,
                                                     BlockPos lecternPos, boolean pinOnly, CallbackInfo callback) {
        // lecternPos is passed on exactly as syncAndOpenGui received it.
        SurveyAtlas.recordGuiAccess(player, lecternPos);
    }

    @WrapOperation(method = "syncAndOpenGui",
            at = @At(value = "INVOKE",
                    target = "Lpepjebs/mapatlases/utils/MapAtlasesAccessUtils;"
                            + "updateMapDataAndSync(Lpepjebs/mapatlases/utils/MapDataHolder;"
                            + "Lnet/minecraft/server/level/ServerPlayer;"
                            + "Lnet/minecraft/world/item/ItemStack;"
                            + "Lpepjebs/mapatlases/utils/TriState;)V"))
    private static void accurateMaps$syncPageKind(MapDataHolder holder, ServerPlayer player, ItemStack atlas,
                                                  TriState carried, Operation<Void> original) {
        // Runs before the original sync call for the same holder, and does not change the
        // arguments passed on.
        SurveyAtlas.requestKindSync(holder.data, player);
        original.call(holder, player, atlas, carried);
    }
}
