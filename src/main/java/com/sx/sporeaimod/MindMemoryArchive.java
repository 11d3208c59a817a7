package com.sx.sporeaimod;

import java.util.List;

/** A copy of one mind's conversation memory with a player. */
public record MindMemoryArchive(String sourceName, List<ConversationMemory.Turn> conversation) {}
