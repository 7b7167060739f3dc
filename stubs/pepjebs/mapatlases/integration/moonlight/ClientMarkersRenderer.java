// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.integration.moonlight;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;

import pepjebs.mapatlases.map_collection.IMapCollection;
import pepjebs.mapatlases.utils.Slice;

public final class ClientMarkersRenderer {
    private ClientMarkersRenderer() {}

    /** Draws the small pins of nearby client markers on the HUD; drawing is a no-op here. */
    public static void drawSmallPins(GuiGraphics graphics, Font font, double mapCenterX, double mapCenterZ,
                                     Slice slice, float widgetWorldLen, Player player, boolean rotateWithPlayer,
                                     IMapCollection maps) {
    }
}
