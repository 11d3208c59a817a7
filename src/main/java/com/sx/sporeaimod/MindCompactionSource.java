package com.sx.sporeaimod;

import java.util.List;

/** The journal utterances a compaction run summarises. */
public final class MindCompactionSource {
    /** A position in the journal: a row's sequence and an index inside it. */
    public record Cursor(long sequence, int index) {}

    public record Utterance(Cursor at, MindDialogueJournal.Kind kind, String text, long epochMillis) {}

    /** Utterances from {@code from} (inclusive) to {@code to} (exclusive) of one memory epoch. */
    public record Batch(String epoch, Cursor from, Cursor to, List<Utterance> utterances) {}

    private MindCompactionSource() {}
}
