/*
 * Runs keyed build jobs one at a time on a single daemon thread and hands finished results back
 * through poll. submit queues a Ticket under its key, cancelling any older ticket for that key and
 * the oldest pending ones beyond capacity. A drain loop on the worker thread runs tickets oldest
 * first and moves successful ones to a completed queue. Each build gets a BooleanSupplier it can
 * check to stop early once its ticket is cancelled or the thread is interrupted; reset closes the
 * session, and the next submit starts a fresh executor.
 */
package org.cysalor.bettermapatlases.client;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

final class ProjectionWorker<T> {
    private final int capacity;
    /**
     * Created lazily by submit and discarded by reset.
     */
    private Session<T> session;

    ProjectionWorker(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException();
        this.capacity = capacity;
    }

    synchronized Ticket<T> submit(Object key, Function<BooleanSupplier, T> work) {
        if (session == null) session = new Session<>(capacity);
        return session.submit(new Ticket<>(key, work));
    }

    synchronized Ticket<T> poll() {
        return session == null ? null : session.poll();
    }

    synchronized void reset() {
        if (session != null) {
            session.close();
            session = null;
        }
    }

    static final class Ticket<T> {
        final Object key;
        Function<BooleanSupplier, T> build;
        /**
         * cancelled and done are volatile because the worker thread and callers touch them without
         * a shared lock; done is written after value and failure, so a reader that sees done as
         * true also sees those.
         */
        volatile boolean cancelled;
        volatile boolean done;
        T value;
        RuntimeException failure;

        Ticket(Object key, Function<BooleanSupplier, T> build) {
            this.key = key;
            this.build = build;
        }
    }

    private static final class Session<T> {
        final int capacity;
        /**
         * Insertion-ordered, so the first entry is the oldest; replacing a key's ticket keeps that
         * key's original place in the order.
         */
        final LinkedHashMap<Object, Ticket<T>> pending = new LinkedHashMap<>();
        final ArrayDeque<Ticket<T>> completed = new ArrayDeque<>();
        final ThreadPoolExecutor executor;
        Ticket<T> active;
        boolean closed;
        boolean running;

        Session(int capacity) {
            this.capacity = capacity;
            // One thread with a one-slot queue: the running flag hands at most one drain task to
            // the executor at a time, and the core thread exits after 15 idle seconds.
            executor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(1), action -> {
                    var thread = new Thread(action, "Better Map Atlases index");
                    thread.setDaemon(true);
                    return thread;
                });
            executor.allowCoreThreadTimeOut(true);
        }

        synchronized Ticket<T> submit(Ticket<T> ticket) {
            var previous = pending.put(ticket.key, ticket);
            if (previous != null) {
                previous.cancelled = true;
                previous.build = null;
            }
            // A build already running for the same key is superseded too; drain drops it.
            if (active != null && active.key.equals(ticket.key)) active.cancelled = true;
            // Over capacity, the oldest pending tickets are cancelled and dropped; with capacity 2
            // and keys A and B queued, submitting C drops A.
            while (pending.size() > capacity) {
                var iterator = pending.entrySet().iterator();
                var stale = iterator.next().getValue();
                stale.cancelled = true;
                stale.build = null;
                iterator.remove();
            }
            if (!running) {
                running = true;
                executor.execute(this::drain);
            }
            return ticket;
        }

        synchronized Ticket<T> poll() {
            return completed.pollFirst();
        }

        void drain() {
            while (true) {
                Ticket<T> ticket;
                synchronized (this) {
                    if (closed || pending.isEmpty()) {
                        running = false;
                        active = null;
                        return;
                    }
                    var iterator = pending.entrySet().iterator();
                    ticket = iterator.next().getValue();
                    iterator.remove();
                    active = ticket;
                }

                try {
                    // The ticket has left pending by now, so submit and close can only flag it
                    // cancelled and never clear build under it; close's shutdownNow interrupts the
                    // thread, which the supplier also reports.
                    ticket.value = ticket.build.apply(() ->
                        ticket.cancelled || Thread.currentThread().isInterrupted());
                } catch (CancellationException cancelled) {
                    ticket.cancelled = true;
                } catch (RuntimeException | Error failure) {
                    ticket.failure = failure instanceof RuntimeException runtime
                        ? runtime
                        : new IllegalStateException("Projection worker failed", failure);
                }

                synchronized (this) {
                    ticket.build = null;
                    ticket.done = true;
                    active = null;
                    // Cancelled tickets and those finishing after close are not queued, so poll
                    // returns none of them.
                    if (!closed && !ticket.cancelled) {
                        completed.addLast(ticket);
                        while (completed.size() > capacity + 1) completed.removeFirst().cancelled = true;
                    }
                }
            }
        }

        synchronized void close() {
            closed = true;
            if (active != null) active.cancelled = true;
            for (var waiting : pending.values()) {
                waiting.cancelled = true;
                waiting.build = null;
            }
            pending.clear();
            completed.clear();
            executor.shutdownNow();
        }
    }
}
