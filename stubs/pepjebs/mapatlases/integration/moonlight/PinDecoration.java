// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.integration.moonlight;

import net.mehvahdjukaar.moonlight.api.map.CustomMapDecoration;
import net.mehvahdjukaar.moonlight.api.map.type.MapDecorationType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class PinDecoration extends CustomMapDecoration {
    /** The marker this decoration was made from; null when it was read from a buffer. */
    @Nullable
    protected final PinMarker marker;

    public PinDecoration(PinMarker marker, byte x, byte y, byte rot, @Nullable Component name) {
        super(marker.getType(), x, y, rot, name);
        this.marker = marker;
    }

    public PinDecoration(MapDecorationType<?, ?> type, FriendlyByteBuf buffer) {
        super(type, buffer);
        this.marker = null;
    }
}
