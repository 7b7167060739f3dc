// Stand-in for Forge (host code that cannot be had here); not part of the mod.
package net.minecraftforge.client.extensions.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.material.FluidState;

public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {};
    /** Render properties per fluid state, filled in by the host; other fluids get DEFAULT. */
    Map<FluidState, IClientFluidTypeExtensions> REGISTERED = new ConcurrentHashMap<>();

    static IClientFluidTypeExtensions of(FluidState state) {
        return REGISTERED.getOrDefault(state, DEFAULT);
    }

    default ResourceLocation getStillTexture() {
        return null;
    }

    default int getTintColor() {
        return 0xFFFFFFFF;
    }

    default ResourceLocation getStillTexture(FluidState state, BlockAndTintGetter getter, BlockPos pos) {
        return getStillTexture();
    }

    default int getTintColor(FluidState state, BlockAndTintGetter getter, BlockPos pos) {
        return getTintColor();
    }
}
