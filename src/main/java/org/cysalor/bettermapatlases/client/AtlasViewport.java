package org.cysalor.bettermapatlases.client;

/** Per-atlas viewport center and whether it follows the player. */
public interface AtlasViewport {

    AtlasDimensionNavigation.Center betterMapAtlases$center();

    boolean betterMapAtlases$followsPlayer();

    /**
     * The center and the follow flag are always set together.
     */
    void betterMapAtlases$center(AtlasDimensionNavigation.Center center, boolean followsPlayer);
}
