/*
 * Wraps both Slot.remove calls in onTake of CartographyTableMenu$5. When slot 0's item is a
 * MapAtlasItem and container item 1 is a valid filled map, slot 1 is left untouched and only slot
 * 0 is removed from.
 */
package org.cysalor.bettermapatlases.cartography.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalBooleanRef;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import pepjebs.mapatlases.item.MapAtlasItem;
import pepjebs.mapatlases.utils.MapAtlasesAccessUtils;

@Mixin(targets = "net.minecraft.world.inventory.CartographyTableMenu$5")
public abstract class AtlasTableFilledMapCostMixin {
    @WrapOperation(method = "onTake",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/inventory/Slot;remove(I)Lnet/minecraft/world/item/ItemStack;"),
            require = 2)
    private ItemStack betterMapAtlases$chargeFilledMapOnce(Slot slot,
            int amount,
            Operation<ItemStack> original,
            @Share("betterMapAtlases$filledMapAlreadyPaid") LocalBooleanRef paid) {
        // The flag is a @Share local scoped to one onTake call; it only helps if the slot-0
        // removal runs before the slot-1 one, otherwise slot 1 is removed as usual.
        if (slot.m_150661_() == 0) {
            paid.set(slot.m_7993_().m_41720_() instanceof MapAtlasItem
                    && MapAtlasesAccessUtils.isValidFilledMap(slot.f_40218_.m_8020_(1)));
        } else if (slot.m_150661_() == 1 && paid.get()) {
            return ItemStack.f_41583_;
        }

        return original.call(slot, amount);
    }
}
