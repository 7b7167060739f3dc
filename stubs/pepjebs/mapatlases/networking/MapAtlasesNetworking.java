// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.networking;

import net.mehvahdjukaar.moonlight.api.platform.network.ChannelHandler;
import net.minecraft.resources.ResourceLocation;

public final class MapAtlasesNetworking {
    public static final ChannelHandler CHANNEL = new ChannelHandler(new ResourceLocation("map_atlases", "network"));

    private MapAtlasesNetworking() {}
}
