// Stand-in for Forge (host code that cannot be had here); not part of the mod.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundMapItemDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The network between the stand-in server and the one local client. Logging in runs the channel
 * handshake; flush carries every message sent since, as its encoded bytes, to the other side.
 * Work a handler enqueues runs at once, the caller standing for both main threads.
 */
public final class LocalConnection {
    private static ServerPlayer local;

    private LocalConnection() {
    }

    /** The client of this player has the mod when withMod, and then accepts every channel. */
    public static void login(ServerPlayer player, boolean withMod) {
        for (SimpleChannel channel : NetworkRegistry.channels()) {
            channel.connect(player.f_8906_.f_9742_, withMod ? channel.getProtocolVersion() : "absent");
        }
        player.m_284548_().m_7967_(player);
        if (Minecraft.m_91087_() != null && local == null) {
            local = player;
            ModLoader.post(new ClientPlayerNetworkEvent.LoggingIn());
        }
    }

    public static void logout(ServerPlayer player) {
        flush();
        ModLoader.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.m_284548_().m_6907_().remove(player);
        for (SimpleChannel channel : NetworkRegistry.channels()) channel.disconnect(player.f_8906_.f_9742_);
        if (player == local) {
            local = null;
            ModLoader.post(new ClientPlayerNetworkEvent.LoggingOut());
        }
    }

    /**
     * Delivers every message sent so far, until none is left: those to the local player reach the
     * client, the client's reach the server as sent by the local player. Returns all it took,
     * those to other players included.
     */
    public static List<SimpleChannel.Outgoing> flush() {
        List<SimpleChannel.Outgoing> taken = new ArrayList<>();
        // The game's own packets to the local player: map data reaches the client level.
        if (local != null && Minecraft.m_91087_() != null && Minecraft.m_91087_().f_91073_ != null) {
            for (Packet<?> packet : local.f_8906_.takeSent()) {
                if (packet instanceof ClientboundMapItemDataPacket map) map.handle(Minecraft.m_91087_().f_91073_);
            }
        }
        for (boolean more = true; more; ) {
            more = false;
            for (SimpleChannel channel : NetworkRegistry.channels()) {
                for (SimpleChannel.Outgoing sent = channel.pollSent(); sent != null; sent = channel.pollSent()) {
                    taken.add(sent);
                    more = true;
                    FriendlyByteBuf payload = new FriendlyByteBuf(sent.payload().copy());
                    if (sent.direction() == NetworkDirection.PLAY_TO_SERVER && local != null) {
                        channel.receive(payload, new NetworkEvent.Context(sent.direction(), local, Runnable::run));
                    } else if (sent.direction() == NetworkDirection.PLAY_TO_CLIENT && sent.recipients().contains(local)) {
                        channel.receive(payload, new NetworkEvent.Context(sent.direction(), null, Runnable::run));
                    }
                    payload.release();
                }
            }
        }
        return taken;
    }
}
