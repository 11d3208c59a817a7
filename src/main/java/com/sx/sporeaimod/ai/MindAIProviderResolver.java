package com.sx.sporeaimod.ai;

import java.util.UUID;

public final class MindAIProviderResolver {
    private final MindAIProviderPolicy policy;

    public MindAIProviderResolver(MindAIProviderPolicy policy) {
        this.policy = policy;
    }

    /** The policy's target for the mind; the global target for a null mind or when the policy has none. */
    public AIProviderTarget resolve(UUID mind, AIProviderTarget global) {
        AIProviderTarget own = mind == null || policy == null ? null : policy.target(mind);
        return own == null ? global : own;
    }
}
