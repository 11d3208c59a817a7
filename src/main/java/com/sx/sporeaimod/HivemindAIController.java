package com.sx.sporeaimod;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Each mind's conversation memory per player (kept in memory while the game runs). */
public final class HivemindAIController {
    private static final Map<MindDialogueJournal.Key, ConversationMemory> MEMORIES = new ConcurrentHashMap<>();

    private HivemindAIController() {}

    private static ConversationMemory memory(ServerPlayer player, UUID mind) {
        return MEMORIES.computeIfAbsent(new MindDialogueJournal.Key(mind, player.m_20148_()),
                key -> new ConversationMemory());
    }

    public static MindMemoryArchive memorySnapshot(ServerPlayer player, UUID mind) {
        return new MindMemoryArchive(mind.toString(), memory(player, mind).turns());
    }

    /** Changes whenever the conversation or its memory epoch changes. */
    public static String compactionStamp(ServerPlayer player, UUID mind) {
        return memory(player, mind).stamp();
    }

    public static String compactionMemoryEpoch(ServerPlayer player, UUID mind) {
        return memory(player, mind).epoch();
    }

    /** Adds a turn to the mind's memory and records it in the dialogue archive. */
    public static void remember(ServerPlayer player, UUID mind, ConversationMemory.Turn turn) {
        List<ConversationMemory.Turn> retained = memory(player, mind).add(turn, HiveConfig.MEMORY_CONTEXT_LIMIT.get());
        MindDialogueServer.record(player, mind, retained, "PLAYER".equals(turn.speaker())
                ? MindDialogueJournal.Kind.PLAYER : MindDialogueJournal.Kind.HIVE, turn.message());
    }
}
