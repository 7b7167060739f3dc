/*
 * Before CartographyTableMenu handles a change in its input container, the first two input items
 * are given to NetherMapCompat.importItem along with the menu's level.
 */
package org.cysalor.bettermapatlases.compat.mixin;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;

import org.cysalor.bettermapatlases.compat.NetherMapCompat;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CartographyTableMenu.class)
public abstract class AtlasCartographyMixin {
    @Shadow @Final private ContainerLevelAccess f_39136_;

    @Inject(method = "slotsChanged", at = @At("HEAD"))
    private void accurateMaps$importCartographyInput(Container input, CallbackInfo callback) {
        // The work runs inside the f_39136_ callback, which supplies the level. Math.min caps the
        // loop at two slots and stops earlier when m_6643_ reports fewer, so m_8020_ is never
        // asked for an index past that count.
        this.f_39136_.m_39292_((level, position) -> {
            for (int i = 0; i < Math.min(2, input.m_6643_()); i++)
                NetherMapCompat.importItem(level, input.m_8020_(i));
        });
    }
}
