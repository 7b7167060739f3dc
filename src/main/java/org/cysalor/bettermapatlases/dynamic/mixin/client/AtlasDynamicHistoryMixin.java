/*
 * Mixin into the atlas overview screen that replaces its slice handling with a local selection and
 * drives SurveyAtlas.historyUi. Every slice change, whether it comes from updateSlice, the
 * dimension tabs or the slice-type toggle, goes through betterMapAtlases$select. That method
 * updates the buttons and then shows either the surface page IDs or the cave history view. The
 * cave view is published by showCave with a per-dimension height in a fixed-point form that has 16
 * steps per block. init is bracketed by a HEAD hook that captures the slice and viewport and a
 * RETURN hook that restores them, and tick republishes the cave view when needed.
 */
package org.cysalor.bettermapatlases.dynamic.mixin.client;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.lwjgl.glfw.GLFW;
import org.cysalor.bettermapatlases.client.AtlasDimensionNavigation;
import org.cysalor.bettermapatlases.client.AtlasHudSettings;
import org.cysalor.bettermapatlases.client.AtlasOverviewHeight;
import org.cysalor.bettermapatlases.client.AtlasViewport;
import org.cysalor.bettermapatlases.client.ClientSurvey;
import org.cysalor.bettermapatlases.dynamic.SurveyAtlas;
import org.cysalor.bettermapatlases.dynamic.SurveyGeometry;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pepjebs.mapatlases.client.screen.AtlasOverviewScreen;
import pepjebs.mapatlases.client.screen.DimensionBookmarkButton;
import pepjebs.mapatlases.client.screen.MapWidget;
import pepjebs.mapatlases.client.screen.SliceArrowButton;
import pepjebs.mapatlases.client.screen.SliceBookmarkButton;
import pepjebs.mapatlases.map_collection.IMapCollection;
import pepjebs.mapatlases.utils.MapDataHolder;
import pepjebs.mapatlases.utils.MapType;
import pepjebs.mapatlases.utils.Slice;

