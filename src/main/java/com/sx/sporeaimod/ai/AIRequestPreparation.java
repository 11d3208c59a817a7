/*
 * Appends catalog candidates to a prompt; the caller supplies the lookup, which receives the
 * prompt and the wanted count.
 */
package com.sx.sporeaimod.ai;

import java.util.function.BiFunction;

/** Adds the entity catalog to a prompt when the options ask for catalog candidates. */
public final class AIRequestPreparation {
    public record CatalogResult(String text, int count) {}

    public record Prepared(String prompt, AIRequestOptions options) {}

    public static Prepared prepare(String prompt, AIRequestOptions options,
                                   BiFunction<String, Integer, CatalogResult> catalog) {
        // A count of 0 skips the lookup entirely; any other count is passed to it.
        if (options.catalogCandidateCount() == 0) {
            return new Prepared(prompt, options);
        }
        CatalogResult found = catalog.apply(prompt, options.catalogCandidateCount());
        // An empty selection keeps the prompt unchanged, with no empty header; options pass
        // through as given.
        return new Prepared(found.count() == 0 ? prompt : prompt + "\n\n[Entity types you may name]\n" + found.text(),
                options);
    }

    private AIRequestPreparation() {}
}
