/*
 * Sends one system and one user message as an OpenAI-style chat-completions POST and turns the
 * answer into reply text. askMeasured reports a token estimate, sends the request and returns the
 * raw body of a 2xx answer, or an empty string on any failure. ask runs askMeasured and reduces
 * the body with replyText. Subclasses change only the URL, through endpoint, which receives the
 * trimmed configured URL.
 */
package com.sx.sporeaimod.ai.providers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sx.sporeaimod.Sporeai;
import com.sx.sporeaimod.ai.AIProvider;
import com.sx.sporeaimod.ai.AIRequestOptions;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.function.IntConsumer;

/** An OpenAI-style chat-completions API; the other providers differ from it at most in the endpoint. */
public class OpenAICompatibleProvider implements AIProvider {
    /**
     * Shared by every provider instance and call; connecting may take 15 seconds, and each request
     * adds its own 60-second limit.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();

    @Override
    public String ask(String apiUrl, String apiKey, String model, String systemPrompt, String prompt,
                      AIRequestOptions options) {
        return replyText(askMeasured(apiUrl, apiKey, model, systemPrompt, prompt, options, ignored -> {}));
    }

    /**
     * The estimate is reported before the request goes out, so the observer hears it even when the
     * call then fails; for example 10 ASCII characters give 10/4+1 = 3, and 2 other characters
     * give 8/4+1 = 3.
     */
    @Override
    public String askMeasured(String apiUrl, String apiKey, String model, String systemPrompt, String prompt,
                              AIRequestOptions options, IntConsumer estimateObserver) {
        JsonArray messages = new JsonArray();
        messages.add(message("system", systemPrompt));
        messages.add(message("user", prompt));
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.addProperty("max_tokens", options.maxOutputTokens());
        body.add("messages", messages);
        // About four ASCII characters per token, and one token per other character.
        estimateObserver.accept((systemPrompt + prompt).chars().map(c -> c < 128 ? 1 : 4).sum() / 4 + 1);
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint(apiUrl.trim())))
                    .timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + apiKey)
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            // Any 2xx status counts as success; other statuses are logged and fall through to the
            // empty result.
            if (response.statusCode() / 100 == 2) {
                return response.body();
            }
            Sporeai.LOGGER.warn("AI request to {} failed with HTTP {}", apiUrl, response.statusCode());
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the caller can still see it; the method then returns
            // an empty string like the other failures.
            Thread.currentThread().interrupt();
        } catch (Exception failure) {
            Sporeai.LOGGER.warn("AI request to {} failed: {}", apiUrl, failure.toString());
        }
        return "";
    }

    protected String endpoint(String apiUrl) {
        return apiUrl;
    }

    /** The body when the response is a chat-completion JSON body, else null. */
    public static JsonObject completion(String response) {
        try {
            JsonElement parsed = JsonParser.parseString(response);
            // A JSON object without a choices key, such as a {"claims": [...]} reply, is not a
            // completion and stays reply text; text that fails to parse is also treated as reply
            // text.
            return parsed.isJsonObject() && parsed.getAsJsonObject().has("choices") ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException notJson) {
            return null;
        }
    }

    /** The reply of a chat-completion body; any other response is already reply text. */
    public static String replyText(String response) {
        JsonObject body = completion(response);
        if (body == null) {
            return response;
        }
        // Takes choices[0].message.content; a missing piece or non-string content throws, and the
        // result is an empty reply rather than the raw JSON.
        try {
            return body.getAsJsonArray("choices").get(0).getAsJsonObject()
                    .getAsJsonObject("message").get("content").getAsString();
        } catch (RuntimeException noText) {
            return "";
        }
    }

    private static JsonObject message(String role, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", role);
        message.addProperty("content", content);
        return message;
    }
}
