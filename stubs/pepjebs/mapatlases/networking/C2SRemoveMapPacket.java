// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.networking;

import net.mehvahdjukaar.moonlight.api.platform.network.ChannelHandler;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import pepjebs.mapatlases.item.MapAtlasItem;
import pepjebs.mapatlases.map_collection.IMapCollection;
import pepjebs.mapatlases.utils.MapAtlasesAccessUtils;
import pepjebs.mapatlases.utils.MapDataHolder;

/** Asks the server to take a page out of the carried atlas and hand it back as a map item. */
public class C2SRemoveMapPacket implements ChannelHandler.Message {
    private final int mapId;

    public C2SRemoveMapPacket(int mapId) {
        this.mapId = mapId;
    }

    @Override
    public void writeToBuffer(FriendlyByteBuf buffer) {
        buffer.writeInt(mapId);
    }

    @Override
    public void handle(ChannelHandler.Context context) {
        if (!(context.getSender() instanceof ServerPlayer player)) return;
        ItemStack atlas = MapAtlasesAccessUtils.getAtlasFromPlayerByConfig(player);
        if (!(atlas.m_41720_() instanceof MapAtlasItem)) return;
        IMapCollection maps = MapAtlasItem.getMaps(atlas, player.m_9236_());
        for (MapDataHolder holder : maps.getAll()) {
            if (holder.id != mapId) continue;
            if (maps.remove(holder)) {
                ItemStack map = holder.createExistingMapItem();
                if (!player.m_150109_().m_36054_(map)) player.m_36176_(map, false);
            }
            return;
        }
    }
}
