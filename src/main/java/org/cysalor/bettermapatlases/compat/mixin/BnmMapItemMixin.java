package org.cysalor.bettermapatlases.compat.mixin;

import net.minecraft.world.item.MapItem;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Adds nothing. Its priority puts it after Better Nether Map's own MapItem mixin, so when
 * NetherCompatMixinPlugin.postApply sees it, the merged height handler is already in MapItem.
 */
@Mixin(value = MapItem.class, priority = 1100)
public abstract class BnmMapItemMixin {
}
