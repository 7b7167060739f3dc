/*
 * Self-tests for the cartography features, in two parts. run builds a map in memory and checks
 * several things: the workbench atlas recipes stay disabled, banner pins charge and reject
 * correctly, and pins survive an NBT reload, a network-buffer roundtrip and deletion. table drives
 * real cartography table menus for a live player using stacks that are not the carried atlas. It
 * adds blank maps, adds a cave map and cuts it out again with shears. Hard preconditions throw
 * through require, while table's outcome checks are collected through record, and a finally block
 * always restores the player's inventory and cursor.
 */
package org.cysalor.bettermapatlases.cartography;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.mehvahdjukaar.moonlight.api.map.ExpandedMapData;
import net.mehvahdjukaar.moonlight.api.map.markers.MapBlockMarker;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.cysalor.bettermapatlases.dynamic.SurveyAtlas;

import pepjebs.mapatlases.MapAtlasesMod;
import pepjebs.mapatlases.config.MapAtlasesConfig;
import pepjebs.mapatlases.item.MapAtlasItem;
import pepjebs.mapatlases.map_collection.IMapCollection;
import pepjebs.mapatlases.recipe.MapAtlasesAddRecipe;
import pepjebs.mapatlases.recipe.MapAtlasesCutExistingRecipe;
import pepjebs.mapatlases.utils.AtlasCartographyTable;
import pepjebs.mapatlases.utils.MapAtlasesAccessUtils;
import pepjebs.mapatlases.utils.MapDataHolder;

/**
 * Static-only holder; each entry point returns a result map, or throws IllegalStateException on
 * the first hard failure.
 */
public final class CartographyChecks {
    private CartographyChecks() {}

    /**
     * Every check here uses require, so any failure throws; the returned map therefore only ever
     * reports passed as true, with the list of check groups that ran.
     */
    public static Map<String, Object> run() {
        List<String> checks = new ArrayList<>();

        var addRecipe = new MapAtlasesAddRecipe(new ResourceLocation("better_map_atlases", "detached_test"),
                CraftingBookCategory.MISC);
        // Passing null for both arguments proves matches and assemble return before reading any
        // input, since reading one would throw.
        require(!addRecipe.matches(null, null)
                && addRecipe.assemble(null, null).m_41619_(), "crafting addition and direct assembly are disabled before touching inputs");
        var cutRecipe = new MapAtlasesCutExistingRecipe(new ResourceLocation("better_map_atlases", "detached_cut_test"),
                CraftingBookCategory.MISC);
        require(!cutRecipe.matches(null, null)
                && cutRecipe.assemble(null, null).m_41619_(), "workbench cutting is disabled");
        checks.add("workbench addition/cutting disabled by transformed mixin; atlas creation class untouched");

        // The in-memory map is shared by every later pin, reload and deletion step, so the marker
        // counts below build on each other.
        var map = MapItemSavedData.m_164780_(0, 0, (byte) 0, true, false, Level.f_46428_);
        var expanded = (ExpandedMapData) map;
        var banner = new ItemStack(Items.f_42669_, 2);
        var name = Component.m_237113_("河口基地").m_130940_(ChatFormatting.GOLD);
        banner.m_41714_(name);
        // The banner stack starts at two, so a pin that costs one item should leave exactly one.
        require(CartographyActions.addBannerPin(map, banner, new ColumnPos(0, 0), false), "first banner pin");
        require(banner.m_41613_() == 1 && expanded.getCustomMarkers().size() == 1, "one successful pin costs one banner");
        // Short-circuit order matters: each rejected call must leave the count at one banner and
        // one marker, and the final clauses confirm nothing was charged or added.
        require(!CartographyActions.addBannerPin(map, banner, new ColumnPos(0, 0), false)
                        && !CartographyActions.addBannerPin(map, banner, new ColumnPos(128, 0), false)
                        && !CartographyActions.addBannerPin(map, ItemStack.f_41583_, new ColumnPos(4, 4), false)
                        && banner.m_41613_() == 1 && expanded.getCustomMarkers().size() == 1,
                "duplicate, outside tile and missing banner leave both materials and map unchanged");

        // Exactly one marker exists at this point, so the iterator's first value is the pin just
        // placed.
        MapBlockMarker<?> marker = expanded.getCustomMarkers().values().iterator().next();
        require(marker.getTypeId().equals("better_map_atlases:banner_pin_cyan")
                && name.equals(marker.getName())
                && marker.shouldSave()
                && !marker.shouldRefresh()
                && map.m_164809_().isEmpty(), "native persistent pin inherits colour and rich name without a world banner");
        checks.add("banner charge only after success; duplicate/bounds rejection; colour/name and no world-block dependency");

        // Serialising into a fresh tag and loading it as a new map instance checks that the marker
        // count, name and type id come back intact.
        var reloaded = MapItemSavedData.m_164807_(map.m_7176_(new CompoundTag()));
        var restoredMarkers = ((ExpandedMapData) reloaded).getCustomMarkers();
        require(restoredMarkers.size() == 1
                && name.equals(restoredMarkers.values().iterator().next().getName())
                && restoredMarkers.values().iterator().next().getTypeId().equals(marker.getTypeId()),
                "banner pin survives map NBT reload");

        // The decoration's hashCode is later passed to removeCustomMarker, so the roundtrip must
        // preserve it or deletion by a client-received id would miss.
        var decoration = marker.createDecorationFromMarker(map);
        var buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            decoration.saveToBuffer(buffer);
            var loaded = marker.getType().loadDecorationFromBuffer(buffer);
            // !buffer.isReadable confirms the reader consumed exactly the bytes the writer
            // produced.
            require(loaded instanceof BannerPins.BannerDecoration
                    && name.equals(loaded.getDisplayName())
                    && loaded.hashCode() == decoration.hashCode()
                    && !buffer.isReadable(), "native Moonlight wire format roundtrip preserves deletion identity");
            ((BannerPins.BannerDecoration) loaded).forceFocused(true);
            require(((BannerPins.BannerDecoration) loaded).isFocused(), "received pin focuses without a backing marker");
        } finally {
            // The Netty buffer is reference-counted, so it is released even when a require inside
            // the try throws.
            buffer.release();
        }
        checks.add("NBT and native network roundtrip; received pin supports focus without null marker failure");

