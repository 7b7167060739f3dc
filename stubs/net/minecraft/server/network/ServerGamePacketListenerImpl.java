// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

/** The server side of one player's connection. */
public class ServerGamePacketListenerImpl {
    // connection
    public final Connection f_9742_;
    // No network here: packets sent to the client are kept in order instead.
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(Connection connection) {
        this.f_9742_ = connection;
    }

    // send
    public void m_9829_(Packet<?> packet) {
        sent.add(packet);
    }

    // The packets sent since the last take, oldest first; the local connection delivers them.
    public List<Packet<?>> takeSent() {
        List<Packet<?>> taken = List.copyOf(sent);
        sent.clear();
        return taken;
    }
}
