package com.sx.sporeaimod.ai;

import java.util.UUID;

/** A mind's own provider target. */
@FunctionalInterface
public interface MindAIProviderPolicy {
    /** The mind's target, or null to use the global one. */
    AIProviderTarget target(UUID mind);
}
