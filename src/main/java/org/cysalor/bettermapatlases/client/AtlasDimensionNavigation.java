/*
 * Converts a horizontal center from one dimension to another by chaining coordinate-scale links.
 * The links form an undirected graph that is walked breadth-first from the source. Crossing a link
 * forward multiplies by its scale, and crossing it backward divides by it. Blank ids, non-finite
 * coordinates, an empty link set and an unreachable target all fall back to the origin (0, 0). The
 * shortest overload uses only the built-in overworld-to-nether link.
 */
package org.cysalor.bettermapatlases.client;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AtlasDimensionNavigation {

    public record Link(String from, String to, double scale) {}
    public record Center(double x, double z) {}

    private static final List<Link> DEFAULT_LINKS = List.of(
        new Link("minecraft:overworld", "minecraft:the_nether", 0.125D));
    private static final Center ORIGIN = new Center(0, 0);

    private AtlasDimensionNavigation() {}

    public static List<Link> defaultLinks() {
        return DEFAULT_LINKS;
    }

    public static boolean isValidLink(Link link) {
        return link != null && validId(link.from()) && validId(link.to()) && Double.isFinite(link.scale()) && link.scale() > 0;
    }

    public static Center centerForSwitch(String fromDimension, String toDimension, double x, double z) {
        return centerForSwitch(DEFAULT_LINKS, fromDimension, toDimension, x, z);
    }

    /**
     * When the target is the reader's own dimension and readerCenter is finite, readerCenter is
     * returned unchanged instead of a converted position.
     */
    public static Center centerForSwitch(Collection<Link> links, String fromDimension, String toDimension, double x, double z, String readerDimension, Center readerCenter) {
        if (validId(toDimension) && toDimension.equals(readerDimension) && readerCenter != null
            && Double.isFinite(readerCenter.x()) && Double.isFinite(readerCenter.z())) return readerCenter;
        return centerForSwitch(links, fromDimension, toDimension, x, z);
    }

    public static Center centerForSwitch(Collection<Link> links, String fromDimension, String toDimension, double x, double z) {
        if (!validId(fromDimension) || !validId(toDimension) || !Double.isFinite(x) || !Double.isFinite(z)) return ORIGIN;
        if (fromDimension.equals(toDimension)) return new Center(x, z);
        if (links == null || links.isEmpty()) return ORIGIN;

        Map<String, Double> scales = new HashMap<>();
        var pending = new ArrayDeque<String>();
        // scales holds each reached dimension's factor relative to the source, and it also serves
        // as the visited set.
        scales.put(fromDimension, 1.0);
        pending.add(fromDimension);
        while (!pending.isEmpty()) {
            String dimension = pending.removeFirst();
            double scale = scales.get(dimension);
            for (Link link : links) {
                if (!isValidLink(link)) continue;
                String next;
                double nextScale;
                if (link.from().equals(dimension)) {
                    next = link.to();
                    nextScale = scale * link.scale();
                } else if (link.to().equals(dimension)) {
                    next = link.from();
                    nextScale = scale / link.scale();
                } else continue;
                // Skipping dimensions already in scales ends cycles and keeps the first factor
                // found for each one; a product that overflows or reaches zero is dropped.
                if (scales.containsKey(next) || !Double.isFinite(nextScale) || nextScale <= 0) continue;
                // The target is returned the first time it is reached, which in breadth-first
                // order is by the fewest links. Example with the default link: overworld x = 800
                // gives 800 × 0.125 = 100 in the nether, and nether x = 100 gives 100 / 0.125 =
                // 800.
                if (next.equals(toDimension)) {
                    x *= nextScale;
                    z *= nextScale;
                    return Double.isFinite(x) && Double.isFinite(z) ? new Center(x, z) : ORIGIN;
                }
                scales.put(next, nextScale);
                pending.addLast(next);
            }
        }
        return ORIGIN;
    }

    private static boolean validId(String id) {
        return id != null && !id.isBlank();
    }
}
