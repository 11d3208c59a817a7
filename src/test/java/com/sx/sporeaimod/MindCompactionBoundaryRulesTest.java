/*
 * Checks the compaction boundary rules: which journal kinds get recorded under two flags, when a
 * boundary event is built, and how a tracker over journal rows resolves an epoch to a status.
 */
package com.sx.sporeaimod;

import static com.sx.sporeaimod.MindCompactionBoundaryRules.Status.*;
import static com.sx.sporeaimod.MindDialogueJournal.Kind.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MindCompactionBoundaryRulesTest {
    @Test
    void onlyBoundariesAreRecordedWithoutTheRawArchiveAndNothingWithoutPersistence() {
        // With both flags true every kind is recorded; with the third flag false only
        // COMPACTION_BOUNDARY is recorded; with the second flag false nothing is.
        for (MindDialogueJournal.Kind kind : List.of(PLAYER, HIVE, COMPACTION_BOUNDARY)) {
            assertTrue(MindCompactionBoundaryRules.shouldRecord(kind, true, true));
            assertEquals(kind == COMPACTION_BOUNDARY, MindCompactionBoundaryRules.shouldRecord(kind, true, false));
            assertFalse(MindCompactionBoundaryRules.shouldRecord(kind, false, true));
        }
        var key = new MindDialogueJournal.Key(UUID.randomUUID(), UUID.randomUUID());
        var seeds = List.of(new MindDialogueArchive.Seed(PLAYER, "hi"));
        // The last flag decides whether an event exists at all; when it does, the event carries
        // the seeds unchanged.
        assertTrue(MindCompactionBoundaryRules.event(key, seeds, UUID.randomUUID(), HIVE, "x", 1, 0, true, false).isEmpty());
        assertEquals(seeds, MindCompactionBoundaryRules.event(key, seeds, UUID.randomUUID(), HIVE, "x", 1, 0, true, true)
                .orElseThrow().seeds());
    }

    /**
     * Row 1 is ARCHIVE_START and the i-th boundary becomes row i + 2, so in resolve("b", a, b) the
     * marker b sits at row 3, the 3 expected in the result.
     */
    static MindCompactionBoundaryRules.Boundary resolve(String epoch, String... boundaries) {
        var tracker = new MindCompactionBoundaryRules.Tracker();
        tracker.accept(new MindDialogueJournal.Row(1, UUID.randomUUID(), ARCHIVE_START, "", 1, 0));
        for (int i = 0; i < boundaries.length; i++) {
            tracker.accept(new MindDialogueJournal.Row(i + 2, UUID.randomUUID(), COMPACTION_BOUNDARY, boundaries[i], 1, 0));
        }
        return tracker.resolve(epoch);
    }

    @Test
    void trackerFindsWhereTheCurrentEpochStarts() {
        String initial = MindCompactionBoundaryRules.INITIAL_EPOCH;
        String a = MindCompactionBoundaryRules.recoveryMarker("a");
        String b = MindCompactionBoundaryRules.recoveryMarker("b");
        // Without boundaries the initial epoch is READY at 0 and any other epoch needs recovery;
        // with a then b, the epoch b is READY at 3, while a also reports 3 but NEEDS_RECOVERY.
        assertEquals(new MindCompactionBoundaryRules.Boundary(READY, initial, 0), resolve(initial));
        assertEquals(NEEDS_RECOVERY, resolve("b").status());
        assertEquals(new MindCompactionBoundaryRules.Boundary(READY, "b", 3), resolve("b", a, b));
        assertEquals(new MindCompactionBoundaryRules.Boundary(NEEDS_RECOVERY, "a", 3), resolve("a", a, b));
        assertEquals(NEEDS_RECOVERY, resolve(initial, a).status());
        assertEquals(INVALID_EPOCH, resolve(" ", a).status());
        assertEquals(INVALID_EPOCH, resolve("b", "garbled", b).status());
    }
}
