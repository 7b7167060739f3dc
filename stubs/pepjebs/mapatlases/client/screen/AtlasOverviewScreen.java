// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import com.mojang.datafixers.util.Pair;

import net.mehvahdjukaar.moonlight.api.map.CustomMapDecoration;
import net.mehvahdjukaar.moonlight.api.map.ExpandedMapData;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.saveddata.maps.MapDecoration;

import org.jetbrains.annotations.Nullable;

import pepjebs.mapatlases.client.MapAtlasesClient;
import pepjebs.mapatlases.integration.moonlight.CustomDecorationButton;
import pepjebs.mapatlases.item.MapAtlasItem;
import pepjebs.mapatlases.map_collection.IMapCollection;
import pepjebs.mapatlases.mixin.MapItemSavedDataAccessor;
import pepjebs.mapatlases.networking.C2SRemoveMapPacket;
import pepjebs.mapatlases.networking.MapAtlasesNetworking;
import pepjebs.mapatlases.utils.MapDataHolder;
import pepjebs.mapatlases.utils.MapType;
import pepjebs.mapatlases.utils.Slice;

/** The open atlas book: the map widget, dimension/slice tabs, pin and shear tools, marker list. */
public class AtlasOverviewScreen extends Screen {
    private final int BOOK_WIDTH;
    private final int BOOK_HEIGHT;
    private final int MAP_WIDGET_WIDTH;
    private final int MAP_WIDGET_HEIGHT;
    public final float globalScale;

    private final ItemStack atlas;
    private final boolean isPinOnly;
    @Nullable
    private final LecternBlockEntity lectern;
    private final List<DimensionBookmarkButton> dimensionBookmarks = new ArrayList<>();
    private final List<DecorationBookmarkButton> decorationBookmarks = new ArrayList<>();

    private boolean initialized;
    private Slice selectedSlice;
    private IMapCollection currentMaps;
    private MapWidget mapWidget;
    private SliceBookmarkButton sliceButton;
    private SliceArrowButton sliceUp;
    private SliceArrowButton sliceDown;
    @Nullable
    private PinButton pinButton;
    @Nullable
    private ShearButton shearButton;
    private PinNameBox editBox;
    @Nullable
    private Pair<MapDataHolder, ColumnPos> partialPin;
    private boolean placingPin;
    private boolean shearing;

    public AtlasOverviewScreen(ItemStack atlas, @Nullable LecternBlockEntity lectern, boolean pinOnly) {
        super(Component.m_237115_("item.map_atlases.atlas"));
        this.atlas = atlas;
        this.lectern = lectern;
        this.isPinOnly = pinOnly;
        // Set here, not as constants, so the values are real fields rather than inlined literals.
        this.BOOK_WIDTH = 162;
        this.BOOK_HEIGHT = 167;
        this.MAP_WIDGET_WIDTH = 128;
        this.MAP_WIDGET_HEIGHT = 128;
        this.globalScale = 1.0f;
    }

    public Slice getSelectedSlice() {
        return selectedSlice;
    }

