/*
 * Server-side handlers for atlas map edits: placing a banner pin, removing a pin or banner marker
 * with shears, and cutting a map out of an atlas. Each handler first checks canEdit. The pin
 * handlers resolve the map id string through accessibleMap, which needs access through SurveyAtlas
 * or through an atlas in an open cartography table menu. Tools are searched in main hand, off
 * hand, then inventory slots. Successful edits use up a banner or damage shears unless the player
 * passes the creative check, and pin edits then send a map update packet to the player.
 */
package org.cysalor.bettermapatlases.cartography;

import java.util.Map;
import java.util.function.Predicate;

import net.mehvahdjukaar.moonlight.api.map.CustomMapDecoration;
import net.mehvahdjukaar.moonlight.api.map.ExpandedMapData;
import net.mehvahdjukaar.moonlight.api.map.MapDataRegistry;
import net.mehvahdjukaar.moonlight.api.map.markers.MapBlockMarker;
import net.mehvahdjukaar.moonlight.api.map.type.MapDecorationType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.jetbrains.annotations.Nullable;
import org.cysalor.bettermapatlases.cartography.mixin.MapDecorationsAccessor;
import org.cysalor.bettermapatlases.dynamic.SurveyAtlas;

import pepjebs.mapatlases.PlatStuff;
import pepjebs.mapatlases.item.MapAtlasItem;
import pepjebs.mapatlases.map_collection.IMapCollection;
import pepjebs.mapatlases.mixin.MapItemSavedDataAccessor;
import pepjebs.mapatlases.utils.MapAtlasesAccessUtils;
import pepjebs.mapatlases.utils.MapDataHolder;

public final class CartographyActions {

    private CartographyActions() {}

    public static void addPin(ServerPlayer player, String mapId, ColumnPos pos) {
        MapDataHolder holder = accessibleMap(player, mapId);
        if (holder == null) return;

        ItemStack stack = findBanner(player);
        if (stack.m_41619_()) {
            message(player, "banner_required");
            return;
        }

        // Any rejection inside addBannerPin returns quietly, with no message and no sync.
        if (!addBannerPin(holder.data, stack, pos, player.m_7500_())) return;

        inventoryChanged(player);
        sync(holder, player);
    }

    /**
     * Rejects a stack that is not a banner, a map that is not ExpandedMapData, a column outside
     * the map per insideMap, or a map already holding MAX_PINS_PER_MAP custom markers.
     */
    static boolean addBannerPin(MapItemSavedData map, ItemStack stack, ColumnPos pos, boolean creative) {
        if (!(stack.m_41720_() instanceof BannerItem banner)
                || stack.m_41619_()
                || !(map instanceof ExpandedMapData expanded)
                || !AtlasActionRules.insideMap(map.f_256718_, map.f_256789_, map.f_77890_,
                pos.f_140723_(), pos.f_140724_())
                || expanded.getCustomMarkers().size() >= AtlasActionRules.MAX_PINS_PER_MAP) {
            return false;
        }

        // Only other BannerMarker pins at the same x and z block placement; other marker kinds at
        // that column do not.
        for (MapBlockMarker<?> other : expanded.getCustomMarkers().values()) {
            if (other instanceof BannerPins.BannerMarker
                    && other.getPos().m_123341_() == pos.f_140723_()
                    && other.getPos().m_123343_() == pos.f_140724_()) {
                return false;
            }
        }

        // The type is chosen by the banner's color id, and a color with no registered type fails
        // the placement.
        MapDecorationType<?, ? extends MapBlockMarker<?>> type =
                MapDataRegistry.getOptional(BannerPins.id(banner.m_40545_())).orElse(null);
        if (type == null) return false;

        MapBlockMarker<?> raw = type.createEmptyMarker();
        if (!(raw instanceof BannerPins.BannerMarker marker)) return false;
        // Y is fixed at 0, so pins are placed by column only.
        marker.setPos(new BlockPos(pos.f_140723_(), 0, pos.f_140724_()));
        // The name is set from the stack only when m_41788_ holds, otherwise null.
        marker.setName(stack.m_41788_() ? stack.m_41786_().m_6881_() : null);
        marker.setPersistent(true);
        marker.setRotation(0);

        // Placement fails if no decoration can be made or the marker id is already taken, so an
        // existing entry is never replaced.
        if (marker.createDecorationFromMarker(map) == null
                || expanded.getCustomMarkers().containsKey(marker.getMarkerId())) {
            return false;
        }

        expanded.addCustomMarker(marker);
        // The banner is used up only after the stored entry is confirmed to be this marker, so a
        // failed add costs nothing.
        if (expanded.getCustomMarkers().get(marker.getMarkerId()) != marker) return false;
        if (!creative) stack.m_41774_(1);
        return true;
    }

