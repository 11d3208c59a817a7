/*
 * Reads a key's per-epoch summary book from the summary store into an immutable Index, which picks
 * the next merge: the oldest group of same-level summaries at the lowest level that has enough of
 * them. replace returns a deferred action that re-reads the book when run and swaps the group for
 * the merged summary only if the freshness check passes and every member is still there. backOff
 * records a failed attempt. Both writers set lastMergeRaw to the raw count, so a later load
 * reflects the attempt.
 */
package com.sx.sporeaimod;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** The merge levels of a key's summaries, kept in the summary store's files. */
public final class MindSummaryHierarchy {
    /** A failed merge waits this long before the next try. */
    static final long BACKOFF_MILLIS = 10 * 60_000L;

    private final Path folder;

    public MindSummaryHierarchy(Path folder) {
        this.folder = folder;
    }

    /**
     * The epoch's summaries in journal order; rawCount counts level 1 summaries ever stored,
     * mergedCount and localCount the merges done (localCount those without the model).
     */
    public record Index(MindDialogueJournal.Key key, String epoch, List<MindCompactionSummaryStore.Stored> summaries,
                        int rawCount, int lastMergeRawCount, long backoffUntil, boolean backoff,
                        int mergedCount, int localCount) {
        /**
         * Levels are scanned upward from 1 and below maxLevel, so lower levels merge first; e.g.
         * group 4 with three level 1 and four level 2 summaries skips level 1 and yields a level 3
         * plan spanning the first level 2 summary's from to the fourth's to.
         */
        public Optional<MindSummaryMergeRules.Plan> next(int group, int maxLevel, int bytes, long now) {
            // Uses the caller's now, not the backoff flag that load fixed against the wall clock.
            if (backoffUntil > now) {
                return Optional.empty();
            }
            for (int level = 1; level < maxLevel; level++) {
                int current = level;
                List<MindCompactionSummaryStore.Stored> same = summaries.stream()
                        .filter(stored -> stored.summary().level() == current).toList();
                if (same.size() >= group) {
                    List<MindCompactionSummaryStore.Stored> chosen = same.subList(0, group);
                    return Optional.of(new MindSummaryMergeRules.Plan(key, epoch, level + 1, chosen, bytes,
                            new MindSummaryMergeRules.Span(chosen.get(0).summary().from(), chosen.get(group - 1).summary().to())));
                }
            }
            return Optional.empty();
        }

        public int highestLevel() {
            // With no summaries at all this reports 1.
            return summaries.stream().mapToInt(stored -> stored.summary().level()).max().orElse(1);
        }

        /** When the newest merged summary was generated; 0 without one. */
        public long lastAt() {
            return merged().stream().mapToLong(stored -> stored.metadata().generatedAt()).max().orElse(0);
        }

        public List<MindCompactionRecall.Candidate> candidates() {
            List<MindCompactionRecall.Candidate> out = new ArrayList<>();
            // Each claim of a summary above level 1 becomes a candidate carrying its level and a
            // label naming the level and the claim's sources.
            merged().forEach(stored -> stored.summary().claims().forEach(claim -> out.add(new MindCompactionRecall.Candidate(
                    claim, stored.summary().level(), "level " + stored.summary().level() + " sources " + claim.sources()))));
            return out;
        }

        private List<MindCompactionSummaryStore.Stored> merged() {
            return summaries.stream().filter(stored -> stored.summary().level() > 1).toList();
        }
    }

    public Index load(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary) throws IOException {
        MindCompactionSummaryStore.Book book = MindCompactionSummaryStore.read(folder, key, boundary.epoch());
        // The summaries are copied, so later changes to the book do not reach this Index.
        return new Index(key, boundary.epoch(), List.copyOf(book.summaries), book.raw, book.lastMergeRaw,
                book.backoffUntil, book.backoffUntil > System.currentTimeMillis(), book.merges, book.localMerges);
    }

    /** Replaces the plan's group by the merged summary, unless stale or the group changed meanwhile. */
    MindCompactionExecution.Prepared replace(MindSummaryMergeRules.Plan plan, MindCompactionSummaryStore.Summary merged,
                                             MindCompactionSummaryStore.Metadata metadata, boolean local) {
        // Nothing is read or written until the returned action runs; it then reads the book
        // afresh, so the checks below see writes made since the plan was built.
        return fresh -> {
            MindCompactionSummaryStore.Book book = MindCompactionSummaryStore.read(folder, plan.key(), plan.epoch());
            // The position is found by equals; the merged summary is later inserted there, where
            // the group began.
            int at = book.summaries.indexOf(plan.group().get(0));
            // The book is read even when fresh is false; on any of these three failures nothing is
            // written and false is returned.
            if (!fresh.getAsBoolean() || at < 0 || !book.summaries.containsAll(plan.group())) {
                return false;
            }
            book.summaries.removeAll(plan.group());
            book.summaries.add(at, new MindCompactionSummaryStore.Stored(merged, metadata));
            book.merges++;
            // merges counts every merge; localMerges only those made without the model.
            book.localMerges += local ? 1 : 0;
            // Recording the raw count makes preferMerge put a waiting batch first until a new
            // level 1 summary is stored.
            book.lastMergeRaw = book.raw;
            // A successful merge clears any backoff.
            book.backoffUntil = 0;
            MindCompactionSummaryStore.write(folder, plan.key(), book);
            return true;
        };
    }

    void backOff(MindSummaryMergeRules.Plan plan, long now) throws IOException {
        MindCompactionSummaryStore.Book book = MindCompactionSummaryStore.read(folder, plan.key(), plan.epoch());
        // E.g. a failure at 1,000,000 ms blocks next until 1,600,000 ms.
        book.backoffUntil = now + BACKOFF_MILLIS;
        // A failed attempt marks lastMergeRaw just as a success does.
        book.lastMergeRaw = book.raw;
        MindCompactionSummaryStore.write(folder, plan.key(), book);
    }
}