    // mixin target: init
    @Override
    protected void m_7856_() {
        Level level = f_96541_.f_91073_;
        if (level == null) return;
        currentMaps = MapAtlasItem.getMaps(atlas, level);
        if (!initialized) selectedSlice = MapAtlasItem.getSelectedSlice(atlas, level.m_46472_());
        int left = (f_96543_ - BOOK_WIDTH) / 2;
        int top = (f_96544_ - BOOK_HEIGHT) / 2;

        MapDataHolder center = getMapClosestToPlayer();
        mapWidget = m_142416_(new MapWidget((f_96543_ - MAP_WIDGET_WIDTH) / 2, (f_96544_ - MAP_WIDGET_HEIGHT) / 2,
                MAP_WIDGET_WIDTH, MAP_WIDGET_HEIGHT, currentMaps.getCount(), this, center));

        int tabX = left + BOOK_WIDTH;
        sliceButton = m_142416_(new SliceBookmarkButton(tabX, top + 16, selectedSlice, this));
        sliceUp = m_142416_(new SliceArrowButton(false, sliceButton, this));
        sliceDown = m_142416_(new SliceArrowButton(true, sliceButton, this));

        dimensionBookmarks.clear();
        int y = top + 48;
        for (ResourceKey<Level> dimension : currentMaps.getAvailableDimensions()) {
            DimensionBookmarkButton button = m_142416_(new DimensionBookmarkButton(left - 24, y, dimension, this));
            button.setSelected(dimension.equals(selectedSlice.dimension()));
            dimensionBookmarks.add(button);
            y += 20;
        }
        if (!isPinOnly) {
            pinButton = m_142416_(new PinButton(tabX, top + 60, this));
            shearButton = m_142416_(new ShearButton(tabX, top + 80, this));
        }
        editBox = m_142416_(new PinNameBox(left + 20, top + BOOK_HEIGHT - 30, BOOK_WIDTH - 40, 16));
        editBox.f_93623_ = false;
        editBox.f_93624_ = false;
        refreshSliceButtons();
        recalculateDecorationWidgets();
        initialized = true;
    }

    @Nullable
    protected MapDataHolder getMapClosestToPlayer() {
        LocalPlayer player = f_96541_.f_91074_;
        MapDataHolder closest = player == null ? null
                : currentMaps.getClosest(player.m_20185_(), player.m_20189_(), selectedSlice);
        if (closest != null) return closest;
        List<MapDataHolder> all = currentMaps.getAll();
        return all.isEmpty() ? null : all.get(0);
    }

    @Nullable
    protected MapDataHolder findMapContaining(int x, int z) {
        return currentMaps.select(x, z, selectedSlice);
    }

    private void refreshSliceButtons() {
        TreeSet<Integer> heights = currentMaps.getHeightTree(selectedSlice.dimension(), selectedSlice.type());
        sliceButton.refreshState(heights.size() > 1, MapType.values().length > 1);
        sliceUp.setActive(heights.higher(selectedSlice.heightOrTop()) != null);
        sliceDown.setActive(heights.lower(selectedSlice.heightOrTop()) != null);
    }

    /** Rebuilds the marker bookmarks from the pages of the selected slice. */
    protected void recalculateDecorationWidgets() {
        for (DecorationBookmarkButton button : decorationBookmarks) m_169411_(button);
        decorationBookmarks.clear();
        int x = (f_96543_ + BOOK_WIDTH) / 2 + 24;
        int y = (f_96544_ - BOOK_HEIGHT) / 2;
        for (MapDataHolder holder : currentMaps.selectSection(selectedSlice)) {
            if (holder.data instanceof MapItemSavedDataAccessor accessor) {
                for (Map.Entry<String, MapDecoration> entry : accessor.getDecorations().entrySet()) {
                    decorationBookmarks.add(new DecorationBookmarkButton.Vanilla(x, y, this, holder,
                            entry.getValue(), entry.getKey()));
                    y += 12;
                }
            }
            if (holder.data instanceof ExpandedMapData expanded) {
                for (Map.Entry<String, CustomMapDecoration> entry : expanded.getCustomDecorations().entrySet()) {
                    decorationBookmarks.add(new CustomDecorationButton(x, y, this, holder, entry.getValue(),
                            entry.getKey()));
                    y += 12;
                }
            }
        }
        for (DecorationBookmarkButton button : decorationBookmarks) m_142416_(button);
    }

    public boolean updateSlice(Slice next) {
        boolean changed = !next.equals(selectedSlice);
        selectedSlice = next;
        MapAtlasItem.setSelectedSlice(atlas, next);
        sliceButton.setSlice(next);
        for (DimensionBookmarkButton button : dimensionBookmarks) {
            button.setSelected(button.getDimension().equals(next.dimension()));
        }
        refreshSliceButtons();
        if (changed) {
            recalculateDecorationWidgets();
            mapWidget.resetZoom();
        }
        return changed;
    }

    public void selectDimension(ResourceKey<Level> dimension) {
        updateSlice(Slice.of(MapType.VANILLA, null, dimension));
        MapDataHolder center = getMapClosestToPlayer();
        if (center != null && center.slice.dimension().equals(dimension)) focusMap(center);
    }

