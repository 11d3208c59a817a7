/*
 * Checks that MindDialogueRepository writes dialogue events into a per-key journal and reads them
 * back through snapshots, across several repository sessions over one temporary root. The rows
 * helper takes a snapshot and visits it to list each row as KIND:text. Each test opens a
 * repository, offers events, reads a snapshot and closes it, sometimes reopening over the same
 * root to see what a later session finds. The constructor takes the root, an enabled switch and
 * two numeric limits that the tests vary.
 */
package com.sx.sporeaimod;

import static com.sx.sporeaimod.MindDialogueJournal.Kind.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MindDialogueRepositoryTest {
    @TempDir
    Path root;
    /**
     * A fresh random mind and player for each test instance, so journals never mix between tests.
     */
    final MindDialogueJournal.Key key = new MindDialogueJournal.Key(UUID.randomUUID(), UUID.randomUUID());

    /**
     * Each event is a PLAYER turn with a new random id; the seeds travel with it, so whichever
     * write meets an empty journal can seed it.
     */
    static MindDialogueWriteQueue.Event event(MindDialogueJournal.Key key, String text, MindDialogueArchive.Seed... seeds) {
        return new MindDialogueWriteQueue.Event(key, List.of(seeds), UUID.randomUUID(), PLAYER, text, 7, 1);
    }

    /** The key's rows as KIND:text, through a snapshot that would seed an empty journal with one HIVE turn. */
    static List<String> rows(MindDialogueRepository repo, MindDialogueJournal.Key key) throws Exception {
        // The HIVE "h" seed is written only when the journal is still empty; get() waits for the
        // snapshot future.
        var snapshot = repo.snapshot(key, List.of(new MindDialogueArchive.Seed(HIVE, "h")), 9).get();
        List<String> rows = new ArrayList<>();
        repo.visit(snapshot, row -> rows.add(row.kind() + ":" + row.text()));
        // The journal's throughSequence must equal the number of rows visited.
        assertEquals(snapshot.journal().throughSequence(), rows.size());
        return rows;
    }

    @Test
    void firstWriteSeedsTheJournalAndSnapshotsFollowWrites() throws Exception {
        var repo = new MindDialogueRepository(root, () -> true, 1024, 1 << 20);
        assertTrue(repo.offer(event(key, "hello", new MindDialogueArchive.Seed(PLAYER, "p0"),
                new MindDialogueArchive.Seed(HIVE, "h0"))));
        assertTrue(repo.offer(event(key, "again")));
        // Seeds come first as LEGACY_ rows, then an ARCHIVE_START row with empty text, then the
        // live turns in offer order; the second event's empty seed list adds nothing.
        assertEquals(List.of("LEGACY_PLAYER:p0", "LEGACY_HIVE:h0", "ARCHIVE_START:", "PLAYER:hello", "PLAYER:again"),
                rows(repo, key));
        // A first snapshot seeds an empty journal itself.
        var other = new MindDialogueJournal.Key(key.mind(), UUID.randomUUID());
        // Same mind with another player gives a separate journal, seeded here by the snapshot's
        // own HIVE "h".
        assertEquals(List.of("LEGACY_HIVE:h", "ARCHIVE_START:"), rows(repo, other));
        repo.close();
        // A new session continues the sequence without seeding again.
        repo = new MindDialogueRepository(root, () -> true, 1024, 1 << 20);
        repo.offer(event(key, "later", new MindDialogueArchive.Seed(PLAYER, "x")));
        var rows = rows(repo, key);
        // 5 rows from the first session plus "later" gives 6, with "later" at index 5; its seed
        // "x" is not written because the journal is no longer empty.
        assertEquals(List.of(6, "PLAYER:later"), List.of(rows.size(), rows.get(5)));
        repo.close();
    }

    @Test
    void omissionsAreCountedAndReportedByTheNextSession() throws Exception {
        // A third argument of 0 makes the first offer fail.
        var repo = new MindDialogueRepository(root, () -> true, 0, 1 << 20);
        assertFalse(repo.offer(event(key, "queue full")));
        repo.noteOmission();
        repo.close();
        repo = new MindDialogueRepository(root, () -> false, 8, 10);
        assertFalse(repo.offer(event(key, "disabled")));
        repo.close();
        repo = new MindDialogueRepository(root, () -> true, 8, 10);
        // "more than ten bytes" is 19 characters, over the fourth argument of 10, so it is
        // refused.
        assertFalse(repo.offer(event(key, "more than ten bytes")));
        var snapshot = repo.snapshot(key, List.of(), 1).get();
        assertEquals(1, snapshot.previousSessionWarnings());
        assertEquals(1, snapshot.queue().omitted());
        assertFalse(snapshot.metadataFault());
        repo.close();
        // Corrupt archive metadata does not stop the repository from opening; the snapshot reports
        // it as metadataFault.
        Files.writeString(root.resolve("archive.json"), "{broken");
        repo = new MindDialogueRepository(root, () -> true, 8, 1 << 20);
        assertTrue(repo.snapshot(key, List.of(), 1).get().metadataFault());
        repo.close();
    }

    @Test
    void aFailedWriteBlocksTheKey() throws Exception {
        // A directory now sits where the key's mind/player.jsonl journal file goes, so writing
        // that file fails.
        Files.createDirectories(root.resolve(key.mind().toString()).resolve(key.player() + ".jsonl"));
        var repo = new MindDialogueRepository(root, () -> true, 8, 1 << 20);
        // The offer is still accepted, because the write only fails later.
        assertTrue(repo.offer(event(key, "lost")));
        // The snapshot future fails, wrapping an IOException, because the key still has a write
        // that did not complete.
        var failure = assertThrows(ExecutionException.class, () -> repo.snapshot(key, List.of(), 1).get());
        assertEquals("java.io.IOException: archive writes pending", failure.getCause().toString());
        assertTrue(repo.hasBlockedWrites());
        assertEquals(new MindDialogueWriteQueue.Status(0, 1), repo.status());
        repo.close();
    }
}
