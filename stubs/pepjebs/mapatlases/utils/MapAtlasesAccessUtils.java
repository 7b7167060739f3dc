// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.utils;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import pepjebs.mapatlases.item.MapAtlasItem;

public final class MapAtlasesAccessUtils {
    private MapAtlasesAccessUtils() {}

    /** Main hand, off hand, then the inventory; ItemStack.f_41583_ when no atlas is carried. */
    public static ItemStack getAtlasFromPlayerByConfig(Player player) {
        // This stub reads no config value and always checks both hands and then every inventory
        // slot, unlike Map Atlases, which limits or widens the search according to its configured
        // activation location.
        if (player.m_21205_().m_41720_() instanceof MapAtlasItem) return player.m_21205_();
        if (player.m_21206_().m_41720_() instanceof MapAtlasItem) return player.m_21206_();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41720_() instanceof MapAtlasItem) return stack;
        }
        return ItemStack.f_41583_;
    }

    public static boolean isValidFilledMap(ItemStack stack) {
        return stack.m_150930_(Items.f_42573_) && MapItem.m_151131_(stack) != null;
    }

    @Nullable
    public static MapDataHolder findMapFromItemStack(Level level, ItemStack stack) {
        Integer id = MapItem.m_151131_(stack);
        return id == null ? null : MapDataHolder.findFromId(level, id);
    }

    public static void updateMapDataAndSync(MapDataHolder holder, ServerPlayer player, ItemStack atlas,
                                            TriState carried) {
        if (carried == TriState.TRUE) holder.updateMap(player);
        syncMapDataToClient(holder, player);
    }

    public static void syncMapDataToClient(MapDataHolder holder, ServerPlayer player) {
        Packet<?> packet = holder.data.m_164796_(holder.id, player);
        if (packet != null) player.f_8906_.m_9829_(packet);
    }
}
