// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.client.screen;

import net.minecraft.server.level.ColumnPos;

import pepjebs.mapatlases.networking.C2SMarkerPacket;
import pepjebs.mapatlases.networking.MapAtlasesNetworking;
import pepjebs.mapatlases.utils.MapDataHolder;

/** Switches the screen to pin placement. */
public class PinButton extends BookmarkButton {
    public PinButton(int x, int y, AtlasOverviewScreen screen) {
        super(x, y, 16, 16, 0, 200, screen);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        parentScreen.startPinPlacement();
        setSelected(true);
    }

    /** Asks the server for a pin; the icon index picks the pin type, which is unused here. */
    public static void placePin(MapDataHolder map, ColumnPos pos, String name, int icon) {
        MapAtlasesNetworking.CHANNEL.sendToServer(new C2SMarkerPacket(pos, map.stringId, name.isEmpty() ? null : name));
    }
}
