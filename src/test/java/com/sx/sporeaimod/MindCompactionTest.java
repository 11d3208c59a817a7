/*
 * Exercises mind compaction on temporary directories: selecting old journal rows into byte-capped
 * batches, the persistent request and token budget, running a batch against a scripted model
 * reply, and merging stored summaries locally or through the model. Model calls, clocks and
 * freshness checks are passed in as lambdas, so the test chooses each outcome.
 */
package com.sx.sporeaimod;

import static com.sx.sporeaimod.MindCompactionExecution.Status.*;
import static com.sx.sporeaimod.MindCompactionSource.Status.EMPTY;
import static com.sx.sporeaimod.MindCompactionSource.Status.WAITING;
import static org.junit.jupiter.api.Assertions.*;

import com.sx.sporeaimod.MindCompactionExecution.Result;
import com.sx.sporeaimod.MindCompactionModelRules.Request;
import com.sx.sporeaimod.MindCompactionSource.Cursor;
import com.sx.sporeaimod.MindCompactionSource.Selection;
import com.sx.sporeaimod.MindCompactionSummaryStore.Claim;
import com.sx.sporeaimod.MindCompactionSummaryStore.Metadata;
import com.sx.sporeaimod.MindDialogueJournal.Row;
import com.sx.sporeaimod.ai.AIRequestOptions;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MindCompactionTest {
    static final UUID MIND = UUID.randomUUID();
    static final MindDialogueJournal.Key KEY = new MindDialogueJournal.Key(MIND, UUID.randomUUID());
    static final MindCompactionBoundaryRules.Boundary READY =
            new MindCompactionBoundaryRules.Boundary(MindCompactionBoundaryRules.Status.READY, "initial", 0);
    static final Metadata META = new Metadata(5, "en", "m", 1);
    /**
     * No cooldown, 100 requests and 100,000 tokens per mind and for the server, reading the fields
     * as the budget test below uses them.
     */
    static final MindCompactionBudget.Limits FREE = new MindCompactionBudget.Limits(0, 100, 100_000, 100_000);
    static final Request REQUEST = new Request("p", new AIRequestOptions(null, 384, 0, 0, 0, 0, MIND));
    @TempDir Path dir;

    /**
     * Sequence numbers start at 1 and kinds alternate PLAYER, HIVE, so the odd rows are the
     * player's.
     */
    static List<Row> rows(String... texts) {
        return IntStream.range(0, texts.length).mapToObj(i -> new Row(i + 1, UUID.randomUUID(),
                i % 2 == 0 ? MindDialogueJournal.Kind.PLAYER : MindDialogueJournal.Kind.HIVE, texts[i], 1, 1)).toList();
    }

    static String[] lines(int n) {
        return IntStream.rangeClosed(1, n).mapToObj(i -> "line " + i + " on apples").toArray(String[]::new);
    }

    /**
     * Progress starts at epoch "initial" with the given cursor; a null cursor starts from the
     * first row.
     */
    static Selection select(List<Row> rows, Cursor cursor, int retain, int threshold, int bytes) throws IOException {
        return MindCompactionSource.select(new MindDialogueJournal(KEY, rows.size()), rows::forEach, "initial",
                new MindCompactionSource.Progress("initial", 0, cursor), retain, threshold, bytes);
    }

    static String reply(String text, int... sources) {
        return "{\"claims\":[{\"text\":\"" + text + "\",\"sources\":" + java.util.Arrays.toString(sources) + "}]}";
    }

    static Boolean publish(MindCompactionExecution.Prepared prepared, boolean fresh) {
        try { return prepared.publish(() -> fresh); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /**
     * Selects again from the store's current cursor, so each successful run compacts the next two
     * lines (2 × 16 = 32 ≤ 40) while two rows stay retained; the clock reads 1 and the model
     * always answers with reply.
     */
    Result run(MindCompactionSummaryStore store, String reply, boolean fresh) throws IOException {
        var batch = select(rows(lines(10)), store.state(KEY, READY).cursor(), 2, 2, 40).batch();
        try (var budget = new MindCompactionBudget(dir.resolve("b"), FREE)) {
            return MindCompactionExecution.execute(batch, REQUEST, META, budget, store, () -> 1, () -> true,
                    () -> reply, p -> publish(p, fresh));
        }
    }

    @Test
    void selectionWaitsRetainsAndCapsBytes() throws IOException {
        // Three rows with three retained leave nothing old; ten rows with two retained leave 8
        // old, below the threshold of 9, so selection waits.
        assertEquals(EMPTY, select(rows(lines(3)), null, 3, 1, 1024).status());
        var waiting = select(rows(lines(10)), null, 2, 9, 1024);
        assertEquals(List.of(WAITING, 8L), List.of(waiting.status(), waiting.oldUtterances()));
        // 16-byte lines: two fit in 40
        var capped = select(rows(lines(10)), null, 2, 2, 40).batch();
        assertEquals(List.of(2, new Cursor(3, 0)), List.of(capped.utterances().size(), capped.to()));
        // From cursor (3,0), 10 rows minus 2 retained minus 2 already compacted leave 6.
        assertEquals(6, select(rows(lines(10)), capped.to(), 2, 2, 40).oldUtterances());
        // a row longer than a batch is split; the next batch resumes inside it
        var xyz = rows("x".repeat(50), "y", "z");
        // With one row retained, the 50-byte row and y are old; the first batch takes 40 bytes of
        // x, and the next takes the last 10 x's and y (11 bytes) while z stays retained.
        var split = select(xyz, null, 1, 1, 40).batch();
        assertEquals(List.of(40, new Cursor(1, 40)), List.of(split.utterances().get(0).text().length(), split.to()));
        assertEquals(List.of("xxxxxxxxxx", "y"), select(xyz, split.to(), 1, 1, 40).batch().utterances().stream()
                .map(MindCompactionSource.Utterance::text).toList());
    }

    @Test
    void budgetGivesQuotaReasonsPerUtcDay() throws IOException {
        var day = 86_400_000L;
        // A cooldown of 60,000 ms, 2 requests, 1,000 tokens per mind and 1,500 for the server, as
        // the reasons below show: 59,000 ms remain 1,000 ms after a request, and 1,000 + 600 =
        // 1,600 exceeds the server's 1,500.
        try (var budget = new MindCompactionBudget(dir, new MindCompactionBudget.Limits(60_000, 2, 1000, 1500))) {
            budget.request(MIND, 0);
            assertEquals("cooldown", budget.exceeded(MIND, 1000));
            assertEquals(59_000, budget.usage(KEY, 1000).cooldownRemaining());
            budget.request(MIND, 61_000);
            assertEquals("request_limit", budget.exceeded(MIND, 200_000));
            // One UTC day later the request counts have reset.
            assertNull(budget.exceeded(MIND, day));
            budget.spend(MIND, 1000, day);
            assertEquals("mind_budget", budget.exceeded(MIND, day + 1));
            budget.spend(UUID.randomUUID(), 600, day);
            assertEquals("server_budget", budget.exceeded(UUID.randomUUID(), day));
        }
        // Spent tokens are persisted, so a reopened budget still shows the day's 1,600.
        try (var reopened = new MindCompactionBudget(dir, FREE)) {
            assertEquals(1600, reopened.usage(KEY, day).serverTokens());
        }
    }

    @Test
    void executionChecksFreshnessAndSources() throws IOException {
        var store = new MindCompactionSummaryStore(dir.resolve("s"));
        var good = "```json\n" + reply("likes  apples", 1, 2) + "\n```";
        // A failed freshness check leaves the cursor where it was, so the next run selects the
        // same rows.
        assertEquals(STALE, run(store, good, false).status());
        assertNull(store.state(KEY, READY).cursor());
        // The batch holds only two utterances, so source 5 is out of range; a blank reply fails
        // outright.
        assertEquals(INVALID, run(store, reply("x", 5), true).status());
        assertEquals(FAILED, run(store, " ", true).status());
        // The fenced JSON is accepted, and the double space in the claim is collapsed.
        assertEquals(SUCCESS, run(store, good, true).status());
        assertEquals(List.of(new Claim("likes apples", List.of(1L, 2L))), store.recent(KEY, READY, 1).get(0).summary().claims());
        try (var budget = new MindCompactionBudget(dir.resolve("c"), new MindCompactionBudget.Limits(60_000, 9, 999, 999))) {
            budget.request(MIND, 0);
            // A request at 0 with a 60,000 ms cooldown and a clock of 1 gives a quota result
            // before any model call, so the null suppliers are never used.
            assertEquals(new Result(QUOTA, "cooldown"), MindCompactionExecution.execute(select(rows(lines(9)), null, 1, 1, 99)
                    .batch(), REQUEST, META, budget, store, () -> 1, null, null, null));
        }
    }

    @Test
    void mergesLocallyOrByModelAndBacksOff() throws IOException {
        var store = new MindCompactionSummaryStore(dir);
        // Four runs compact rows 1 to 8 in pairs, so the merge plan below ends at cursor (9,0).
        for (int i = 0; i < 4; i++) {
            run(store, reply("fact " + i, 1), true);
        }
        var hierarchy = new MindSummaryHierarchy(dir);
        var now = System.currentTimeMillis();
        var small = hierarchy.load(KEY, READY).next(4, 3, 1000, 0).orElseThrow();
        assertEquals(new Cursor(9, 0), small.batch().to());
        assertTrue(MindSummaryMergeRules.local(small).isPresent());
        // With 20 in place of 1000, no local merge is possible, so this plan needs the model.
        var big = hierarchy.load(KEY, READY).next(4, 3, 20, 0).orElseThrow();
        assertTrue(MindSummaryMergeRules.local(big).isEmpty());
        try (var budget = new MindCompactionBudget(dir.resolve("b"), FREE)) {
            // A reply citing 7 among four inputs is rejected and sets a backoff, so no plan is
            // offered just after now.
            assertEquals(new Result(INVALID, "merge_backoff"), MindSummaryMergeExecution.execute(big, META, budget, hierarchy,
                    () -> now, () -> true, () -> REQUEST, r -> reply("x", 7), p -> publish(p, true)));
            assertTrue(hierarchy.load(KEY, READY).backoff());
            assertTrue(hierarchy.load(KEY, READY).next(4, 3, 20, now + 1).isEmpty());
            assertEquals(SUCCESS, MindSummaryMergeExecution.execute(big, META, budget, hierarchy, () -> now,
                    () -> true, () -> REQUEST, r -> reply("facts", 1, 4), p -> publish(p, true)).status());
            // the group is gone: the older plan is stale
            assertEquals(STALE, MindSummaryMergeExecution.execute(small, META, budget, hierarchy, null, null, null, null,
                    p -> publish(p, true)).status());
        }
        // After one model merge, level 2 is the highest over four raw summaries; sources [1, 7]
        // are the first rows of the first and fourth pairs, which the merge reply cited as 1 and
        // 4.
        var i = hierarchy.load(KEY, READY);
        assertEquals(List.of(1, 0, 2, 4, 4), List.of(i.mergedCount(), i.localCount(), i.highestLevel(), i.rawCount(), i.lastMergeRawCount()));
        assertEquals(List.of(1L, 7L), i.candidates().get(0).claim().sources());
        assertEquals(List.of(true, false, true), List.of(MindSummaryMergeRules.preferMerge(false, 4, 4),
                MindSummaryMergeRules.preferMerge(true, 4, 4), MindSummaryMergeRules.preferMerge(true, 5, 4)));
    }
}
