package com.sx.sporeaimod.ai;

import java.util.function.IntConsumer;

/** A chat-completions API. Both calls return "" when the request fails. */
public interface AIProvider {
    /** Returns the reply text. */
    String ask(String apiUrl, String apiKey, String model, String systemPrompt, String prompt,
               AIRequestOptions options);

    /**
     * Hands the prompt's token estimate to the observer before sending, and returns the provider's raw
     * chat-completion JSON body: AIUsageLogger.parseUsage reads its "usage", WishIntentGuard.sanitize its reply.
     */
    String askMeasured(String apiUrl, String apiKey, String model, String systemPrompt, String prompt,
                       AIRequestOptions options, IntConsumer estimateObserver);
}
