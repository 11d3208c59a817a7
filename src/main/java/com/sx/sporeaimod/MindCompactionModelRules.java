/*
 * Builds and sends the model request for memory compaction. cap turns the caller's options into
 * MEMORY_COMPACTION options, and build numbers each utterance of a batch into a prompt that asks
 * for JSON claims. dispatch then sends that prompt with a fixed system instruction to the chosen
 * provider target. The numbering and the JSON shape match what MindCompactionExecution.parsed
 * expects back.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIProvider;
import com.sx.sporeaimod.ai.AIProviderTarget;
import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.AIRequestRoute;

import java.util.UUID;

/** The model request that turns dialogue lines into memory claims. */
public final class MindCompactionModelRules {
    /**
     * The fixed system instruction, sent with every compaction prompt.
     */
    private static final String SYSTEM = "You turn dialogue into short factual memory claims."
            + " Answer with the requested JSON only.";

    public record Request(String prompt, AIRequestOptions options) {}

    /** MEMORY_COMPACTION options of at most 384 output tokens, no candidates, for the given mind. */
    public static AIRequestOptions cap(AIRequestOptions options, UUID mind) {
        // The output cap is the smaller of 384 and the caller's limit: a limit of 1000 becomes
        // 384, while 200 stays 200.
        return new AIRequestOptions(AIRequestRoute.MEMORY_COMPACTION, Math.min(384, options.maxOutputTokens()),
                0, 0, 0, options.telemetrySession(), mind);
    }

    /** Numbers the utterances "#n speaker: text" from 1 and asks for claims citing those numbers. */
    public static Request build(MindCompactionSource.Batch batch, String language, AIRequestOptions options) {
        StringBuilder prompt = new StringBuilder("Summarise these dialogue lines as memory claims,")
                .append(" written in the language with code \"").append(language).append("\".\n");
        // Numbering starts at 1 because parsed reads source n as lines.get(n - 1), so "#1" refers
        // to the batch's first utterance.
        int n = 1;
        for (MindCompactionSource.Utterance line : batch.utterances()) {
            // LEGACY_PLAYER rows are labelled as the player too.
            boolean player = line.kind() == MindDialogueJournal.Kind.PLAYER
                    || line.kind() == MindDialogueJournal.Kind.LEGACY_PLAYER;
            // Collapsing whitespace keeps each utterance on one prompt line, so every line number
            // matches exactly one utterance.
            prompt.append('#').append(n++).append(player ? " Player: " : " Mind: ")
                    .append(line.text().replaceAll("\\s+", " ")).append('\n');
        }
        // This is the same shape that parsed reads: a "claims" array whose items hold "text" and
        // "sources".
        prompt.append("Return only JSON of the shape {\"claims\":[{\"text\":\"...\",\"sources\":[n,...]}]},")
                .append(" where sources are the numbers of the lines a claim rests on.");
        return new Request(prompt.toString(), options);
    }

    public static String dispatch(AIProvider provider, AIProviderTarget target, Request request) {
        // The options travel unchanged, so cap must already have been applied by the caller.
        return provider.ask(target.apiUrl(), target.apiKey(), target.model(), SYSTEM, request.prompt(),
                request.options());
    }

    private MindCompactionModelRules() {}
}
