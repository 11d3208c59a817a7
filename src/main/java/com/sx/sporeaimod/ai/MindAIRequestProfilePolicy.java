package com.sx.sporeaimod.ai;

import java.util.UUID;

/** A mind's own request limits. */
@FunctionalInterface
public interface MindAIRequestProfilePolicy {
    /** The mind's options for a request with the given ones, or null to keep them. */
    AIRequestOptions profile(UUID mind, AIRequestOptions options);
}
