// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.jetbrains.annotations.Nullable;

import pepjebs.mapatlases.PlatStuff;
import pepjebs.mapatlases.config.MapAtlasesConfig;
import pepjebs.mapatlases.item.MapAtlasItem;
import pepjebs.mapatlases.utils.AtlasCartographyTable;
import pepjebs.mapatlases.utils.MapAtlasesAccessUtils;
import pepjebs.mapatlases.utils.MapDataHolder;
import pepjebs.mapatlases.utils.Slice;

// Slot 0 takes a filled map, slot 1 paper (scale up), a blank map (copy) or a glass pane (lock).
// The anonymous classes below keep the game's order, so the result slot is CartographyTableMenu$5.
// In the game Map Atlases mixes its table part into this menu (AtlasCartographyTable): slot 0 also
// takes an atlas, slot 1 filled maps and shears, and the atlas gets its own results and charges.
// That part is kept here.
public class CartographyTableMenu extends AbstractContainerMenu implements AtlasCartographyTable {
    private final ContainerLevelAccess f_39136_;
    private int selectedMapIndex;
    public final Container f_39135_ = new SimpleContainer(2) {
        @Override
        public void m_6596_() {
            CartographyTableMenu.this.m_6199_(this);
            super.m_6596_();
        }
    };
    private final ResultContainer f_39137_ = new ResultContainer() {
        @Override
        public void m_6596_() {
            CartographyTableMenu.this.m_6199_(this);
            super.m_6596_();
        }
    };

    public CartographyTableMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(containerId);
        this.f_39136_ = access;
        m_38897_(new Slot(f_39135_, 0, 15, 15) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return stack.m_150930_(Items.f_42573_) || stack.m_41720_() instanceof MapAtlasItem;
            }
        });
        m_38897_(new Slot(f_39135_, 1, 15, 52) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return stack.m_150930_(Items.f_42516_) || stack.m_150930_(Items.f_42676_)
                        || stack.m_150930_(Items.f_42027_) || stack.m_150930_(Items.f_42573_)
                        || PlatStuff.isShear(stack);
            }
        });
        m_38897_(new Slot(f_39137_, 2, 145, 39) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return false;
            }

            // Taking the result uses up one of each input.
            // mixin target: onTake
            @Override
            public void m_142406_(Player player, ItemStack stack) {
                Runnable atlasCharge = atlasCharge(player);
                f_38839_.get(0).m_6201_(1);
                f_38839_.get(1).m_6201_(1);
                atlasCharge.run();
                stack.m_41720_().m_7836_(stack, player.m_9236_(), player);
                super.m_142406_(player, stack);
            }
        });
        for (int i = 0; i < 36; i++) {
            m_38897_(new Slot(inventory, i, 8 + i % 9 * 18, i < 9 ? 142 : 66 + i / 9 * 18));
        }
    }

    @Override
    public boolean m_6875_(Player player) {
        return f_39136_.m_39299_((level, pos) -> player.m_20238_(pos.m_252807_()) <= 64.0, true);
    }

    // mixin target: slotsChanged
    @Override
    public void m_6199_(Container container) {
        ItemStack map = f_39135_.m_8020_(0);
        ItemStack extra = f_39135_.m_8020_(1);
        ItemStack current = f_39137_.m_8020_(2);
        if (map.m_41619_() || extra.m_41619_()) {
            if (!current.m_41619_()) f_39137_.m_6836_(2, ItemStack.f_41583_);
        } else {
            f_39136_.m_39292_((level, pos) -> setupResult(level, map, extra, current));
        }
    }

    private void setupResult(Level level, ItemStack map, ItemStack extra, ItemStack current) {
        MapItemSavedData data = MapItem.m_42853_(map, level);
        ItemStack result;
        if (map.m_41720_() instanceof MapAtlasItem) {
            result = atlasResult(level, map, extra);
        } else if (data == null) {
            return;
        } else if (extra.m_150930_(Items.f_42516_) && !data.f_77892_ && data.f_77890_ < 4) {
            result = map.m_255036_(1);
            result.m_41784_().m_128405_("map_scale_direction", 1);
        } else if (extra.m_150930_(Items.f_42027_) && !data.f_77892_) {
            result = map.m_255036_(1);
            result.m_41784_().m_128379_("map_to_lock", true);
        } else if (extra.m_150930_(Items.f_42676_)) {
            result = map.m_255036_(2);
        } else {
            result = ItemStack.f_41583_;
        }
        if (!ItemStack.m_41728_(result, current)) {
            f_39137_.m_6836_(2, result);
            m_38946_();
        }
    }

    // Map Atlases' results: blank maps raise the empty-map count, a filled map adds its page, and
    // shears cut the selected page out as a filled map.
    private ItemStack atlasResult(Level level, ItemStack atlas, ItemStack extra) {
        ItemStack result = atlas.m_255036_(1);
        if (extra.m_150930_(Items.f_42676_)) {
            MapAtlasItem.setEmptyMaps(result, MapAtlasItem.getEmptyMaps(atlas)
                    + extra.m_41613_() * MapAtlasesConfig.mapEntryValueMultiplier.get());
            return result;
        }
        if (MapAtlasesAccessUtils.isValidFilledMap(extra)) {
            return MapAtlasItem.getMaps(result, level).add(MapItem.m_151131_(extra), level) ? result : ItemStack.f_41583_;
        }
        MapDataHolder page = PlatStuff.isShear(extra) ? selectedPage(level, atlas) : null;
        return page == null ? ItemStack.f_41583_ : page.createExistingMapItem();
    }

    // Map Atlases' charge, read before the table's own removals and run after them: every blank map
    // supplied is used, one filled map is charged beside the table's, and shears leave the atlas
    // without the cut page and stay, one point more damaged.
    private Runnable atlasCharge(Player player) {
        ItemStack atlas = f_39135_.m_8020_(0).m_41777_();
        ItemStack extra = f_39135_.m_8020_(1).m_41777_();
        if (!(atlas.m_41720_() instanceof MapAtlasItem)) return () -> {};
        if (extra.m_150930_(Items.f_42676_)) return () -> f_39135_.m_6836_(1, ItemStack.f_41583_);
        if (MapAtlasesAccessUtils.isValidFilledMap(extra)) return () -> f_39135_.m_7407_(1, 1);
        MapDataHolder page = selectedPage(player.m_9236_(), f_39135_.m_8020_(0));
        return () -> {
            if (page != null) MapAtlasItem.getMaps(atlas, player.m_9236_()).remove(page);
            extra.m_41622_(1, player, ignored -> {});
            f_39135_.m_6836_(0, atlas);
            f_39135_.m_6836_(1, extra);
        };
    }

    @Nullable
    private MapDataHolder selectedPage(Level level, ItemStack atlas) {
        List<MapDataHolder> pages = MapAtlasItem.getMaps(atlas, level).getAll();
        return selectedMapIndex >= 0 && selectedMapIndex < pages.size() ? pages.get(selectedMapIndex) : null;
    }

    @Override
    public void mapatlases$setSelectedMapIndex(int index) {
        selectedMapIndex = index;
    }

    // The slice of the selected page of the atlas in slot 0; null without an atlas, a level or such a page.
    @Override
    @Nullable
    public Slice mapatlases$getSelectedSlice() {
        ItemStack atlas = f_39135_.m_8020_(0);
        if (!(atlas.m_41720_() instanceof MapAtlasItem)) return null;
        return f_39136_.m_39299_((level, pos) -> {
            MapDataHolder page = selectedPage(level, atlas);
            return page == null ? null : page.slice;
        }, null);
    }
}
