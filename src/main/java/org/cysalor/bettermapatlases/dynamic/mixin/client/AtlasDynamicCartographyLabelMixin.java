/*
 * Rewrites two labels drawn by the cartography table atlas button's renderWidget by wrapping its
 * Component calls. The translatable wrapper turns the slice height message into an auto label when
 * its single Integer argument is the automatic slice's sentinel height. The literal wrapper
 * replaces the text of every Component.literal call in renderWidget with the selected slice's
 * dimension name, when the menu is an AtlasCartographyTable with a selected slice. Any other call
 * is passed to the original unchanged.
 */
package org.cysalor.bettermapatlases.dynamic.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.cysalor.bettermapatlases.client.AtlasUiText;
import org.cysalor.bettermapatlases.dynamic.SurveyAtlas;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

import pepjebs.mapatlases.client.screen.CartographyTableAtlasButton;
import pepjebs.mapatlases.utils.AtlasCartographyTable;

@Mixin(value = CartographyTableAtlasButton.class, remap = false)
public abstract class AtlasDynamicCartographyLabelMixin {
    @Shadow
    @Final
    protected AbstractContainerMenu menu;

    /** Shows the automatic slice's sentinel height as an "auto" label. */
    @WrapOperation(
            method = "renderWidget", // NoSonar
            remap = true,
            at = @At(
                    value = "INVOKE",
                    remap = true,
                    target = "Lnet/minecraft/network/chat/Component;"
                            + "translatable(Ljava/lang/String;"
                            + "[Ljava/lang/Object;)"
                            + "Lnet/minecraft/network/chat/MutableComponent;"
            )
    )
    private MutableComponent accurateMaps$autoPageLabel(
            String key,
            Object[] arguments,
            Operation<MutableComponent> original
    ) {
        // All four checks must hold. A different key, another argument count, a non-Integer
        // argument or a height that isAutoHeight rejects keeps the numeric message.
        if (key.equals("message.map_atlases.slice_height")
                && arguments.length == 1
                && arguments[0] instanceof Integer height
                && SurveyAtlas.isAutoHeight(height)) {
            return Component.m_237115_("better_map_atlases.slice.auto");
        }
        return original.call(key, arguments);
    }

    @WrapOperation(
            method = "renderWidget", // NoSonar
            remap = true,
            at = @At(
                    value = "INVOKE",
                    remap = true,
                    target = "Lnet/minecraft/network/chat/Component;"
                            + "literal(Ljava/lang/String;)"
                            + "Lnet/minecraft/network/chat/MutableComponent;"
            )
    )
    private MutableComponent betterMapAtlases$dimensionLabel(
            String name,
            Operation<MutableComponent> original
    ) {
        // The wrapper has no ordinal, so it matches each literal call in renderWidget and discards
        // the given name whenever a slice is selected. A plain menu or a null selected slice keeps
        // the original text.
        if (this.menu instanceof AtlasCartographyTable table
                && table.mapatlases$getSelectedSlice() != null) {
            return AtlasUiText.dimensionName(table.mapatlases$getSelectedSlice()
                    .dimension().m_135782_());
        }
        return original.call(name);
    }
}
