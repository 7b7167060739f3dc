/*
 * Maps a mouse coordinate on the atlas widget to a world block coordinate along one axis.
 */
package org.cysalor.bettermapatlases.cartography.client;

public final class AtlasPinPosition {
    private AtlasPinPosition() {}

    public static int blockCoordinate(double mouseCoordinate,
            double widgetCenter,
            double worldCenter,
            int widgetWidth,
            int mapBlocksSize,
            double zoomLevel) {
        // E.g. centre 100, mouse 10 px right, zoom 1, 128 blocks over 128 px: floor(110.0) = 110.
        return (int) Math.floor(worldCenter + ((mouseCoordinate - widgetCenter)
                * zoomLevel
                * mapBlocksSize)
                / widgetWidth);
    }
}
