/*
 * Declares three prefixed hooks a collection provides: ordering a list of map holders, reporting a
 * long revision and listing integer ids.
 */
package org.cysalor.bettermapatlases.dynamic;

import java.util.List;

import pepjebs.mapatlases.utils.MapDataHolder;

public interface AtlasCollectionLookup {

    void betterMapAtlases$order(List<MapDataHolder> hits);

    long betterMapAtlases$revision();

    List<Integer> betterMapAtlases$ids();
}
