// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.client.screen;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.saveddata.maps.MapDecoration;

import pepjebs.mapatlases.mixin.MapItemSavedDataAccessor;
import pepjebs.mapatlases.networking.C2SRemoveMarkerPacket;
import pepjebs.mapatlases.networking.MapAtlasesNetworking;
import pepjebs.mapatlases.utils.MapDataHolder;

/** A bookmark for one marker on a page; a click centres the map on that page. */
public abstract class DecorationBookmarkButton extends BookmarkButton {
    protected final MapDataHolder mapData;
    protected final String decorationId;

    protected DecorationBookmarkButton(int x, int y, AtlasOverviewScreen screen, MapDataHolder mapData,
                                       String decorationId) {
        super(x, y, 16, 12, 167, 0, screen);
        this.mapData = mapData;
        this.decorationId = decorationId;
    }

    public abstract Component getDecorationName();

    protected abstract void deleteMarker();

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        parentScreen.focusMap(mapData);
    }

    /** A right click deletes the marker. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 1 && f_93623_ && f_93624_ && m_93680_(mouseX, mouseY)) {
            deleteMarker();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    public static class Vanilla extends DecorationBookmarkButton {
        private final MapDecoration decoration;

        public Vanilla(int x, int y, AtlasOverviewScreen screen, MapDataHolder mapData, MapDecoration decoration,
                       String decorationId) {
            super(x, y, screen, mapData, decorationId);
            this.decoration = decoration;
            m_93666_(getDecorationName());
        }

        @Override
        public Component getDecorationName() {
            return decoration.m_77810_() != null ? decoration.m_77810_()
                    : Component.m_237113_(AtlasOverviewScreen.getReadableName(
                            decoration.m_77803_().name().toLowerCase(Locale.ROOT)));
        }

        /** Removes the banner marker locally and asks the server to do the same. */
        @Override
        protected void deleteMarker() {
            if (mapData.data instanceof MapItemSavedDataAccessor accessor
                    && accessor.getBannerMarkers().remove(decorationId) != null) {
                accessor.invokeRemoveDecoration(decorationId);
            }
            MapAtlasesNetworking.CHANNEL.sendToServer(
                    new C2SRemoveMarkerPacket(mapData.stringId, decoration.hashCode(), false));
        }
    }
}
