// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.item;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import pepjebs.mapatlases.config.MapAtlasesConfig;
import pepjebs.mapatlases.map_collection.IMapCollection;
import pepjebs.mapatlases.map_collection.MapCollection;
import pepjebs.mapatlases.utils.MapAtlasesAccessUtils;
import pepjebs.mapatlases.utils.MapDataHolder;
import pepjebs.mapatlases.utils.MapType;
import pepjebs.mapatlases.utils.Slice;
import pepjebs.mapatlases.utils.TriState;

public class MapAtlasItem extends Item {
    public static final String EMPTY_MAPS_NBT = "empty";
    public static final String LOCKED_NBT = "locked";
    public static final String SELECTED_SLICE_NBT = "selected_slice";

    /** One collection per atlas stack object (ItemStack keeps identity equality). */
    private static final Map<ItemStack, MapCollection> COLLECTIONS = new WeakHashMap<>();

    public MapAtlasItem(Item.Properties properties) {
        super(properties);
    }

    public static IMapCollection getMaps(ItemStack stack, Level level) {
        MapCollection maps;
        synchronized (COLLECTIONS) {
            maps = COLLECTIONS.computeIfAbsent(stack, MapCollection::new);
        }
        maps.reloadIfChanged();
        if (!maps.isInitialized()) maps.initialize(level);
        else if (level.f_46443_) maps.addNotSynced(level);
        return maps;
    }

    public static int getMaxMapCount() {
        return MapAtlasesConfig.maxMapCount.get();
    }

    public static int getEmptyMaps(ItemStack atlas) {
        CompoundTag tag = atlas.m_41783_();
        return tag == null ? 0 : tag.m_128451_(EMPTY_MAPS_NBT);
    }

    public static void setEmptyMaps(ItemStack stack, int count) {
        stack.m_41784_().m_128405_(EMPTY_MAPS_NBT, count);
    }

    public static boolean isLocked(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(LOCKED_NBT);
    }

    public static Slice getSelectedSlice(ItemStack stack, ResourceKey<Level> dimension) {
        CompoundTag tag = stack.m_41783_();
        String key = dimension.m_135782_().toString();
        if (tag != null && tag.m_128469_(SELECTED_SLICE_NBT).m_128425_(key, 10)) {
            return Slice.parse(tag.m_128469_(SELECTED_SLICE_NBT).m_128469_(key), dimension);
        }
        return Slice.of(MapType.VANILLA, null, dimension);
    }

    public static void setSelectedSlice(ItemStack stack, Slice slice) {
        CompoundTag root = stack.m_41784_();
        CompoundTag slices = root.m_128469_(SELECTED_SLICE_NBT);
        slices.m_128365_(slice.dimension().m_135782_().toString(), slice.save());
        root.m_128365_(SELECTED_SLICE_NBT, slices);
    }

    /**
     * Syncs every page to the player. The screen itself is opened client-side by the atlas mod's
     * open-screen packet, which is not modelled here.
     */
    public static void syncAndOpenGui(ServerPlayer player, ItemStack atlas, @Nullable BlockPos lecternPos,
                                      boolean pinOnly) {
        if (atlas.m_41619_()) return;
        TriState carried = TriState.of(lecternPos == null);
        for (MapDataHolder holder : getMaps(atlas, player.m_9236_()).getAll()) {
            MapAtlasesAccessUtils.updateMapDataAndSync(holder, player, atlas, carried);
        }
    }

    // mixin target: appendHoverText (the TooltipFlag parameter has no stand-in)
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip) {
        if (level == null) return;
        IMapCollection maps = getMaps(stack, level);
        tooltip.add(Component.m_237110_("item.map_atlases.atlas.tooltip_maps", maps.getCount()));
        tooltip.add(Component.m_237110_("item.map_atlases.atlas.tooltip_empty", getEmptyMaps(stack)));
        Slice slice = getSelectedSlice(stack, level.m_46472_());
        if (slice.height() != null) {
            tooltip.add(Component.m_237110_("item.map_atlases.atlas.tooltip_slice", slice.height()));
        }
    }
}
