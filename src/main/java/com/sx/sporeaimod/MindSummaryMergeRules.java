package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIRequestOptions;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

/** Which summaries merge, whether without the model, and the model request when not. */
public final class MindSummaryMergeRules {
    private static final Comparator<MindCompactionSource.Cursor> ORDER = Comparator
            .comparingLong(MindCompactionSource.Cursor::sequence).thenComparingInt(MindCompactionSource.Cursor::index);

    /** The journal range [from, to) a group of summaries covers. */
    public record Span(MindCompactionSource.Cursor from, MindCompactionSource.Cursor to) {}

    /** The oldest {@code group} summaries of level - 1, merged into one of {@code level}. */
    public record Plan(MindDialogueJournal.Key key, String epoch, int level, List<MindCompactionSummaryStore.Stored> group,
                       int bytes, Span batch) {
        List<MindCompactionSummaryStore.Claim> claims() {
            return group.stream().flatMap(stored -> stored.summary().claims().stream()).toList();
        }
    }

    public static int compare(MindCompactionSource.Cursor a, MindCompactionSource.Cursor b) {
        return ORDER.compare(a, b);
    }

    /**
     * Local rule: when the group's claims, equal texts joined, fit in the plan's bytes together,
     * the merged summary keeps them all and needs no model call.
     */
    public static Optional<MindCompactionSummaryStore.Summary> local(Plan plan) {
        Map<String, TreeSet<Long>> joined = new LinkedHashMap<>();
        plan.claims().forEach(claim -> joined.computeIfAbsent(claim.text(), text -> new TreeSet<>()).addAll(claim.sources()));
        if (joined.keySet().stream().mapToInt(text -> text.getBytes(StandardCharsets.UTF_8).length).sum() > plan.bytes()) {
            return Optional.empty();
        }
        return Optional.of(new MindCompactionSummaryStore.Summary(plan.level(), plan.batch().from(), plan.batch().to(),
                joined.entrySet().stream().map(entry -> new MindCompactionSummaryStore.Claim(entry.getKey(),
                        List.copyOf(entry.getValue()))).toList()));
    }

    /** A model merge goes before a waiting batch once a summary was added since the last merge attempt. */
    public static boolean preferMerge(boolean hasBatch, int rawCount, int lastMergeRawCount) {
        return !hasBatch || rawCount > lastMergeRawCount;
    }

    /** The group's claims numbered "#n text" from 1; a merged claim's sources are those numbers. */
    public static MindCompactionModelRules.Request request(Plan plan, String language, AIRequestOptions options, int bytes) {
        StringBuilder prompt = new StringBuilder("Merge these memory claims into fewer, shorter claims, written in the language with code \"")
                .append(language).append("\" and together at most ").append(bytes).append(" bytes long.\n");
        int n = 1;
        for (MindCompactionSummaryStore.Claim claim : plan.claims()) {
            prompt.append('#').append(n++).append(' ').append(claim.text()).append('\n');
        }
        prompt.append("Return only JSON of the shape {\"claims\":[{\"text\":\"...\",\"sources\":[n,...]}]},")
                .append(" where sources are the numbers of the claims a new claim rests on.");
        return new MindCompactionModelRules.Request(prompt.toString(), options);
    }

    private MindSummaryMergeRules() {}
}
