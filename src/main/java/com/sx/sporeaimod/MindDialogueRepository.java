package com.sx.sporeaimod;

import static com.sx.sporeaimod.MindDialogueJournal.Kind.*;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The dialogue archive: one JSON-lines journal per (mind, player) under root, at
 * {@code <mind>/<player>.jsonl}, each line a {@link MindDialogueJournal.Row}. One daemon thread
 * writes through the bounded queue; snapshots go through the same thread, so they follow every
 * earlier write. {@code archive.json} keeps the omissions of the last session that closed.
 */
public final class MindDialogueRepository {
    public record Snapshot(MindDialogueJournal journal, long previousSessionWarnings,
                           MindDialogueWriteQueue.Status queue, boolean metadataFault) {}

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final Path root;
    private final BooleanSupplier enabled;
    private final MindDialogueWriteQueue queue;
    /** Last sequence of each key's journal; used by the writer thread only. */
    private final Map<MindDialogueJournal.Key, Long> last = new HashMap<>();
    /** Keys whose journal could not be read or written; their rows are omitted until restart. */
    private final Set<MindDialogueJournal.Key> blocked = ConcurrentHashMap.newKeySet();
    private final Thread writer;
    private long previousWarnings;
    private boolean metadataFault;

    public MindDialogueRepository(Path root, BooleanSupplier enabled, int maxEvents, long maxBytes) {
        this.root = root;
        this.enabled = enabled;
        queue = new MindDialogueWriteQueue(maxEvents, maxBytes);
        try {
            if (Files.exists(metadata())) {
                previousWarnings = JsonParser.parseString(Files.readString(metadata()))
                        .getAsJsonObject().get("omitted").getAsLong();
            }
        } catch (IOException | RuntimeException ex) {
            metadataFault = true;
        }
        writer = new Thread(this::run, "sporeai-dialogue-archive");
        writer.setDaemon(true);
        writer.start();
    }

    public boolean offer(MindDialogueWriteQueue.Event event) {
        if (!enabled.getAsBoolean()) {
            queue.omit();
            return false;
        }
        return queue.offer(event);
    }

    /** Completes after the key's earlier writes, seeding an empty journal first. */
    public CompletableFuture<Snapshot> snapshot(MindDialogueJournal.Key key, List<MindDialogueArchive.Seed> seeds,
                                                long now) {
        CompletableFuture<Snapshot> future = new CompletableFuture<>();
        Runnable task = () -> {
            if (append(key, seeds, now, null)) {
                future.complete(new Snapshot(new MindDialogueJournal(key, last.get(key)), previousWarnings,
                        queue.status(), metadataFault));
            } else {
                future.completeExceptionally(new IOException("archive writes pending"));
            }
        };
        if (!queue.add(task)) {
            future.completeExceptionally(new IOException("archive writes pending"));
        }
        return future;
    }

    /** Hands the snapshot's rows, in order, to the visitor. */
    public void visit(Snapshot snapshot, Consumer<MindDialogueJournal.Row> visitor) throws IOException {
        read(file(snapshot.journal().key()), snapshot.journal().throughSequence(), visitor);
    }

    public MindDialogueWriteQueue.Status status() {
        return queue.status();
    }

    public boolean hasBlockedWrites() {
        return !blocked.isEmpty();
    }

    public void noteOmission() {
        queue.omit();
    }

    /** Writes what is queued, stops the writer and stores this session's omissions. */
    public void close() {
        queue.close();
        try {
            writer.join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        MindDialogueWriteQueue.Status status = queue.status();
        JsonObject json = new JsonObject();
        json.addProperty("omitted", status.omitted() + status.pending());
        try {
            Files.createDirectories(root);
            Files.writeString(metadata(), json.toString());
        } catch (IOException ex) {
            // Nothing is left to report to: the next start then reads the older metadata.
        }
    }

    private void run() {
        for (Object item; (item = queue.take()) != null; ) {
            if (item instanceof MindDialogueWriteQueue.Event event) {
                if (!append(event.key(), event.seeds(), event.epochMillis(), event)) {
                    queue.omit();
                }
                queue.done(event);
            } else {
                ((Runnable) item).run();
            }
        }
    }

    /**
     * Appends the event's row (if any); an empty journal first gets the seeds as legacy rows and an
     * ARCHIVE_START row. False when the key is blocked or the write fails, which blocks the key.
     */
    private boolean append(MindDialogueJournal.Key key, List<MindDialogueArchive.Seed> seeds, long time,
                           MindDialogueWriteQueue.Event event) {
        if (blocked.contains(key)) {
            return false;
        }
        Path file = file(key);
        try {
            long sequence = last.containsKey(key) ? last.get(key) : Files.exists(file) ? read(file, -1, row -> {}) : 0;
            long revision = event == null ? 0 : event.revision();
            StringBuilder lines = new StringBuilder();
            if (sequence == 0) {
                for (MindDialogueArchive.Seed seed : seeds) {
                    MindDialogueJournal.Kind kind = seed.kind() == PLAYER || seed.kind() == LEGACY_PLAYER
                            ? LEGACY_PLAYER : LEGACY_HIVE;
                    lines.append(line(++sequence, UUID.randomUUID(), kind, seed.text(), time, revision));
                }
                lines.append(line(++sequence, UUID.randomUUID(), ARCHIVE_START, "", time, revision));
            }
            if (event != null) {
                lines.append(line(++sequence, event.id(), event.kind(), event.text(), time, revision));
            }
            if (!lines.isEmpty()) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            last.put(key, sequence);
            return true;
        } catch (IOException | RuntimeException ex) {
            blocked.add(key);
            return false;
        }
    }

    private static String line(long sequence, UUID id, MindDialogueJournal.Kind kind, String text, long time,
                               long revision) {
        return GSON.toJson(new MindDialogueJournal.Row(sequence, id, kind, text, time, revision)) + "\n";
    }

    /** Visits rows 1..through (every row when through is negative); returns the last sequence read. */
    private static long read(Path file, long through, Consumer<MindDialogueJournal.Row> visitor) throws IOException {
        long seen = 0;
        try (BufferedReader reader = Files.newBufferedReader(file)) {
            // Stops at through, so a line being appended after the snapshot is never parsed.
            for (String line; seen != through && (line = reader.readLine()) != null; ) {
                MindDialogueJournal.Row row = GSON.fromJson(line, MindDialogueJournal.Row.class);
                if (row == null || row.sequence() != ++seen) {
                    throw new IOException("archive journal damaged");
                }
                visitor.accept(row);
            }
        } catch (JsonParseException ex) {
            throw new IOException("archive journal damaged", ex);
        }
        if (through >= 0 && seen != through) {
            throw new IOException("archive journal truncated");
        }
        return seen;
    }

    private Path file(MindDialogueJournal.Key key) {
        return root.resolve(key.mind().toString()).resolve(key.player() + ".jsonl");
    }

    private Path metadata() {
        return root.resolve("archive.json");
    }
}
