package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Adds the summary claims that best match the current query to a mind's ordinary memory lines. */
public final class MindCompactionRecall {
    /** level is the summary level the claim comes from; origin describes it. */
    public record Candidate(MindCompactionSummaryStore.Claim claim, int level, String origin) {}

    /**
     * The ordinary lines, then the texts of at most {@code limit} claims sharing at least one word
     * with the query, most shared words first (earlier candidates first on ties), none repeated.
     */
    public static List<String> selectCandidates(List<String> ordinary, List<Candidate> candidates, String query, int limit) {
        Set<String> words = words(query == null ? "" : query);
        List<String> out = new ArrayList<>(ordinary);
        candidates.stream()
                .map(candidate -> candidate.claim().text())
                .distinct()
                .filter(text -> !ordinary.contains(text) && score(text, words) > 0)
                .sorted(Comparator.comparingInt((String text) -> score(text, words)).reversed())
                .limit(Math.max(0, limit))
                .forEach(out::add);
        return out;
    }

    private static int score(String text, Set<String> words) {
        String lower = text.toLowerCase(Locale.ROOT);
        return (int) words.stream().filter(lower::contains).count();
    }

    /**
     * Lower-case runs of letters and digits of two or more chars; Han text has no spaces, so its
     * runs give every two-character window instead.
     */
    private static Set<String> words(String query) {
        Set<String> words = new HashSet<>();
        for (String run : query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (run.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN)) {
                for (int i = 0; i + 2 <= run.length(); i++) {
                    words.add(run.substring(i, i + 2));
                }
            } else if (run.length() >= 2) {
                words.add(run);
            }
        }
        return words;
    }

    private MindCompactionRecall() {}
}