    /** Switches to the next slice type present in the dimension, at its surface. */
    public void cycleSliceType() {
        MapType[] types = MapType.values();
        for (int i = 1; i <= types.length; i++) {
            MapType type = types[(selectedSlice.type().ordinal() + i) % types.length];
            if (!currentMaps.getHeightTree(selectedSlice.dimension(), type).isEmpty()) {
                updateSlice(Slice.of(type, null, selectedSlice.dimension()));
                return;
            }
        }
    }

    /** Moves to the next stored height above or below the current one. */
    public void moveSlice(boolean down) {
        TreeSet<Integer> heights = currentMaps.getHeightTree(selectedSlice.dimension(), selectedSlice.type());
        Integer next = down ? heights.lower(selectedSlice.heightOrTop()) : heights.higher(selectedSlice.heightOrTop());
        if (next == null) return;
        updateSlice(Slice.of(selectedSlice.type(), next == Integer.MAX_VALUE ? null : next, selectedSlice.dimension()));
    }

    public void focusMap(MapDataHolder holder) {
        mapWidget.centerOn(holder.data.f_256718_, holder.data.f_256789_);
    }

    public boolean isPlacingPin() {
        return placingPin;
    }

    public boolean isShearing() {
        return shearing;
    }

    public void startPinPlacement() {
        clearCursorAction();
        placingPin = true;
    }

    public void startShearing() {
        clearCursorAction();
        shearing = true;
    }

    public void clearCursorAction() {
        placingPin = false;
        shearing = false;
        if (pinButton != null) pinButton.setSelected(false);
        if (shearButton != null) shearButton.setSelected(false);
    }

    /** Remembers the clicked column and asks for the pin's name. */
    protected void placePinAt(ColumnPos pos) {
        MapDataHolder map = findMapContaining(pos.f_140723_(), pos.f_140724_());
        if (map == null) {
            clearCursorAction();
            return;
        }
        partialPin = Pair.of(map, pos);
        focusEditBox(true);
    }

    protected void shearMapAt(ColumnPos pos) {
        MapDataHolder map = findMapContaining(pos.f_140723_(), pos.f_140724_());
        if (map != null) MapAtlasesNetworking.CHANNEL.sendToServer(new C2SRemoveMapPacket(map.id));
        clearCursorAction();
    }

    protected void focusEditBox(boolean on) {
        editBox.f_93623_ = on;
        editBox.f_93624_ = on;
        if (!on) editBox.setValue("");
    }

    public boolean isEditingText() {
        return editBox != null && editBox.f_93623_;
    }

    // mixin target: tick
    @Override
    public void m_86600_() {
        if (mapWidget != null) mapWidget.tick();
    }

    // mixin target: keyPressed
    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (isEditingText()) {
            if (key == 257 && partialPin != null) {
                PinButton.placePin(partialPin.getFirst(), partialPin.getSecond(), editBox.getValue(), 0);
            }
            if (key == 257 || key == 256) {
                partialPin = null;
                focusEditBox(false);
                clearCursorAction();
                return true;
            }
            return false;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    // mixin target: render
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280218_(MapAtlasesClient.ATLAS_BACKGROUND_TEXTURE,
                (f_96543_ - BOOK_WIDTH) / 2, (f_96544_ - BOOK_HEIGHT) / 2, 0, 0, BOOK_WIDTH, BOOK_HEIGHT);
        if (mapWidget != null) mapWidget.m_88315_(graphics, mouseX, mouseY, partialTick);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    public static String getReadableName(ResourceLocation id) {
        return getReadableName(id.m_135815_());
    }

    /** "the_nether" or "caves/deep_dark" become "The Nether" and "Caves Deep Dark". */
    public static String getReadableName(String name) {
        StringBuilder result = new StringBuilder();
        for (String word : name.split("[_/]")) {
            if (word.isEmpty()) continue;
            if (result.length() > 0) result.append(' ');
            result.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return result.toString();
    }
}
