package org.cysalor.bettermapatlases;

import java.util.BitSet;

// ═══════════════════════════════════════════════════════════════════════════════
// PendingPixels
// ═══════════════════════════════════════════════════════════════════════════════
// Tracks which pixels in a map tile still need sampling.
// Uses a BitSet for efficient set/clear and a rotating cursor for round-robin popping.
// The color byte is stored per pixel so repeated requests overwrite cleanly.
final class PendingPixels {
    static final int SIZE = MapLayer.SIZE;

    private final BitSet pending = new BitSet(SIZE);
    private final byte[] colors = new byte[SIZE];
    private int cursor;

    /**
     * A repeated request only replaces the color; the pixel stays queued once.
     */
    void request(int index, byte color) {
        checkIndex(index);
        colors[index] = color;
        pending.set(index);
    }

    void cancel(int index) {
        checkIndex(index);
        pending.clear(index);
    }

    /**
     * Scanning resumes after the last popped index and wraps to 0, so pixels are served
     * round-robin. Returns -1 when nothing is pending.
     */
    int next() {
        int index = pending.nextSetBit(cursor);
        if (index < 0) index = pending.nextSetBit(0);
        if (index >= 0) {
            pending.clear(index);
            cursor = (index + 1) % SIZE;
        }
        return index;
    }

    byte color(int index) {
        return colors[index];
    }

    int size() {
        return pending.cardinality();
    }

    boolean isEmpty() {
        return pending.isEmpty();
    }

    private static void checkIndex(int index) {
        if (index < 0 || index >= SIZE) throw new IllegalArgumentException("Pixel outside map");
    }
}
