/*
 * Turns a chat-completion body into token counts: parsing goes through
 * OpenAICompatibleProvider.completion, and a null body, absent usage or malformed usage fields
 * give an unknown snapshot of zeros instead of an exception.
 */
package com.sx.sporeaimod.ai;

import com.google.gson.JsonObject;
import com.sx.sporeaimod.ai.providers.OpenAICompatibleProvider;

/** Reads the token usage a provider reported. */
public final class AIUsageLogger {
    public record UsageSnapshot(boolean known, int promptTokens, int completionTokens, int totalTokens) {
        public static UsageSnapshot unknown() {
            return new UsageSnapshot(false, 0, 0, 0);
        }
    }

    /** The "usage" of a chat-completion body (what askMeasured returns); unknown for anything else. */
    public static UsageSnapshot parseUsage(String response) {
        JsonObject body = OpenAICompatibleProvider.completion(response);
        if (body == null || !body.has("usage")) {
            return UsageSnapshot.unknown();
        }
        try {
            JsonObject usage = body.getAsJsonObject("usage");
            // Both counts are required; a missing field makes Gson's get return null, and the
            // resulting exception is caught below.
            int prompt = usage.get("prompt_tokens").getAsInt();
            int completion = usage.get("completion_tokens").getAsInt();
            // total_tokens is optional; without it, e.g. 120 prompt and 30 completion tokens give
            // a total of 150.
            return new UsageSnapshot(true, prompt, completion,
                    usage.has("total_tokens") ? usage.get("total_tokens").getAsInt() : prompt + completion);
        } catch (RuntimeException malformed) {
            return UsageSnapshot.unknown();
        }
    }

    private AIUsageLogger() {}
}