@Mixin(value = AtlasOverviewScreen.class, remap = false)
public abstract class AtlasDynamicHistoryMixin
        extends Screen
        implements AtlasOverviewHeight {
    @Shadow
    @Final
    private boolean isPinOnly;

    @Shadow
    private boolean initialized;

    @Shadow
    private Slice selectedSlice;

    @Shadow
    private IMapCollection currentMaps;

    @Shadow
    private MapWidget mapWidget;

    @Shadow
    private SliceBookmarkButton sliceButton;

    @Shadow
    private SliceArrowButton sliceUp;

    @Shadow
    private SliceArrowButton sliceDown;

    @Shadow
    @Final
    private List<DimensionBookmarkButton> dimensionBookmarks;

    @Shadow
    protected abstract void recalculateDecorationWidgets();

    @Shadow
    public abstract boolean isEditingText();

    /** Remembered view height per dimension for this screen. */
    @Unique
    private final Map<ResourceKey<Level>, Integer> betterMapAtlases$heights
            = new HashMap<>();

    /**
     * Dimensions whose cave height was set with Page Up/Down. While a dimension is listed here,
     * currentY16 uses the stored height instead of the live one. Cycling to the cave slice removes
     * the current dimension from the set.
     */
    @Unique
    private final Set<ResourceKey<Level>> betterMapAtlases$manualHeights
            = new HashSet<>();

    /**
     * Sorted page IDs last sent by showCave. They are reset to an empty array on each selection
     * change, so the next unforced comparison cannot match the old pages.
     */
    @Unique
    private int[] betterMapAtlases$ids = new int[0];

    @Unique
    private int betterMapAtlases$publishedY16 = Integer.MIN_VALUE;

    /**
     * Slice captured at the head of init. On the first init it stays null, because initialized is
     * still false then, and the same holds for the centre and follow fields below.
     */
    @Unique
    private Slice betterMapAtlases$restore;
    /**
     * True between the init head and return hooks. While it is set, selectDimension falls through
     * to the original method.
     */
    @Unique
    private boolean betterMapAtlases$initializing;

    @Unique
    private AtlasDimensionNavigation.Center betterMapAtlases$restoreCenter;
    @Unique
    private boolean betterMapAtlases$restoreFollowing;

    protected AtlasDynamicHistoryMixin(Component title) {
        super(title);
    }

    /** Before init, fall back to the closest map's slice if the selected one has no pages. */
    @Inject(method = "getMapClosestToPlayer", at = @At("RETURN"))
    private void betterMapAtlases$availableInitialDimension(
            CallbackInfoReturnable<MapDataHolder> callback
    ) {
        MapDataHolder closest = callback.getReturnValue();
        // Only before the first init, and only when the selected slice has no pages, the closest
        // map's slice replaces it. A null closest map changes nothing.
        if (!this.initialized && closest != null
                && this.currentMaps.selectSection(this.selectedSlice).isEmpty()) {
            this.selectedSlice = closest.slice;
        }
    }

    /** Remember the slice and viewport so a re-init can restore them. */
    @Inject(method = "init", remap = true, at = @At("HEAD"))
    private void betterMapAtlases$rememberView(CallbackInfo callback) {
        this.betterMapAtlases$restore = this.initialized
                ? this.selectedSlice : null;
        // A missing map widget leaves the centre null, so the RETURN hook does not recentre the
        // view.
        this.betterMapAtlases$restoreCenter = this.initialized
                && this.mapWidget != null
                ? ((AtlasViewport) this.mapWidget).betterMapAtlases$center()
                : null;
        this.betterMapAtlases$restoreFollowing = this.initialized
                && this.mapWidget != null
                && ((AtlasViewport) this.mapWidget).betterMapAtlases$followsPlayer();
        this.betterMapAtlases$initializing = true;
        // Emptying the bookmark list first means the buttons it holds after init are the ones
        // added during this run, and select iterates those to mark the current dimension.
        this.dimensionBookmarks.clear();
    }

    /** Drop the slice arrows and restore the remembered view. */
    @Inject(method = "init", remap = true, at = @At("RETURN"))
    private void betterMapAtlases$finishView(CallbackInfo callback) {
        this.m_169411_(this.sliceUp);
        this.m_169411_(this.sliceDown);
        if (this.betterMapAtlases$restore != null) {
            // Re-selecting the remembered slice re-applies the button states and the surface or
            // cave view. An auto slice is then pushed again with force.
            this.betterMapAtlases$select(this.betterMapAtlases$restore);
            if (SurveyAtlas.isAutoSlice(this.selectedSlice)) {
                this.betterMapAtlases$showCave(true);
            }
        }
        if (this.betterMapAtlases$restoreCenter != null) {
            ((AtlasViewport) this.mapWidget).betterMapAtlases$center(
                    this.betterMapAtlases$restoreCenter,
                    this.betterMapAtlases$restoreFollowing
            );
        }
        // Cleared before the final publish so that selectDimension acts normally again. The auto
        // check after it also covers the first open, when nothing was restored.
        this.betterMapAtlases$initializing = false;
        if (SurveyAtlas.isAutoSlice(this.selectedSlice)) {
            this.betterMapAtlases$showCave(true);
        }
        this.sliceButton.setActive(!this.isPinOnly);
    }

    /** Republish the cave view when its pages or height change. */
    @Inject(method = "tick", remap = true, at = @At("RETURN"))
    private void betterMapAtlases$refreshPages(CallbackInfo callback) {
        // The call is unforced, so showCave sends only when the pages or the height changed or the
        // view Y is not finite.
        if (SurveyAtlas.isAutoSlice(this.selectedSlice)) {
            this.betterMapAtlases$showCave(false);
        }
    }

    /** Switch to the dimension's surface slice, recentering the view for it. */
    @Inject(
            method = "selectDimension",
            at = @At("HEAD"),
            cancellable = true
    )
    private void betterMapAtlases$surfaceTab(
            ResourceKey<Level> dimension, CallbackInfo callback
    ) {
        // Before the first init, or while init is running, the original selectDimension runs
        // instead.
        if (!this.initialized || this.betterMapAtlases$initializing) return;
        AtlasViewport viewport = (AtlasViewport) this.mapWidget;
        AtlasDimensionNavigation.Center previous
                = viewport.betterMapAtlases$center();
        // The view keeps following only when the target is the dimension f_91073_ is in and
        // f_91074_ is present; otherwise the new centre stays fixed.
        boolean ownDimension = this.f_96541_.f_91073_ != null
                && this.f_96541_.f_91074_ != null
                && this.f_96541_.f_91073_.m_46472_().equals(dimension);
        String readerDimension = this.f_96541_.f_91073_ == null ? null
                : this.f_96541_.f_91073_.m_46472_().m_135782_().toString();
        AtlasDimensionNavigation.Center readerCenter
                = this.f_96541_.f_91074_ == null ? null
                : new AtlasDimensionNavigation.Center(
                        this.f_96541_.f_91074_.m_20185_(),
                        this.f_96541_.f_91074_.m_20189_()
                );
        // centerForSwitch receives the coordinate-link setting, both dimension IDs as strings, the
        // current centre, and the reader's dimension and position (either of these may be null).
        // It returns the new centre.
        AtlasDimensionNavigation.Center next
                = AtlasDimensionNavigation.centerForSwitch(
                        AtlasHudSettings.get().coordinateLinks(),
                        this.selectedSlice.dimension().m_135782_().toString(),
                        dimension.m_135782_().toString(),
                        previous.x(),
                        previous.z(),
                        readerDimension,
                        readerCenter
                );
        // The tab always selects the null-height surface slice of the target dimension, even when
        // the cave slice is open.
        this.betterMapAtlases$select(
                Slice.of(MapType.VANILLA, null, dimension)
        );
        viewport.betterMapAtlases$center(next, ownDimension);
        callback.cancel();
    }

    /** Cycling the slice type goes to the automatic cave slice. */
    @Inject(
            method = "cycleSliceType",
            at = @At("HEAD"),
            cancellable = true
    )
    private void betterMapAtlases$caveTab(CallbackInfo callback) {
        // Dropping the manual mark makes the cave view start from the live height again in the
        // reader's own dimension. Heights already stored for other dimensions are kept.
        this.betterMapAtlases$manualHeights.remove(this.selectedSlice.dimension());
        this.betterMapAtlases$select(Slice.of(
                MapType.VANILLA,
                SurveyAtlas.AUTO_HEIGHT,
                this.selectedSlice.dimension()
        ));
        // Forced because select forces the publish only on an actual change, so clicking the cave
        // tab again still resends the view.
        this.betterMapAtlases$showCave(true);
        callback.cancel();
    }

    /** Slice updates go through the local selection. */
    @Inject(
            method = "updateSlice",
            at = @At("HEAD"),
            cancellable = true
    )
    private void betterMapAtlases$localSelection(
            Slice next, CallbackInfoReturnable<Boolean> callback
    ) {
        callback.setReturnValue(this.betterMapAtlases$select(next));
    }

    /**
     * Applies a slice and returns whether it differs from the previous one by equals. Button
     * states are refreshed on every call. Page IDs, follow mode, decorations and zoom are reset
     * only on a change. An auto slice goes to showCave, forced only on a change; any other slice
     * sends its sorted page IDs to showSurface.
     */
    @Unique
    private boolean betterMapAtlases$select(Slice next) {
        boolean changed = !Objects.equals(this.selectedSlice, next);
        this.selectedSlice = next;
        this.sliceButton.setSlice(next);
        this.sliceButton.setActive(!this.isPinOnly);
        this.sliceButton.setSelected(SurveyAtlas.isAutoSlice(next));
        for (DimensionBookmarkButton button : this.dimensionBookmarks) {
            button.setSelected(button.getDimension().equals(next.dimension()));
        }
        this.sliceUp.setActive(false);
        this.sliceDown.setActive(false);
        if (changed) {
            this.betterMapAtlases$ids = new int[0];
            SurveyAtlas.historyUi().followPlayer();
            this.recalculateDecorationWidgets();
            this.mapWidget.resetZoom();
        }
        if (SurveyAtlas.isAutoSlice(next)) {
            this.betterMapAtlases$showCave(changed);
        } else {
            int[] ids = this.currentMaps.selectSection(next).stream()
                    .mapToInt(page -> page.id)
                    .sorted()
                    .toArray();
            SurveyAtlas.historyUi().showSurface(next.dimension(), ids);
        }
        return changed;
    }

    /** Page Up/Down moves the cave view one block up or down. */
    @Inject(
            method = "keyPressed",
            remap = true,
            at = @At("HEAD"),
            cancellable = true
    )
    private void betterMapAtlases$heightKey(
            int key, int scanCode, int modifiers,
            CallbackInfoReturnable<Boolean> callback
    ) {
        // Pin-only mode, text editing and non-cave slices return without a value, so keyPressed
        // handles the key as usual.
        if (this.isPinOnly || this.isEditingText()
                || !SurveyAtlas.isAutoSlice(this.selectedSlice)) return;
        if (key == GLFW.GLFW_KEY_PAGE_UP
                || key == GLFW.GLFW_KEY_PAGE_DOWN) {
            int old = this.betterMapAtlases$currentY16();
            int desired = old + (key == GLFW.GLFW_KEY_PAGE_UP ? 16 : -16);
            // The block part is clamped and the sixteenths are kept. From 100, Page Up gives 116:
            // floorDiv is 7 and floorMod is 4, so the unclamped result is 7*16+4 = 116. From -8,
            // Page Down gives -24: floorDiv is -2 and floorMod is 8, so the result is -2*16+8 =
            // -24.
            int next = ClientSurvey.clampBlockY(
                    this.selectedSlice.dimension(),
                    Math.floorDiv(desired, 16)
            ) * 16 + Math.floorMod(desired, 16);
            this.betterMapAtlases$heights.put(
                    this.selectedSlice.dimension(),
                    next
            );
            // Marking the dimension as manual stops currentY16 from replacing the stored height
            // with the live one.
            this.betterMapAtlases$manualHeights.add(
                    this.selectedSlice.dimension()
            );
            this.betterMapAtlases$showCave(true);
            callback.setReturnValue(true);
        }
    }

    @Override
    public int betterMapAtlases$heightY16() {
        return this.betterMapAtlases$currentY16();
    }

    /**
     * In the reader's own dimension without a manual height, the live survey height is used, or
     * the player's fixed16 Y when there is no live height; this path stores nothing. Otherwise the
     * stored height is returned. It is computed once per dimension by bookmarkY16 over the cave
     * slice's page IDs, with the live height as reference, or 1024 when there is none.
     */
    @Unique
    private int betterMapAtlases$currentY16() {
        ResourceKey<Level> dimension = this.selectedSlice.dimension();
        if (!this.betterMapAtlases$manualHeights.contains(dimension)
                && this.f_96541_.f_91073_ != null
                && this.f_96541_.f_91074_ != null
                && this.f_96541_.f_91073_.m_46472_().equals(dimension)) {
            Integer live = ClientSurvey.liveY16(dimension);
            return live == null
                    ? SurveyGeometry.fixed16(this.f_96541_.f_91074_.m_20186_())
                    : live;
        }
        return this.betterMapAtlases$heights.computeIfAbsent(
            this.selectedSlice.dimension(),
            dim -> {
                Integer dimLive = ClientSurvey.liveY16(dim);
                Slice caves = Slice.of(
                        MapType.VANILLA,
                        SurveyAtlas.AUTO_HEIGHT,
                        dim
                );
                return ClientSurvey.bookmarkY16(
                        this.currentMaps.selectSection(caves).stream()
                                .mapToInt(page -> page.id)
                                .toArray(),
                        dimLive == null ? 1024 : dimLive
                );
        });
    }

    @Unique
    private void betterMapAtlases$showCave(boolean force) {
        int[] ids = this.currentMaps.selectSection(this.selectedSlice)
                .stream()
                .mapToInt(page -> page.id)
                .sorted()
                .toArray();
        int y16 = this.betterMapAtlases$currentY16();
        // An unforced call skips the send only when the pages and the height are unchanged and
        // SurveyAtlas.viewY is finite for the dimension; a NaN or infinite view Y always causes a
        // resend.
        if (!force && Arrays.equals(ids, this.betterMapAtlases$ids)
                && y16 == this.betterMapAtlases$publishedY16
                && Double.isFinite(
                        SurveyAtlas.viewY(this.selectedSlice.dimension())
                )) {
            return;
        }
        this.betterMapAtlases$ids = ids;
        this.betterMapAtlases$publishedY16 = y16;
        // A copy of the IDs is sent, so the kept array cannot be altered through the history view.
        SurveyAtlas.historyUi().showHistory(
                this.selectedSlice.dimension(),
                Arrays.copyOf(ids, ids.length),
                y16
        );
    }

    /** On close, the history view goes back to following the player. */
    @Override
    public void m_7861_() {
        SurveyAtlas.historyUi().followPlayer();
        super.m_7861_();
    }
}
