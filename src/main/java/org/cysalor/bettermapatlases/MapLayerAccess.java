/*
 * Reads or replaces the MapLayer attached to a map object.
 */
package org.cysalor.bettermapatlases;

public interface MapLayerAccess {
    MapLayer accurateMaps$getLayer(boolean createIfMissing);
    void accurateMaps$setLayer(MapLayer layer);
}
