// Stand-in for Forge (host code that cannot be had here); not part of the mod.
package net.minecraftforge.network;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    private NetworkRegistry() {}

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions,
                                                 Predicate<String> serverAcceptedVersions) {
        // The client predicate is passed to SimpleChannel, which keeps only the server one, so
        // unlike Forge no client-side version check runs.
        SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion.get(),
                clientAcceptedVersions, serverAcceptedVersions);
        if (CHANNELS.putIfAbsent(name, channel) != null) {
            throw new IllegalArgumentException("Network channel already registered: " + name);
        }
        return channel;
    }

    public static Collection<SimpleChannel> channels() {
        return CHANNELS.values();
    }

    public static Optional<SimpleChannel> findChannel(ResourceLocation name) {
        return Optional.ofNullable(CHANNELS.get(name));
    }
}
