package com.sx.sporeaimod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/** One compaction request: budget, model call, reply check and publication of the summary. */
public final class MindCompactionExecution {
    public enum Status { SUCCESS, QUOTA, STALE, INVALID, FAILED }

    public record Result(Status status, String reason) {}

    /** A checked result waiting to be stored; publish returns false when fresh no longer holds. */
    @FunctionalInterface
    public interface Prepared {
        boolean publish(BooleanSupplier fresh) throws IOException;
    }

    public static Result execute(MindCompactionSource.Batch batch, MindCompactionModelRules.Request request,
                                 MindCompactionSummaryStore.Metadata metadata, MindCompactionBudget budget,
                                 MindCompactionSummaryStore store, LongSupplier clock, BooleanSupplier fresh,
                                 Supplier<String> ask, Function<Prepared, Boolean> publish) {
        List<List<Long>> lines = batch.utterances().stream().map(line -> List.of(line.at().sequence())).toList();
        Result called = call(batch.key().mind(), budget, clock, fresh, request, ignored -> ask.get(), lines);
        if (called.status() != Status.SUCCESS) {
            return called;
        }
        List<MindCompactionSummaryStore.Claim> claims = parsed(called.reason(), lines);
        MindCompactionSummaryStore.Summary summary = new MindCompactionSummaryStore.Summary(1, batch.from(), batch.to(), claims);
        return publish.apply(store.append(batch, summary, metadata))
                ? new Result(Status.SUCCESS, "stored") : new Result(Status.STALE, "stale");
    }

    /**
     * Budget check, freshness, the model call and the reply check shared with merges. SUCCESS
     * carries the reply as its reason. The reply has no usage, so tokens are estimated at four
     * characters each of prompt and reply.
     */
    static Result call(UUID mind, MindCompactionBudget budget, LongSupplier clock, BooleanSupplier fresh,
                       MindCompactionModelRules.Request request, Function<MindCompactionModelRules.Request, String> ask,
                       List<List<Long>> lines) {
        String quota = budget.exceeded(mind, clock.getAsLong());
        if (quota != null) {
            return new Result(Status.QUOTA, quota);
        }
        if (!fresh.getAsBoolean()) {
            return new Result(Status.STALE, "stale");
        }
        budget.request(mind, clock.getAsLong());
        String reply = "";
        try {
            reply = ask.apply(request);
        } catch (RuntimeException failure) {
            return new Result(Status.FAILED, String.valueOf(failure.getMessage()));
        } finally {
            budget.spend(mind, (request.prompt().length() + (reply == null ? 0 : reply.length()) + 3) / 4, clock.getAsLong());
        }
        if (reply == null || reply.isBlank()) {
            return new Result(Status.FAILED, "empty reply");
        }
        return parsed(reply, lines) == null ? new Result(Status.INVALID, "sources outside the batch")
                : new Result(Status.SUCCESS, reply);
    }

    /**
     * The claims of a reply {"claims":[{"text":..., "sources":[n, ...]}]}, each source n (1 to
     * lines.size()) replaced by the sequences of line n; null unless every claim has text and
     * sources inside the lines and there is at least one claim.
     */
    static List<MindCompactionSummaryStore.Claim> parsed(String reply, List<List<Long>> lines) {
        try {
            JsonObject json = JsonParser.parseString(reply.substring(reply.indexOf('{'), reply.lastIndexOf('}') + 1))
                    .getAsJsonObject();
            JsonArray claims = json.getAsJsonArray("claims");
            List<MindCompactionSummaryStore.Claim> out = new ArrayList<>();
            for (JsonElement element : claims) {
                String text = element.getAsJsonObject().get("text").getAsString().replaceAll("\\s+", " ").trim();
                TreeSet<Long> sources = new TreeSet<>();
                for (JsonElement source : element.getAsJsonObject().getAsJsonArray("sources")) {
                    sources.addAll(lines.get(source.getAsInt() - 1));
                }
                if (text.isEmpty() || sources.isEmpty()) {
                    return null;
                }
                out.add(new MindCompactionSummaryStore.Claim(text, List.copyOf(sources)));
            }
            return out.isEmpty() ? null : out;
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    private MindCompactionExecution() {}
}
