package com.sx.sporeaimod;

import static com.sx.sporeaimod.MindDialogueJournal.Kind.*;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * What the archive records, and where the current memory epoch starts in a journal. A
 * COMPACTION_BOUNDARY row's text is recoveryMarker(epoch): the rows after it belong to that epoch.
 */
public final class MindCompactionBoundaryRules {
    public enum Status { READY, NEEDS_RECOVERY, INVALID_EPOCH }

    public record Boundary(Status status, String epoch, long afterSequence) {}

    /** The memory epoch of a conversation that was never reset. */
    static final String INITIAL_EPOCH = "initial";
    private static final String MARKER = "memory epoch ";

    private MindCompactionBoundaryRules() {}

    /** Nothing without persistence; without the raw archive only the boundary markers. */
    public static boolean shouldRecord(MindDialogueJournal.Kind kind, boolean persistent, boolean raw) {
        return persistent && (kind == COMPACTION_BOUNDARY || raw && (kind == PLAYER || kind == HIVE));
    }

    public static Optional<MindDialogueWriteQueue.Event> event(MindDialogueJournal.Key key,
            List<MindDialogueArchive.Seed> seeds, UUID id, MindDialogueJournal.Kind kind, String text,
            long epochMillis, long revision, boolean persistent, boolean raw) {
        return shouldRecord(kind, persistent, raw) ? Optional.of(new MindDialogueWriteQueue.Event(key,
                raw ? seeds : List.of(), id, kind, text, epochMillis, revision)) : Optional.empty();
    }

    /** The boundary text that opens the epoch. */
    public static String recoveryMarker(String epoch) {
        return MARKER + epoch;
    }

    /** Fed a journal's rows in order, tells where the current memory epoch starts. */
    public static final class Tracker {
        private String epoch;
        private long after;
        private boolean unreadable;

        public void accept(MindDialogueJournal.Row row) {
            if (row.kind() != COMPACTION_BOUNDARY) {
                return;
            }
            String text = row.text() == null ? "" : row.text();
            epoch = text.startsWith(MARKER) ? text.substring(MARKER.length()) : "";
            unreadable |= epoch.isBlank();
            after = row.sequence();
        }

        public Boundary resolve(String memoryEpoch) {
            if (memoryEpoch == null || memoryEpoch.isBlank() || unreadable) {
                return new Boundary(Status.INVALID_EPOCH, memoryEpoch, after);
            }
            // A journal without boundaries was written before any reset, so it all belongs to the
            // initial epoch; any other epoch needs its marker first.
            boolean current = epoch == null ? INITIAL_EPOCH.equals(memoryEpoch) : epoch.equals(memoryEpoch);
            return new Boundary(current ? Status.READY : Status.NEEDS_RECOVERY, memoryEpoch, after);
        }
    }
}
