package com.sx.sporeaimod.ai.providers;

/** Its preset URL ends at the API root /api/v3, so the completions path is added there. */
public class VolcengineProvider extends OpenAICompatibleProvider {
    @Override
    protected String endpoint(String apiUrl) {
        String url = apiUrl.endsWith("/") ? apiUrl.substring(0, apiUrl.length() - 1) : apiUrl;
        return url.endsWith("/api/v3") ? url + "/chat/completions" : apiUrl;
    }
}
