package com.sx.sporeaimod.ai;

import java.util.UUID;

public final class MindAIRequestProfileResolver {
    private final MindAIRequestProfilePolicy policy;

    public MindAIRequestProfileResolver(MindAIRequestProfilePolicy policy) {
        this.policy = policy;
    }

    /** The policy's options for the mind; the given options for a null mind or when the policy has none. */
    public AIRequestOptions resolve(UUID mind, AIRequestOptions options) {
        AIRequestOptions own = mind == null || policy == null ? null : policy.profile(mind, options);
        return own == null ? options : own;
    }
}
