// Stand-in for Forge (host code that cannot be had here); not part of the mod.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * A registry of message types with their codecs and handlers. Sent messages are encoded into an
 * outbox that a host transport drains with pollSent and delivers to the other side's receive.
 */
public class SimpleChannel {
    private final ResourceLocation name;
    private final String protocolVersion;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Integer, Message<?>> byIndex = new ConcurrentHashMap<>();
    private final Map<Class<?>, Message<?>> byType = new ConcurrentHashMap<>();
    private final Map<Connection, Boolean> remotes = Collections.synchronizedMap(new WeakHashMap<>());
    private final Queue<Outgoing> outbox = new ConcurrentLinkedQueue<>();

    public SimpleChannel(ResourceLocation name, String protocolVersion, Predicate<String> clientAcceptedVersions,
                         Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.protocolVersion = protocolVersion;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    /** An encoded message: recipients is empty for PLAY_TO_SERVER. */
    public record Outgoing(NetworkDirection direction, List<ServerPlayer> recipients, FriendlyByteBuf payload) {}

    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                              Optional<NetworkDirection> direction) {}

    public synchronized <MSG> void registerMessage(int index, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                                   Function<FriendlyByteBuf, MSG> decoder,
                                                   BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler,
                                                   Optional<NetworkDirection> direction) {
        if (index < 0 || byIndex.containsKey(index) || byType.containsKey(type)) {
            throw new IllegalArgumentException("Invalid or duplicate message " + index + " " + type.getName() + " on " + name);
        }
        Message<MSG> message = new Message<>(index, type, encoder, decoder, handler, direction);
        byIndex.put(index, message);
        byType.put(type, message);
    }

    /** The registered message types, by index. */
    public List<String> messages() {
        return byIndex.values().stream().sorted(java.util.Comparator.comparingInt(Message::index))
                .map(m -> m.index() + " " + m.type().getSimpleName() + m.direction().map(d -> " " + d).orElse(""))
                .toList();
    }

    public ResourceLocation getName() {
        return name;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    /** Server side of the handshake: the client on connection counts as present only if its version is accepted. */
    public boolean connect(Connection connection, String clientVersion) {
        boolean accepted = serverAcceptedVersions.test(clientVersion);
        if (accepted) {
            remotes.put(connection, Boolean.TRUE);
        } else {
            remotes.remove(connection);
        }
        return accepted;
    }

    public void disconnect(Connection connection) {
        remotes.remove(connection);
    }

    public boolean isRemotePresent(Connection connection) {
        return remotes.containsKey(connection);
    }

    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        outbox.add(new Outgoing(target.getDirection(), List.copyOf(target.players()), encode(message)));
    }

    public <MSG> void sendToServer(MSG message) {
        outbox.add(new Outgoing(NetworkDirection.PLAY_TO_SERVER, List.of(), encode(message)));
    }

    /** Host side: the oldest message not yet taken, or null. */
    public Outgoing pollSent() {
        return outbox.poll();
    }

    /**
     * Host side: decodes one payload and runs its handler. A message registered for the other
     * direction is dropped, as Forge does; returns whether the handler marked it handled.
     */
    public boolean receive(FriendlyByteBuf payload, NetworkEvent.Context context) {
        Message<?> message = byIndex.get(payload.m_130242_());
        if (message == null) {
            throw new IllegalArgumentException("Unknown message index on " + name);
        }
        if (message.direction().isPresent() && message.direction().get() != context.getDirection()) {
            return false;
        }
        handle(message, payload, context);
        return context.getPacketHandled();
    }

    private static <M> void handle(Message<M> message, FriendlyByteBuf payload, NetworkEvent.Context context) {
        M decoded = message.decoder().apply(payload);
        message.handler().accept(decoded, () -> context);
    }

    @SuppressWarnings("unchecked")
    private <MSG> FriendlyByteBuf encode(MSG value) {
        Message<MSG> message = (Message<MSG>) byType.get(value.getClass());
        if (message == null) {
            throw new IllegalArgumentException("Invalid message " + value.getClass().getName() + " on " + name);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.m_130130_(message.index());
        message.encoder().accept(value, buffer);
        return buffer;
    }
}
