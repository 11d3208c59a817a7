package com.sx.sporeaimod.ai;

/** The personality context a speech rewrite keeps from the prompt that produced the speech. */
public final class MindSpeechRewriteContext {
    private static final int LIMIT = 1200;

    /** The head of the original prompt, where the mind and its personality are described. */
    public static String extract(String originalPrompt) {
        if (originalPrompt == null) {
            return "";
        }
        return originalPrompt.length() <= LIMIT ? originalPrompt : originalPrompt.substring(0, LIMIT);
    }

    private MindSpeechRewriteContext() {}
}
