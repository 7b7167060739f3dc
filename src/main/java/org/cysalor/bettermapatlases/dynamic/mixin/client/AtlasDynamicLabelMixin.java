/*
 * Turns the slice bookmark button of the atlas overview screen into a tab that cycles slice types.
 * After the constructor returns, the button is moved and resized to 24×18 and gets a fixed
 * translated message. A click asks the parent screen to cycle the slice type. After each
 * refreshState the tab is forced active and shows as selected only for auto slices as judged by
 * SurveyAtlas. The tooltip and rendering are replaced outright, so the original versions of those
 * methods never run.
 */
package org.cysalor.bettermapatlases.dynamic.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.cysalor.bettermapatlases.dynamic.SurveyAtlas;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pepjebs.mapatlases.client.MapAtlasesClient;
import pepjebs.mapatlases.client.screen.AtlasOverviewScreen;
import pepjebs.mapatlases.client.screen.BookmarkButton;
import pepjebs.mapatlases.client.screen.SliceBookmarkButton;
import pepjebs.mapatlases.utils.Slice;

@Mixin(value = SliceBookmarkButton.class, remap = false)
public abstract class AtlasDynamicLabelMixin extends BookmarkButton {

    /**
     * The button's slice, read after every refreshState to decide whether the tab shows as
     * selected.
     */
    @Shadow
    private Slice slice;
    /**
     * One stack shared by all instances and created once, drawn at offset (4, 2) inside the tab on
     * every visible render.
     */
    @Unique
    private static final ItemStack betterMapAtlases$caveIcon = new ItemStack(Items.f_151034_);

    protected AtlasDynamicLabelMixin(
            int x,
            int y,
            int width,
            int height,
            int u,
            int v,
            AtlasOverviewScreen screen) {
        super(x, y, width, height, u, v, screen);
    }

    /**
     * Runs at RETURN, so these values overwrite whatever the target constructor set; the 24×18
     * size matches the texture region drawn in renderWidget.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void betterMapAtlases$matchDimensionTab(
            int x,
            int y,
            Slice slice,
            AtlasOverviewScreen screen,
            CallbackInfo callback) {
        m_252865_(x + 3);
        m_93674_(24);
        setHeight(18);
        m_93666_(Component.m_237115_("better_map_atlases.slice.tab"));
    }

    /**
     * The mouse position is ignored; any call just moves the screen to its next slice type.
     */
    public void m_5716_(double mouseX, double mouseY) {
        parentScreen.cycleSliceType();
    }

    /**
     * Injected after the original refreshState, so the slices and types flags no longer decide
     * whether the tab can be used.
     */
    @Inject(method = "refreshState", at = @At("RETURN"))
    private void betterMapAtlases$enableCave(boolean slices, boolean types, CallbackInfo callback) {
        setActive(true);
        setSelected(SurveyAtlas.isAutoSlice(slice));
    }

    /**
     * Cancels at HEAD, so only button code 0 is accepted and the original check never runs.
     */
    @Inject(method = "isValidClickButton", remap = true, at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$clickable(int button, CallbackInfoReturnable<Boolean> callback) {
        callback.setReturnValue(button == 0);
    }

    /**
     * The same tooltip is returned for every slice, replacing the original one built at HEAD.
     */
    @Inject(method = "createTooltip", at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$caveTooltip(CallbackInfoReturnable<Tooltip> callback) {
        callback.setReturnValue(Tooltip.m_257550_(Component.m_237115_("better_map_atlases.slice.tab")));
    }

    /**
     * Always cancels at the end, so the original drawing is skipped even when the flags below keep
     * this method from drawing anything.
     */
    @Inject(method = "renderWidget", remap = true, at = @At("HEAD"), cancellable = true)
    private void betterMapAtlases$caveLabel(
            GuiGraphics g,
            int mouseX,
            int mouseY,
            float partialTick,
            CallbackInfo callback) {
        if (f_93623_ && f_93624_) {
            g.m_280168_().m_85836_();
            // Drawn at z 2 between the push above and the pop below, so the offset does not leak
            // into later drawing.
            g.m_280168_().m_252880_(0, 0, 2);
            RenderSystem.enableDepthTest();
            // The selected state uses the 24×18 region at v 185 and the unselected state the one
            // at v 167.
            g.m_280218_(MapAtlasesClient.ATLAS_BACKGROUND_TEXTURE, m_252754_(), m_252907_(), 0,
                    selected() ? 185 : 167, 24, 18);
            if (parentScreen.isEditingText()) {
                f_93622_ = false;
            }
            g.m_280203_(betterMapAtlases$caveIcon, m_252754_() + 4, m_252907_() + 2);
            g.m_280168_().m_85849_();
        }
        callback.cancel();
    }
}
