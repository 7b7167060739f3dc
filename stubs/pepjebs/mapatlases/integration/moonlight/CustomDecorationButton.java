// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.integration.moonlight;

import net.mehvahdjukaar.moonlight.api.map.CustomMapDecoration;
import net.mehvahdjukaar.moonlight.api.util.Utils;
import net.minecraft.network.chat.Component;

import pepjebs.mapatlases.client.screen.AtlasOverviewScreen;
import pepjebs.mapatlases.client.screen.DecorationBookmarkButton;
import pepjebs.mapatlases.networking.C2SRemoveMarkerPacket;
import pepjebs.mapatlases.networking.MapAtlasesNetworking;
import pepjebs.mapatlases.utils.MapDataHolder;

public class CustomDecorationButton extends DecorationBookmarkButton {
    private final CustomMapDecoration decoration;

    public CustomDecorationButton(int x, int y, AtlasOverviewScreen screen, MapDataHolder mapData,
                                  CustomMapDecoration decoration, String decorationId) {
        super(x, y, screen, mapData, decorationId);
        this.decoration = decoration;
        m_93666_(getDecorationName());
    }

    @Override
    public Component getDecorationName() {
        return decoration.getDisplayName() != null ? decoration.getDisplayName()
                : Component.m_237113_(AtlasOverviewScreen.getReadableName(Utils.getID(decoration.getType())));
    }

    /** Client-only markers are dropped here; map-stored ones are deleted by the server. */
    @Override
    protected void deleteMarker() {
        if (ClientMarkers.removeMarker(mapData.id, decorationId)) return;
        MapAtlasesNetworking.CHANNEL.sendToServer(
                new C2SRemoveMarkerPacket(mapData.stringId, decoration.hashCode(), true));
    }
}
