package com.sx.sporeaimod;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

/**
 * The archive's work queue. Events count against the event and text limits and stay pending until
 * written; snapshot tasks share the queue (so they follow earlier writes) but are not limited.
 */
public final class MindDialogueWriteQueue {
    public record Status(long pending, long omitted) {}

    public record Event(MindDialogueJournal.Key key, List<MindDialogueArchive.Seed> seeds, UUID id,
                        MindDialogueJournal.Kind kind, String text, long epochMillis, long revision) {}

    private final ArrayDeque<Object> items = new ArrayDeque<>();
    private final int maxEvents;
    private final long maxBytes;
    private long pending;
    private long bytes;
    private long omitted;
    private boolean closed;

    MindDialogueWriteQueue(int maxEvents, long maxBytes) {
        this.maxEvents = maxEvents;
        this.maxBytes = maxBytes;
    }

    /** Queues the event, or counts it omitted when the queue is closed or full. */
    synchronized boolean offer(Event event) {
        long size = size(event);
        if (closed || pending >= maxEvents || bytes + size > maxBytes) {
            omitted++;
            return false;
        }
        pending++;
        bytes += size;
        return add(event);
    }

    synchronized boolean add(Object task) {
        if (closed) {
            return false;
        }
        items.addLast(task);
        notifyAll();
        return true;
    }

    /** The next item; null once the queue is closed and drained. */
    synchronized Object take() {
        while (items.isEmpty() && !closed) {
            try {
                wait();
            } catch (InterruptedException ex) {
                return null;
            }
        }
        return items.pollFirst();
    }

    synchronized void done(Event event) {
        pending--;
        bytes -= size(event);
    }

    synchronized void omit() {
        omitted++;
    }

    synchronized Status status() {
        return new Status(pending, omitted);
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }

    // Text is counted at two bytes a char, as the JVM holds it.
    private static long size(Event event) {
        long chars = length(event.text());
        for (MindDialogueArchive.Seed seed : event.seeds()) {
            chars += length(seed.text());
        }
        return 2 * chars;
    }

    private static int length(String text) {
        return text == null ? 0 : text.length();
    }
}
