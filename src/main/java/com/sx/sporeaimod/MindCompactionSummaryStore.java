package com.sx.sporeaimod;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Summaries of one (mind, player) key and memory epoch, one JSON file each:
 * {@code <folder>/<mind>/<player>/<sha256 of the epoch>.json}. The file also holds the compaction
 * cursor and the merge counters of {@link MindSummaryHierarchy}; merged summaries replace their group.
 */
public final class MindCompactionSummaryStore {
    private static final Gson GSON = new Gson();

    public record Metadata(long generatedAt, String language, String model, long revision) {}

    /** sources are journal sequences of the utterances the claim rests on. */
    public record Claim(String text, List<Long> sources) {}

    /** level 1 comes from one batch [from, to); level n + 1 merges a group of level n. */
    public record Summary(int level, MindCompactionSource.Cursor from, MindCompactionSource.Cursor to, List<Claim> claims) {}

    public record Stored(Summary summary, Metadata metadata) {}

    /** cursor is null until the first summary of the epoch is published. */
    public record State(MindCompactionSource.Cursor cursor) {}

    public record ExportSnapshot(String json) {}

    /** The stored form of one key and epoch. */
    static final class Book {
        String epoch;
        MindCompactionSource.Cursor cursor;
        int raw;
        int lastMergeRaw;
        int merges;
        int localMerges;
        long backoffUntil;
        List<Stored> summaries = new ArrayList<>();
    }

    private final Path folder;

    public MindCompactionSummaryStore(Path folder) {
        this.folder = folder;
    }

    public State state(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary) throws IOException {
        return new State(read(folder, key, boundary.epoch()).cursor);
    }

    /** Level 1 summaries not merged yet, newest first. */
    public List<Stored> recent(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary, int limit)
            throws IOException {
        List<Stored> raw = new ArrayList<>(read(folder, key, boundary.epoch()).summaries.stream()
                .filter(stored -> stored.summary().level() == 1).toList());
        Collections.reverse(raw);
        return raw.subList(0, Math.min(limit, raw.size()));
    }

    /** Publishes the summary and moves the cursor to batch.to(), unless the run is stale or another run moved it. */
    MindCompactionExecution.Prepared append(MindCompactionSource.Batch batch, Summary summary, Metadata metadata) {
        return fresh -> {
            Book book = read(folder, batch.key(), batch.epoch());
            if (!fresh.getAsBoolean() || book.cursor != null && MindSummaryMergeRules.compare(book.cursor, batch.from()) > 0) {
                return false;
            }
            book.summaries.add(new Stored(summary, metadata));
            book.cursor = batch.to();
            book.raw++;
            write(folder, batch.key(), book);
            return true;
        };
    }

    /** Every epoch's summaries of the snapshot's key that cover nothing beyond the snapshot. */
    public ExportSnapshot snapshotForExport(MindDialogueRepository.Snapshot snapshot, MindDialogueJournal.Reader reader,
                                            BooleanSupplier cancelled) throws IOException {
        MindDialogueJournal.Key key = snapshot.journal().key();
        MindCompactionSource.Cursor end = new MindCompactionSource.Cursor(snapshot.journal().throughSequence() + 1, 0);
        Path dir = folder.resolve(key.mind().toString()).resolve(key.player().toString());
        JsonArray out = new JsonArray();
        if (Files.isDirectory(dir)) {
            List<Path> files;
            try (Stream<Path> list = Files.list(dir)) {
                files = list.filter(file -> file.toString().endsWith(".json")).sorted().toList();
            }
            for (Path file : files) {
                if (cancelled.getAsBoolean()) {
                    throw new IOException("export cancelled");
                }
                Book book = GSON.fromJson(Files.readString(file), Book.class);
                for (Stored stored : book.summaries) {
                    if (MindSummaryMergeRules.compare(stored.summary().to(), end) <= 0) {
                        JsonObject item = GSON.toJsonTree(stored.summary()).getAsJsonObject();
                        item.addProperty("epoch", book.epoch);
                        item.add("metadata", GSON.toJsonTree(stored.metadata()));
                        out.add(item);
                    }
                }
            }
        }
        return new ExportSnapshot(out.toString());
    }

    static Book read(Path folder, MindDialogueJournal.Key key, String epoch) throws IOException {
        Path file = file(folder, key, epoch);
        if (!Files.exists(file)) {
            Book book = new Book();
            book.epoch = epoch;
            return book;
        }
        return GSON.fromJson(Files.readString(file), Book.class);
    }

    static void write(Path folder, MindDialogueJournal.Key key, Book book) throws IOException {
        replace(file(folder, key, book.epoch), GSON.toJson(book));
    }

    /** Writes a temporary file and moves it over the old one, so readers never see half a file. */
    static void replace(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, text);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static Path file(Path folder, MindDialogueJournal.Key key, String epoch) {
        byte[] hash = MindDialogueExport.sha256().digest(epoch.getBytes(StandardCharsets.UTF_8));
        return folder.resolve(key.mind().toString()).resolve(key.player().toString())
                .resolve(MindDialogueExport.hex(hash) + ".json");
    }
}
