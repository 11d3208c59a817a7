/*
 * Logs a model reply at debug level with the prompt's length rather than its text; prompt must not
 * be null.
 */
package com.sx.sporeaimod;

import java.util.UUID;

/** Records what a mind's model decided. */
public final class ProtoProvocationSemanticBridge {
    public static void recordModelDecision(UUID mind, String prompt, String reply) {
        Sporeai.LOGGER.debug("Model decision of mind {} ({} prompt chars): {}", mind, prompt.length(), reply);
    }

    private ProtoProvocationSemanticBridge() {}
}
