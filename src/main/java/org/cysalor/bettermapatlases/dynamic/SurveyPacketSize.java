/*
 * Estimates the encoded byte sizes of survey packet fields without writing them, and tracks how
 * many parts and bytes a tick may still send.
 */
package org.cysalor.bettermapatlases.dynamic;

import java.nio.charset.StandardCharsets;

final class SurveyPacketSize {
    static final int TARGET_BYTES = 16 * 1024;
    static final int MAX_BYTES = 128 * 1024;
    static final int MAX_RECORDS = 1024;

    private SurveyPacketSize() {
    }

    /**
     * Counts 7-bit groups: 300 takes 2 bytes, and because of the unsigned shift every negative
     * value takes 5.
     */
    static int varInt(int value) {
        int bytes = 1;
        int rest = value;
        while ((rest & -128) != 0) {
            bytes++;
            rest >>>= 7;
        }
        return bytes;
    }

    /**
     * Same count for longs, where every negative value takes 10 bytes.
     */
    static int varLong(long value) {
        int bytes = 1;
        long rest = value;
        while ((rest & -128L) != 0L) {
            bytes++;
            rest >>>= 7;
        }
        return bytes;
    }

    /**
     * Folds the sign into bit 0 so small negatives stay short: 0, -1, 1, -2 map to 0, 1, 2, 3.
     */
    static int zigzag(int value) {
        return (value << 1) ^ (value >> 31);
    }

    /**
     * Inverse of zigzag: 3 gives -2.
     */
    static int unzigzag(int value) {
        return (value >>> 1) ^ -(value & 1);
    }

    /**
     * Length prefix plus UTF-8 bytes: a 3-byte string costs 4.
     */
    static int utf(String value) {
        int bytes = value.getBytes(StandardCharsets.UTF_8).length;
        return varInt(bytes) + bytes;
    }

    /** Per-tick packet budget limited by part count and total payload bytes. */
    static final class Burst {
        private final int maximumParts;
        private int parts;
        private int bytes;

        Burst(int maximumParts) {
            if (maximumParts < 1) {
                throw new IllegalArgumentException("Missing packet budget");
            }
            this.maximumParts = maximumParts;
        }

        boolean available() {
            return parts < maximumParts && bytes < MAX_BYTES;
        }

        int remainingBytes() {
            return MAX_BYTES - bytes;
        }

        void sent(int payloadBytes) {
            // With 120 KiB used only 8192 bytes remain, so a 10 KiB payload throws.
            if (!available() || payloadBytes < 0 || payloadBytes > remainingBytes()) {
                throw new IllegalArgumentException("Exceeded survey tick budget");
            }
            parts++;
            bytes += payloadBytes;
        }
    }
}
