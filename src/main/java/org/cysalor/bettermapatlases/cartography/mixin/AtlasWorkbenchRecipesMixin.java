package org.cysalor.bettermapatlases.cartography.mixin;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pepjebs.mapatlases.recipe.MapAtlasesAddRecipe;
import pepjebs.mapatlases.recipe.MapAtlasesCutExistingRecipe;

/**
 * Adding maps to an atlas and cutting maps out of it happen at the cartography table only. Both
 * workbench recipes answer at HEAD, before their inputs are read.
 */
@Mixin(value = {MapAtlasesAddRecipe.class, MapAtlasesCutExistingRecipe.class}, remap = false)
public abstract class AtlasWorkbenchRecipesMixin {
    @Inject(method = "matches", at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$neverMatch(CallbackInfoReturnable<Boolean> callback) {
        callback.setReturnValue(false);
    }

    @Inject(method = "assemble", at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$assembleNothing(CallbackInfoReturnable<ItemStack> callback) {
        callback.setReturnValue(ItemStack.f_41583_);
    }
}
