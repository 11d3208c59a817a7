/*
 * Sends through the inherited OpenAI-style request with the URL unchanged.
 */
package com.sx.sporeaimod.ai.providers;

public class ZhipuProvider extends OpenAICompatibleProvider {
}
