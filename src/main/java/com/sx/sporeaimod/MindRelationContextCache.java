package com.sx.sporeaimod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The latest relation facts of each mind, added to its model prompts; the mind's relation events fill it. */
public final class MindRelationContextCache {
    private static final Map<UUID, String> FACTS = new ConcurrentHashMap<>();

    /** The cached facts, or "" when there are none. */
    public static String get(UUID mind) {
        return mind == null ? "" : FACTS.getOrDefault(mind, "");
    }

    private MindRelationContextCache() {}
}
