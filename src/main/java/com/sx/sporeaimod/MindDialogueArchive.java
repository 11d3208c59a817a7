package com.sx.sporeaimod;

/** Names the archive's seed rows: retained turns stored when a key's journal is first written. */
public final class MindDialogueArchive {
    /** kind is PLAYER or HIVE; the repository stores it as LEGACY_PLAYER or LEGACY_HIVE. */
    public record Seed(MindDialogueJournal.Kind kind, String text) {}

    private MindDialogueArchive() {}
}
