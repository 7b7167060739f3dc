/*
 * Validation helpers for atlas edits. mapNumber reads the numeric suffix of a map id string, and
 * insideMap tests whether a column falls within a map's square area. CartographyActions calls both
 * before it touches map data.
 */
package org.cysalor.bettermapatlases.cartography;

public final class AtlasActionRules {

    public static final int MAX_PINS_PER_MAP = 256;

    private AtlasActionRules() {}

    public static int mapNumber(String id) {
        if (id == null || id.length() > 64) {
            return -1;
        }

        // Digits are taken after the last underscore, so "map_42" yields 42; an id without an
        // underscore, or ending in one, yields -1.
        int start = id.lastIndexOf('_') + 1;
        if (start <= 0 || start == id.length()) {
            return -1;
        }

        long value = 0L;
        for (int i = start; i < id.length(); i++) {
            char digit = id.charAt(i);
            if (digit < '0' || digit > '9') {
                return -1;
            }

            value = value * 10L + (digit - '0');
            // Checked on each digit, so an overflowing suffix returns -1 instead of wrapping.
            if (value > Integer.MAX_VALUE) {
                return -1;
            }
        }

        return (int) value;
    }

    public static boolean insideMap(int centerX, int centerZ, int scale, int x, int z) {
        if (scale < 0 || scale > 4) {
            return false;
        }

        // Half-width of the map: scale 0 gives 64 and scale 4 gives 1024, a range of [center-1024,
        // center+1024).
        long extent = 64L << scale;
        long dx = (long) x - centerX;
        long dz = (long) z - centerZ;
        return dx >= -extent && dx < extent && dz >= -extent && dz < extent;
    }
}
