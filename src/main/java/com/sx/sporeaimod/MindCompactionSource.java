package com.sx.sporeaimod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** The journal utterances a compaction run summarises. */
public final class MindCompactionSource {
    /** A position in the journal: a row's sequence and an index inside it. */
    public record Cursor(long sequence, int index) {}

    public record Utterance(Cursor at, MindDialogueJournal.Kind kind, String text, long epochMillis) {}

    /** Utterances of one key from {@code from} (inclusive) to {@code to} (exclusive) of one memory epoch. */
    public record Batch(MindDialogueJournal.Key key, String epoch, Cursor from, Cursor to, List<Utterance> utterances) {}

    /** Where the current epoch starts (its boundary row) and the stored cursor, null before the first summary. */
    public record Progress(String epoch, long afterSequence, Cursor cursor) {}

    public enum Status { READY, WAITING, EMPTY }

    private static final EnumSet<MindDialogueJournal.Kind> SPOKEN = EnumSet.of(MindDialogueJournal.Kind.PLAYER,
            MindDialogueJournal.Kind.HIVE, MindDialogueJournal.Kind.LEGACY_PLAYER, MindDialogueJournal.Kind.LEGACY_HIVE);

    /** batch is null unless READY; oldUtterances counts the rows waiting for compaction. */
    public record Selection(Batch batch, Status status, long oldUtterances) {}

    /**
     * The spoken rows of the epoch that are older than the newest {@code retain} ones and not yet
     * behind the cursor; once {@code threshold} of them wait, the oldest of them as a batch of at
     * most {@code bytes} UTF-8 bytes. A cursor's index is a char offset into its row: a row too long
     * for a batch of its own is split, and the next batch goes on where this one stopped.
     */
    public static Selection select(MindDialogueJournal journal, MindDialogueJournal.Reader reader, String memoryEpoch,
                                   Progress progress, int retain, int threshold, int bytes) throws IOException {
        if (!progress.epoch().equals(memoryEpoch)) {
            return new Selection(null, Status.EMPTY, 0);
        }
        Cursor start = progress.cursor() == null ? new Cursor(0, 0) : progress.cursor();
        List<MindDialogueJournal.Row> rows = new ArrayList<>();
        reader.read(row -> {
            if (row.sequence() > progress.afterSequence() && SPOKEN.contains(row.kind())) {
                rows.add(row);
            }
        });
        List<MindDialogueJournal.Row> waiting = rows.subList(0, Math.max(0, rows.size() - retain)).stream()
                .filter(row -> row.sequence() > start.sequence()
                        || row.sequence() == start.sequence() && start.index() < row.text().length())
                .toList();
        if (waiting.isEmpty() || waiting.size() < threshold) {
            return new Selection(null, waiting.isEmpty() ? Status.EMPTY : Status.WAITING, waiting.size());
        }
        List<Utterance> out = new ArrayList<>();
        Cursor to = null;
        int used = 0;
        rows:
        for (MindDialogueJournal.Row row : waiting) {
            String text = row.text();
            int offset = row.sequence() == start.sequence() ? start.index() : 0;
            while (offset < text.length()) {
                int rest = utf8(text.substring(offset));
                // A row that fits a batch of its own is not split across two batches.
                if (rest > bytes - used && !out.isEmpty() && rest <= bytes) {
                    break rows;
                }
                int end = offset;
                int size = 0;
                while (end < text.length()) {
                    int next = end + Character.charCount(text.codePointAt(end));
                    int grown = size + utf8(text.substring(end, next));
                    if (used + grown > bytes && (end > offset || !out.isEmpty())) {
                        break;
                    }
                    end = next;
                    size = grown;
                }
                if (end == offset) {
                    break rows;
                }
                out.add(new Utterance(new Cursor(row.sequence(), offset), row.kind(), text.substring(offset, end), row.epochMillis()));
                used += size;
                offset = end;
                to = end == text.length() ? new Cursor(row.sequence() + 1, 0) : new Cursor(row.sequence(), end);
            }
        }
        return new Selection(new Batch(journal.key(), progress.epoch(), out.get(0).at(), to, List.copyOf(out)), Status.READY, waiting.size());
    }

    private static int utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8).length;
    }

    private MindCompactionSource() {}
}
