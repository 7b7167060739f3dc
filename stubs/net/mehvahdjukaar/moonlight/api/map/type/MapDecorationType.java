// Stand-in for Moonlight (host code that cannot be had here); not part of the mod.
package net.mehvahdjukaar.moonlight.api.map.type;

import net.mehvahdjukaar.moonlight.api.map.CustomMapDecoration;
import net.mehvahdjukaar.moonlight.api.map.markers.MapBlockMarker;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

// A kind of map decoration; its id is assigned when MapDataRegistry registers it.
public abstract class MapDecorationType<D extends CustomMapDecoration, M extends MapBlockMarker<D>> {
    @Nullable
    private ResourceLocation id;

    public void bind(ResourceLocation id, @Nullable ResourceLocation customFactoryId) {
        if (this.id != null) {
            throw new IllegalStateException("Map decoration type already registered as " + this.id);
        }
        this.id = id;
    }

    public ResourceLocation getId() {
        if (id == null) {
            throw new IllegalStateException("Map decoration type is not registered");
        }
        return id;
    }

    @Nullable
    public abstract M createEmptyMarker();

    @Nullable
    public abstract D loadDecorationFromBuffer(FriendlyByteBuf buffer);
}