    /**
     * hash matches a decoration's hashCode, and custom selects the custom marker map instead of
     * the banner marker map. The shears are damaged only when something was actually removed.
     */
    public static void removeMarker(ServerPlayer player, String mapId, int hash, boolean custom) {
        MapDataHolder holder = accessibleMap(player, mapId);
        if (holder == null) return;

        ItemStack shears = findShears(player);
        if (shears.m_41619_()) {
            message(player, "shears_required");
            return;
        }

        boolean removed = custom
                ? removeCustomMarker(holder.data, hash)
                : removeBannerMarker(holder.data, hash);
        if (!removed) return;

        damageShears(player, shears);
        sync(holder, player);
    }

    /**
     * Builds a decoration for each marker to compare hashes; if two markers share the hash,
     * nothing is removed rather than picking one.
     */
    static boolean removeCustomMarker(MapItemSavedData map, int hash) {
        if (!(map instanceof ExpandedMapData expanded)) return false;

        String markerId = null;
        for (Map.Entry<String, MapBlockMarker<?>> entry : expanded.getCustomMarkers().entrySet()) {
            CustomMapDecoration decoration = entry.getValue().createDecorationFromMarker(map);
            if (decoration == null || decoration.hashCode() != hash) continue;
            if (markerId != null) return false;
            markerId = entry.getKey();
        }

        return markerId != null && expanded.removeCustomMarker(markerId);
    }

    /**
     * Same hash matching as removeCustomMarker, but against the decorations of the banner marker
     * ids, with the same refusal on an ambiguous match.
     */
    private static boolean removeBannerMarker(MapItemSavedData map, int hash) {
        if (!(map instanceof MapItemSavedDataAccessor dataAccessor)) return false;

        String markerId = null;
        for (String id : dataAccessor.getBannerMarkers().keySet()) {
            MapDecoration decoration = ((MapDecorationsAccessor) map)
                    .betterMapAtlases$getDecorations()
                    .get(id);
            if (decoration == null || decoration.hashCode() != hash) continue;
            if (markerId != null) return false;
            markerId = id;
        }

        // The marker is dropped from the banner marker map first, then its decoration is removed
        // and m_77762_ is called on the map.
        if (markerId == null || dataAccessor.getBannerMarkers().remove(markerId) == null) return false;
        dataAccessor.invokeRemoveDecoration(markerId);
        map.m_77762_();
        return true;
    }

    /**
     * Takes a numeric id directly, so it skips accessibleMap. The map must be in the atlas that
     * getAtlasFromPlayerByConfig returns.
     */
    public static void cutMap(ServerPlayer player, int mapId) {
        if (!canEdit(player) || mapId < 0) return;

        ItemStack atlas = MapAtlasesAccessUtils.getAtlasFromPlayerByConfig(player);
        if (!(atlas.m_41720_() instanceof MapAtlasItem)) return;

        IMapCollection collection = MapAtlasItem.getMaps(atlas, player.m_9236_());
        if (!collection.hasId(mapId)) return;

        ItemStack shears = findShears(player);
        if (shears.m_41619_()) {
            message(player, "shears_required");
            return;
        }

        MapDataHolder holder = collection.getAll().stream()
                .filter(candidate -> candidate.id == mapId)
                .findFirst()
                .orElse(null);
        if (holder == null) return;

        // The map item is created before the holder is removed, so an empty item leaves the atlas
        // unchanged.
        ItemStack map = holder.createExistingMapItem();
        if (map.m_41619_() || !collection.remove(holder)) return;

        // Falls back to m_36176_ when the inventory call returns false.
        if (!player.m_150109_().m_36054_(map)) {
            player.m_36176_(map, false);
        }
        damageShears(player, shears);
    }

