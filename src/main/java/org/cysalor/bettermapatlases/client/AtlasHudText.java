/*
 * Formats HUD label text and sizes the band it needs.
 */
package org.cysalor.bettermapatlases.client;

public final class AtlasHudText {

    private AtlasHudText() {}

    public static String join(String... parts) {
        var line = new StringBuilder();
        for (String part : parts) {
            // Null and blank parts are skipped, so a separator never doubles or appears at either
            // end.
            if (part == null || part.isBlank()) continue;
            if (!line.isEmpty()) line.append(" \u00b7 ");
            line.append(part.strip());
        }
        return line.toString();
    }

    /**
     * Example: text scale 0.75 gives ceil(11.5) = 12.
     */
    public static int reservedHeight(boolean coords, boolean chunkCoords, boolean biome, double textScale) {
        return coords || chunkCoords || biome ? (int) Math.ceil(10.0 * textScale + 4) : 0;
    }
}
