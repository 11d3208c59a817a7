package com.sx.sporeaimod;

import java.util.ArrayDeque;
import java.util.List;

/** One mind's conversation with one player: the newest turns, its memory epoch and a change count. */
public final class ConversationMemory {
    /** speaker is "PLAYER" or "HIVE". */
    public record Turn(String speaker, String message) {}

    private final ArrayDeque<Turn> turns = new ArrayDeque<>();
    private final String epoch = MindCompactionBoundaryRules.INITIAL_EPOCH;
    private long changes;

    synchronized List<Turn> turns() {
        return List.copyOf(turns);
    }

    /** Adds the turn, keeps the newest limit turns and returns the turns held before it. */
    synchronized List<Turn> add(Turn turn, int limit) {
        List<Turn> before = List.copyOf(turns);
        turns.addLast(turn);
        while (turns.size() > limit) {
            turns.removeFirst();
        }
        changes++;
        return before;
    }

    String epoch() {
        return epoch;
    }

    synchronized String stamp() {
        return epoch + "#" + changes;
    }
}