    public static ItemStack findBanner(Player player) {
        return findCarried(player, stack -> stack.m_41720_() instanceof BannerItem);
    }

    public static ItemStack findShears(Player player) {
        // A shear stack qualifies only when m_41763_ is false or m_41773_ is below m_41776_.
        return findCarried(player, stack -> PlatStuff.isShear(stack)
                && (!stack.m_41763_() || stack.m_41773_() < stack.m_41776_()));
    }

    /**
     * Returns the stack held in the slot itself, so callers such as addBannerPin and damageShears
     * change it in place. It returns ItemStack.f_41583_ when no slot matches.
     */
    private static ItemStack findCarried(Player player, Predicate<ItemStack> predicate) {
        ItemStack mainHand = player.m_21205_();
        if (!mainHand.m_41619_() && predicate.test(mainHand)) return mainHand;

        ItemStack offHand = player.m_21206_();
        if (!offHand.m_41619_() && predicate.test(offHand)) return offHand;

        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_() && predicate.test(stack)) return stack;
        }

        return ItemStack.f_41583_;
    }

    @Nullable
    private static MapDataHolder accessibleMap(ServerPlayer player, String mapId) {
        if (!canEdit(player)) return null;

        int id = AtlasActionRules.mapNumber(mapId);
        if (id < 0 || !hasMapAccess(player, id)) return null;

        // The holder's stringId must equal the input exactly, so "map_007" is rejected even though
        // it parses to the same number as "map_7".
        MapDataHolder holder = MapDataHolder.findFromId(player.m_9236_(), id);
        return holder != null && holder.stringId.equals(mapId) ? holder : null;
    }

    private static boolean hasMapAccess(ServerPlayer player, int mapId) {
        if (SurveyAtlas.canAccessMap(player, mapId)) return true;
        // Fallback access: an open cartography table menu passing m_6875_ for this player, whose
        // slot 0 holds an atlas containing the map.
        if (!(player.f_36096_ instanceof CartographyTableMenu menu) || !menu.m_6875_(player)) {
            return false;
        }

        ItemStack atlas = menu.m_38853_(0).m_7993_();
        return atlas.m_41720_() instanceof MapAtlasItem
                && MapAtlasItem.getMaps(atlas, player.m_9236_()).hasId(mapId);
    }

    private static boolean canEdit(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_();
    }

    private static void damageShears(ServerPlayer player, ItemStack shears) {
        if (!player.m_7500_()) shears.m_41622_(1, player, ignored -> {});
        inventoryChanged(player);
    }

    /**
     * Marks both f_36095_ and the open f_36096_ menu, the second only when it is a different menu,
     * so that neither is missed.
     */
    private static void inventoryChanged(ServerPlayer player) {
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        if (player.f_36096_ != player.f_36095_) player.f_36096_.m_38946_();
    }

    /**
     * Calls m_77916_ for the player, flags custom decorations dirty on ExpandedMapData, and sends
     * the update packet only when one is built.
     */
    private static void sync(MapDataHolder holder, ServerPlayer player) {
        MapItemSavedData data = holder.data;
        data.m_77916_(player);
        if (data instanceof ExpandedMapData expanded) expanded.setCustomDecorationsDirty();

        Packet<?> packet = data.m_164796_(holder.id, player);
        if (packet != null) player.f_8906_.m_9829_(packet);
    }

    /**
     * Every key is prefixed with "message.better_map_atlases.", and the component goes to m_5661_
     * with true.
     */
    public static void message(Player player, String key) {
        player.m_5661_(Component.m_237115_("message.better_map_atlases." + key), true);
    }
}
