package com.sx.sporeaimod;

/** Prompts about one relation event carry a compact form of it under this header. */
public final class MindRelationEventPrompt {
    public static final String COMPACT_CURRENT_EVENT = "【当前关系事件】";

    public static boolean hasCompactCurrentEvent(String prompt) {
        return prompt != null && prompt.contains(COMPACT_CURRENT_EVENT);
    }

    private MindRelationEventPrompt() {}
}
