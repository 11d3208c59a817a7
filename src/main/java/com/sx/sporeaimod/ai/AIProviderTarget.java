package com.sx.sporeaimod.ai;

/** Where a request goes; routes compare targets by value. */
public record AIProviderTarget(String providerPreset, String apiUrl, String apiKey, String model) {
}
