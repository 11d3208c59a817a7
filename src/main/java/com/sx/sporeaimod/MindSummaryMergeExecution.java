/*
 * Runs one merge plan: when the local rule applies, its summary is published with no model call.
 * Otherwise the model is asked through MindCompactionExecution.call: FAILED or INVALID makes the
 * hierarchy back off, other non-success results pass through unchanged, and on success the reply
 * is parsed into claims for a summary at the plan's level and span. Publishing hands the deferred
 * replace to the caller's publish function, whose false answer becomes STALE.
 */
package com.sx.sporeaimod;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/** One merge: local when the rules allow it, otherwise through the model; a failed model merge backs off. */
public final class MindSummaryMergeExecution {
    public static MindCompactionExecution.Result execute(MindSummaryMergeRules.Plan plan,
            MindCompactionSummaryStore.Metadata metadata, MindCompactionBudget budget, MindSummaryHierarchy hierarchy,
            LongSupplier clock, BooleanSupplier fresh, Supplier<MindCompactionModelRules.Request> request,
            Function<MindCompactionModelRules.Request, String> ask,
            Function<MindCompactionExecution.Prepared, Boolean> publish) throws IOException {
        Optional<MindCompactionSummaryStore.Summary> local = MindSummaryMergeRules.local(plan);
        if (local.isPresent()) {
            return result(publish.apply(hierarchy.replace(plan, local.get(), metadata, true)), "local");
        }
        // One source list per claim in plan order; the same list goes to call and to parsed.
        List<List<Long>> lines = plan.claims().stream().map(MindCompactionSummaryStore.Claim::sources).toList();
        // The request supplier runs only here, so a local merge never builds a model request.
        MindCompactionExecution.Result called = MindCompactionExecution.call(plan.key().mind(), budget, clock, fresh,
                request.get(), ask, lines);
        // Only these two statuses back off; an IOException from backOff reaches the caller.
        if (called.status() == MindCompactionExecution.Status.FAILED || called.status() == MindCompactionExecution.Status.INVALID) {
            hierarchy.backOff(plan, clock.getAsLong());
            return new MindCompactionExecution.Result(called.status(), "merge_backoff");
        }
        // Any other non-success result is returned as call produced it, without backoff.
        if (called.status() != MindCompactionExecution.Status.SUCCESS) {
            return called;
        }
        MindCompactionSummaryStore.Summary merged = new MindCompactionSummaryStore.Summary(plan.level(),
                plan.batch().from(), plan.batch().to(), MindCompactionExecution.parsed(called.reason(), lines));
        return result(publish.apply(hierarchy.replace(plan, merged, metadata, false)), "merged");
    }

    private static MindCompactionExecution.Result result(boolean published, String reason) {
        // A false publish, as when replace finds the group stale or changed, reports STALE with
        // reason stale.
        return published ? new MindCompactionExecution.Result(MindCompactionExecution.Status.SUCCESS, reason)
                : new MindCompactionExecution.Result(MindCompactionExecution.Status.STALE, "stale");
    }

    private MindSummaryMergeExecution() {}
}
