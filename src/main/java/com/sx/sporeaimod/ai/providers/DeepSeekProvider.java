/*
 * Uses the inherited OpenAI-style request, parsing and endpoint unchanged.
 */
package com.sx.sporeaimod.ai.providers;

public class DeepSeekProvider extends OpenAICompatibleProvider {
}
