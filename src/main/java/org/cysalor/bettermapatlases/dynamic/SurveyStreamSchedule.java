/*
 * Tracks one session's survey stream and decides when to send the stored revision to the client.
 * request records demand and may schedule work, and due tells the caller when to start. started
 * and completed must bracket each transfer, because inFlight blocks new scheduling in between. A
 * sent value of -1 means no valid base, so a full send follows. Queue keeps sessions in insertion
 * order and hands them out round-robin.
 */
package org.cysalor.bettermapatlases.dynamic;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class SurveyStreamSchedule {
    static final int LEASE_TICKS = 200;
    static final int COMPLETION_GRACE_TICKS = 10;

    long sent;
    long wantedAt;
    long lastSent;
    private long lastCompleted = -1L;
    boolean inFlight;
    private boolean retry;
    private boolean fullRequested;

    SurveyStreamSchedule(long sent, long storedRevision) {
        // A revision below 0 or past the stored revision is not a usable base, so it becomes -1.
        this.sent = sent < 0L || sent > storedRevision ? -1L : sent;
    }

    void request(long tick, boolean full) {
        // Passing the current sent value with no upper bound mostly refreshes wantedAt. Only a
        // full request schedules new work.
        request(tick, sent, full, Long.MAX_VALUE);
    }

    /**
     * Returns true only when new work was scheduled. wantedAt is updated first, even while a
     * transfer is in flight, so the lease stays alive.
     */
    boolean request(long tick, long clientRevision, boolean full, long storedRevision) {
        wantedAt = tick;
        if (inFlight) return false;
        long delta = clientRevision < 0L || clientRevision > storedRevision ? -1L : clientRevision;
        // Shortly after a completion, a client revision older than the completed one is ignored.
        if (lastCompleted >= 0L && delta < lastCompleted
                && tick - lastSent < COMPLETION_GRACE_TICKS) {
            return false;
        }
        // A full request stays pending until started() runs, and any delta requests that arrive in
        // the meantime are dropped at the fullRequested check.
        if (full) {
            sent = -1L;
            fullRequested = true;
            retry = true;
            return true;
        }
        if (fullRequested) return false;
        // A request for the base already scheduled adds no work.
        if (delta == sent) return false;
        sent = delta;
        retry = true;
        return true;
    }

    boolean expired(long tick) {
        // True once no request has arrived for more than 200 ticks while idle.
        return !inFlight && tick - wantedAt > LEASE_TICKS;
    }

    boolean due(long storedRevision, long tick, int interval) {
        // If sent is 5, stored is 8, there is no retry, lastSent is 100 and the interval is 20,
        // this becomes due at tick 120. A retry or a sent of -1 makes it due at once.
        return !inFlight && sent != storedRevision
                && (retry || sent < 0L || tick - lastSent >= interval);
    }

    void started() {
        inFlight = true;
        fullRequested = false;
        retry = false;
    }

    void completed(long revision, long tick) {
        // The completed revision becomes the new base and starts the grace window used in request.
        lastCompleted = revision;
        sent = revision;
        lastSent = tick;
        wantedAt = tick;
        inFlight = false;
        fullRequested = false;
        retry = false;
    }

    static final class Queue<T> {
        /**
         * LinkedHashMap keeps insertion order. A put on an existing session keeps that session's
         * place.
         */
        private final LinkedHashMap<Integer, T> entries = new LinkedHashMap<>();

        T get(int session) {
            return entries.get(session);
        }

        T remove(int session) {
            return entries.remove(session);
        }

        void put(int session, T entry) {
            entries.put(session, entry);
        }

        int size() {
            return entries.size();
        }

        void evictOldest() {
            if (!entries.isEmpty()) entries.remove(entries.keySet().iterator().next());
        }

        /** Moves an existing session to the front of the queue. */
        void defer(int session) {
            // Rebuilds the whole map to put the session first, which costs time linear in the
            // queue size.
            T entry = entries.remove(session);
            if (entry == null) return;
            LinkedHashMap<Integer, T> rest = new LinkedHashMap<>(entries);
            entries.clear();
            entries.put(session, entry);
            entries.putAll(rest);
        }

        Map.Entry<Integer, T> next() {
            Iterator<Map.Entry<Integer, T>> iterator = entries.entrySet().iterator();
            if (!iterator.hasNext()) return null;
            Map.Entry<Integer, T> first = iterator.next();
            // Moves the first session to the back, so repeated calls cycle through the queue. The
            // returned entry is a detached copy, not a live map entry.
            Map.Entry<Integer, T> detached = Map.entry(first.getKey(), first.getValue());
            iterator.remove();
            entries.put(detached.getKey(), detached.getValue());
            return detached;
        }
    }
}