        // With the creative flag true the count must stay at one; this pin at (8,8) raises the
        // marker total to two.
        int beforeCreative = banner.m_41613_();
        require(CartographyActions.addBannerPin(map, banner, new ColumnPos(8, 8), true)
                && banner.m_41613_() == beforeCreative, "creative banner is retained");
        // Two markers exist, so removing the first by hash leaves one; the second removal with the
        // same hash must return false.
        require(CartographyActions.removeCustomMarker(map, decoration.hashCode())
                && !CartographyActions.removeCustomMarker(map, decoration.hashCode())
                && expanded.getCustomMarkers().size() == 1,
                "deletion succeeds once, replay is a no-op");
        checks.add("creative material exemption and successful deletion followed by replay rejection");

        return Map.of("passed", true, "checks", checks);
    }

    /**
     * Needs the player to carry an atlas holding a surface map and a separate dynamic map for the
     * same tile.
     */
    public static Map<String, Object> table(ServerPlayer player) {
        var source = MapAtlasesAccessUtils.getAtlasFromPlayerByConfig(player);
        require(source.m_41720_() instanceof MapAtlasItem,
                "carry the test atlas for the table check");
        // Every ordered pair is tested to find a non-dynamic first page and a dynamic second page
        // with different ids that agree on the four compared data fields.
        List<MapDataHolder> available = MapAtlasItem.getMaps(source, player.m_9236_()).getAll();
        MapDataHolder surface = null;
        MapDataHolder cave = null;
        for (var first : available) for (var second : available) {
            if (!SurveyAtlas.isDynamic(first.data) && SurveyAtlas.isDynamic(second.data) && first.id != second.id
                    && first.data.f_256718_ == second.data.f_256718_ && first.data.f_256789_ == second.data.f_256789_
                    && first.data.f_77890_ == second.data.f_77890_ && first.data.f_77887_.equals(second.data.f_77887_)) {
                surface = first;
                cave = second;
                break;
            }
        }
        require(surface != null && cave != null,
                "test atlas needs separate surface/cave IDs for the same tile");
        // With a multiplier of one, two blank maps add exactly two to the empty-map count checked
        // later.
        require(MapAtlasesConfig.mapEntryValueMultiplier.get() == 1,
                "table fixture expects the native one-map entry multiplier");
        // Two filled pages plus two blanks need a limit of at least four; a negative limit is
        // accepted as well.
        require(MapAtlasItem.getMaxMapCount() < 0 || MapAtlasItem.getMaxMapCount() >= 4,
                "table fixture requires capacity for two filled and two blank maps");

        // These snapshots and the serialised atlas tag let the finally block and the last require
        // detect and undo any side effects.
        var inventory = new ArrayList<ItemStack>();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) inventory.add(player.m_150109_().m_8020_(i).m_41777_());
        var originalMenu = player.f_36096_;
        var cursor = originalMenu.m_142621_().m_41777_();
        var originalAtlas = source.m_41739_(new CompoundTag());
        var checks = new ArrayList<String>();
        var failures = new ArrayList<String>();
        try {
            var blankAtlas = new ItemStack(MapAtlasesMod.MAP_ATLAS.get());
            require(MapAtlasItem.getMaps(blankAtlas, player.m_9236_()).add(surface.id, player.m_9236_()),
                    "seed detached atlas");
            // Zeroing the blanks makes the later count of two come only from the table: 0 + 2 × 1
            // = 2.
            MapAtlasItem.setEmptyMaps(blankAtlas, 0);
            // The material is a stack of two blank maps; after the result is taken both input
            // slots must be empty.
            var blankMenu = tableMenu(player, blankAtlas, new ItemStack(Items.f_42676_, 2));
            var withBlanks = takeResult(blankMenu, player);
            require(withBlanks.m_41720_() instanceof MapAtlasItem && withBlanks.m_41613_() == 1,
                    "two blank maps return one atlas");
            record(MapAtlasItem.getEmptyMaps(withBlanks) == 2
                            && MapAtlasItem.getMaps(withBlanks, player.m_9236_()).hasId(surface.id)
                            && blankMenu.m_38853_(0).m_7993_().m_41619_()
                            && blankMenu.m_38853_(1).m_7993_().m_41619_(),
                    "two blank maps consumed exactly once; original page retained in output atlas", checks, failures);

            // Two copies of the cave map go in, and only one should be used, leaving one in the
            // material slot.
            var filledMenu = tableMenu(player, withBlanks, cave.createExistingMapItem().m_255036_(2));
            var withCave = takeResult(filledMenu, player);
            require(withCave.m_41720_() instanceof MapAtlasItem, "filled-map insertion returns an atlas");
            IMapCollection maps = MapAtlasItem.getMaps(withCave, player.m_9236_());
            record(maps.hasId(surface.id) && maps.hasId(cave.id) && maps.getCount() == 2
                            && MapAtlasItem.getEmptyMaps(withCave) == 2,
                    "separate cave ID inserts beside surface ID at the same tile without losing blanks",
                    checks, failures);
            record(filledMenu.m_38853_(1).m_7993_().m_41613_() == 1,
                    "one filled-map insertion consumes one of two copies", checks, failures);

            // Damage starts at 7, so one use of the shears should leave the value at 8.
            var shears = new ItemStack(Items.f_42574_);
            shears.m_41721_(7);
            var shearMenu = tableMenu(player, withCave, shears);
            var shearPages = MapAtlasItem.getMaps(shearMenu.m_38853_(0).m_7993_(), player.m_9236_()).getAll();
            int index = -1;
            // The index stays at -1 when the cave id is absent; if it appears more than once, the
            // last match wins.
            for (int i = 0; i < shearPages.size(); i++) if (shearPages.get(i).id == cave.id) index = i;
            require(index >= 0, "cave page is selectable for extraction");
            ((AtlasCartographyTable) shearMenu).mapatlases$setSelectedMapIndex(index);
            shearMenu.m_6199_(shearMenu.f_39135_);
            var extracted = takeResult(shearMenu, player);
            var retained = shearMenu.m_38853_(0).m_7993_();
            IMapCollection remaining = MapAtlasItem.getMaps(retained, player.m_9236_());
            // The extracted item must be a map carrying the cave id, and the atlas left in slot 0
            // must keep the surface page and both blanks.
            record(extracted.m_150930_(Items.f_42573_)
                            && Integer.valueOf(cave.id).equals(MapItem.m_151131_(extracted))
                            && retained.m_41613_() == 1 && remaining.hasId(surface.id) && !remaining.hasId(cave.id)
                            && MapAtlasItem.getEmptyMaps(retained) == 2,
                    "table cuts the selected cave ID once and retains surface atlas and blank supply",
                    checks, failures);
            record(shearMenu.m_38853_(1).m_7993_().m_41613_() == 1
                            && shearMenu.m_38853_(1).m_7993_().m_41773_() == 8,
                    "table extraction retains shears and costs one durability", checks, failures);
            // Every menu worked on detached stacks, so the carried atlas's tag must equal the
            // snapshot taken before the test.
            require(originalAtlas.equals(source.m_41739_(new CompoundTag())),
                    "original carried atlas is unchanged");
            // Unlike run, passed reflects the record outcomes, and the failures list names each
            // soft check that did not hold.
            return Map.of("passed", failures.isEmpty(), "checks", checks, "failures", failures,
                    "surfaceId", surface.id, "caveId", cave.id, "worldBlocksChanged", false);
        } finally {
            // Put the player's inventory and cursor back to their state before the test
            for (int i = 0; i < inventory.size(); i++) {
                // Only slots whose contents differ from the snapshot are written back, which
                // leaves untouched slots alone.
                if (!ItemStack.m_41728_(player.m_150109_().m_8020_(i), inventory.get(i))) {
                    player.m_150109_().m_6836_(i, inventory.get(i));
                }
            }
            // The cursor is checked on the menu that was open when the test began, not on menus
            // the test created.
            if (!ItemStack.m_41728_(originalMenu.m_142621_(), cursor)) originalMenu.m_142503_(cursor);
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
            // Skipped when the open container is the player's own menu, so the same call is not
            // made twice on one object.
            if (player.f_36096_ != player.f_36095_) player.f_36096_.m_38946_();
        }
    }

    /**
     * Builds a table menu with window id 0 at the player's position and fills it directly rather
     * than through clicks.
     */
    private static CartographyTableMenu tableMenu(ServerPlayer player, ItemStack atlas, ItemStack material) {
        var menu = new CartographyTableMenu(0, player.m_150109_(),
                ContainerLevelAccess.m_39289_(player.m_9236_(), player.m_20183_()));
        // Checking both slots first makes a rejected atlas or material fail loudly instead of
        // leaving an empty input.
        require(menu.m_38853_(0).m_5857_(atlas) && menu.m_38853_(1).m_5857_(material),
                "native table slots accept atlas and material");
        menu.m_38853_(0).m_5852_(atlas);
        menu.m_38853_(1).m_5852_(material);
        return menu;
    }

    /**
     * Slot 2 is the table's result slot; the whole stack is taken and the take callback is run
     * with the player so the menu can consume its inputs.
     */
    private static ItemStack takeResult(CartographyTableMenu menu, ServerPlayer player) {
        var slot = menu.m_38853_(2);
        require(slot.m_6657_(), "native cartography result exists");
        var result = slot.m_6201_(slot.m_7993_().m_41613_());
        slot.m_142406_(player, result);
        return result;
    }

    /**
     * Adds the label to checks when the condition held and to failures otherwise, so table keeps
     * going after a failed outcome.
     */
    private static void record(boolean passed, String label, List<String> checks, List<String> failures) {
        (passed ? checks : failures).add(label);
    }

    /**
     * Used for preconditions and for every check in run; the thrown message carries the failing
     * step's description.
     */
    private static void require(boolean condition, String description) {
        if (!condition) throw new IllegalStateException("Cartography self-test failed: " + description);
    }
}
