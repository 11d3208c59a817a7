package com.sx.sporeaimod.ai;

/** The route chosen for a prompt. */
public record PromptRouteDecision(AIRequestRoute route) {
}
