// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.integration.moonlight;

import net.mehvahdjukaar.moonlight.api.map.markers.MapBlockMarker;
import net.mehvahdjukaar.moonlight.api.map.type.MapDecorationType;

import org.jetbrains.annotations.Nullable;

public class PinMarker extends MapBlockMarker<PinDecoration> {
    private boolean focused;

    public PinMarker(MapDecorationType<PinDecoration, ?> type) {
        super(type);
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Nullable
    @Override
    public PinDecoration doCreateDecoration(byte mapX, byte mapY, byte rotation) {
        return new PinDecoration(this, mapX, mapY, rotation, getName());
    }
}
