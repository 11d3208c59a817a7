package com.sx.sporeaimod;

import java.io.IOException;
import java.util.UUID;
import java.util.function.Consumer;

/** The journal of one (mind, player) pair as a snapshot saw it: its rows up to throughSequence. */
public record MindDialogueJournal(Key key, long throughSequence) {
    public enum Kind { PLAYER, HIVE, LEGACY_PLAYER, LEGACY_HIVE, ARCHIVE_START, COMPACTION_BOUNDARY }

    public record Key(UUID mind, UUID player) {}

    /** One stored row; sequences start at 1 and grow by one per row of the key. */
    public record Row(long sequence, UUID id, Kind kind, String text, long epochMillis, long revision) {}

    /** Hands every row of a snapshot, in order, to the visitor. */
    @FunctionalInterface
    public interface Reader {
        void read(Consumer<Row> visitor) throws IOException;
    }
}
