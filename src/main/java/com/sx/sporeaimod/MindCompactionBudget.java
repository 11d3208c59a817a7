package com.sx.sporeaimod;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Compaction limits kept in {@code <folder>/budget.json}: a cooldown after each request of a mind,
 * and per UTC day the requests and tokens of each mind and the tokens of the whole server.
 * Changes are written on close().
 */
public final class MindCompactionBudget implements AutoCloseable {
    private static final Gson GSON = new Gson();
    private static final long DAY = 86_400_000L;

    public record Limits(long cooldownMillis, int requests, int mindBudget, int serverBudget) {}

    /** Today's tokens of the mind and of the server, the mind's requests today, and the cooldown left. */
    public record Usage(long mindTokens, long serverTokens, long requests, long cooldownRemaining) {}

    private static final class Mind {
        long day;
        int requests;
        long tokens;
        long last = Long.MIN_VALUE / 2;
    }

    private static final class Book {
        long day;
        long tokens;
        Map<String, Mind> minds = new HashMap<>();
    }

    private final Path file;
    private final Limits limits;
    private final Book book;
    private boolean dirty;

    public MindCompactionBudget(Path folder, Limits limits) throws IOException {
        this.file = folder.resolve("budget.json");
        this.limits = limits;
        book = Files.exists(file) ? GSON.fromJson(Files.readString(file), Book.class) : new Book();
    }

    public Usage usage(MindDialogueJournal.Key key, long now) {
        Mind mind = mind(key.mind(), now);
        return new Usage(mind.tokens, server(now), mind.requests, Math.max(0, mind.last + limits.cooldownMillis() - now));
    }

    /** The QUOTA reason that blocks a request of the mind now, or null when none does. */
    String exceeded(UUID id, long now) {
        Mind mind = mind(id, now);
        if (now < mind.last + limits.cooldownMillis()) {
            return "cooldown";
        }
        if (mind.requests >= limits.requests()) {
            return "request_limit";
        }
        if (mind.tokens >= limits.mindBudget()) {
            return "mind_budget";
        }
        return server(now) >= limits.serverBudget() ? "server_budget" : null;
    }

    /** Counts a request and starts the mind's cooldown. */
    void request(UUID id, long now) {
        Mind mind = mind(id, now);
        mind.requests++;
        mind.last = now;
        dirty = true;
    }

    void spend(UUID id, long tokens, long now) {
        mind(id, now).tokens += tokens;
        server(now);
        book.tokens += tokens;
        dirty = true;
    }

    private Mind mind(UUID id, long now) {
        Mind mind = book.minds.computeIfAbsent(id.toString(), ignored -> new Mind());
        if (mind.day != now / DAY) {
            mind.day = now / DAY;
            mind.requests = 0;
            mind.tokens = 0;
        }
        return mind;
    }

    private long server(long now) {
        if (book.day != now / DAY) {
            book.day = now / DAY;
            book.tokens = 0;
        }
        return book.tokens;
    }

    @Override
    public void close() throws IOException {
        if (dirty) {
            MindCompactionSummaryStore.replace(file, GSON.toJson(book));
        }
    }
}
