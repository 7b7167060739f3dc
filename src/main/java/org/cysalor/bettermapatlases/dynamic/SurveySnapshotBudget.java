package org.cysalor.bettermapatlases.dynamic;

/**
 * Accounts for surveyed columns retained by server-side transfer copies. A start with no
 * transfer in progress is always allowed, even above the cap; later starts must fit within
 * {@link #MAX_COLUMNS}.
 */
final class SurveySnapshotBudget {
    static final int MAX_COLUMNS = 2_000_000;

    private long columns;
    private long version;
    private int transfers;

    /**
     * When no transfer is running, any size is admitted. The long sum cannot overflow int.
     */
    boolean canStart(int estimatedColumns) {
        if (estimatedColumns < 0) {
            throw new IllegalArgumentException("Negative snapshot size");
        }
        return transfers == 0 || columns + estimatedColumns <= MAX_COLUMNS;
    }

    void retain(int retainedColumns) {
        if (!canStart(retainedColumns)) {
            throw new IllegalArgumentException("Exceeded retained survey snapshot budget");
        }
        columns += retainedColumns;
        transfers++;
        version++;
    }

    /**
     * A release must pair with an earlier retain. Both operations bump version.
     */
    void release(int retainedColumns) {
        if (retainedColumns < 0 || retainedColumns > columns || transfers == 0) {
            throw new IllegalArgumentException("Invalid snapshot release");
        }
        columns -= retainedColumns;
        transfers--;
        version++;
    }

    long columns() {
        return columns;
    }

    long version() {
        return version;
    }

    int transfers() {
        return transfers;
    }
}
