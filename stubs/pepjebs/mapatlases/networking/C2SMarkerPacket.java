// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.networking;

import java.nio.charset.StandardCharsets;

import net.mehvahdjukaar.moonlight.api.map.ExpandedMapData;
import net.mehvahdjukaar.moonlight.api.map.MapDataRegistry;
import net.mehvahdjukaar.moonlight.api.map.markers.MapBlockMarker;
import net.mehvahdjukaar.moonlight.api.map.type.MapDecorationType;
import net.mehvahdjukaar.moonlight.api.platform.network.ChannelHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import pepjebs.mapatlases.utils.MapDataHolder;

/** Asks the server to put a pin on a map page. */
public class C2SMarkerPacket implements ChannelHandler.Message {
    public static final ResourceLocation PIN_TYPE = new ResourceLocation("map_atlases", "pin");

    private final ColumnPos pos;
    private final String mapId;
    @Nullable
    private final String name;

    public C2SMarkerPacket(ColumnPos pos, String mapId, @Nullable String name) {
        this.pos = pos;
        this.mapId = mapId;
        this.name = name;
    }

    @Override
    public void writeToBuffer(FriendlyByteBuf buffer) {
        buffer.writeInt(pos.f_140723_());
        buffer.writeInt(pos.f_140724_());
        writeString(buffer, mapId);
        buffer.writeBoolean(name != null);
        if (name != null) writeString(buffer, name);
    }

    static void writeString(FriendlyByteBuf buffer, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        buffer.m_130130_(bytes.length);
        buffer.writeBytes(bytes);
    }

    @Override
    public void handle(ChannelHandler.Context context) {
        if (!(context.getSender() instanceof ServerPlayer player)) return;
        MapDataHolder holder = MapDataHolder.findFromStringId(player.m_9236_(), mapId);
        if (holder == null || !(holder.data instanceof ExpandedMapData expanded)) return;
        MapBlockMarker<?> marker = MapDataRegistry.getOptional(PIN_TYPE)
                .map(MapDecorationType::createEmptyMarker).orElse(null);
        if (marker == null) return;
        marker.setPos(new BlockPos(pos.f_140723_(), 0, pos.f_140724_()));
        marker.setName(name == null || name.isEmpty() ? null : Component.m_237113_(name));
        marker.setPersistent(true);
        expanded.addCustomMarker(marker);
        holder.data.m_77762_();
    }
}
