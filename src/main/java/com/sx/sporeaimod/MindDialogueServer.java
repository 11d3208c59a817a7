/*
 * Records player and hive dialogue for a mind into an archive repository tied to the currently
 * running server. Forge lifecycle events reset the static state on start, close the repository and
 * log leftover counts on stop, and forget a player's warning time on logout. Each record call
 * checks the server identity and config flags, builds an event through
 * MindCompactionBoundaryRules, and offers it to the lazily created repository. Any rejection,
 * omission or failure sends the player a throttled yellow chat warning.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindDialogueServer {
    /**
     * Captured at start; every request compares the player's f_8924_ to it by reference, so
     * players of another server instance are refused.
     */
    private static MinecraftServer server;
    /**
     * Created on first use in storage rather than at start, so nothing is opened while persistence
     * stays off.
     */
    private static MindDialogueRepository repository;
    /**
     * Last warning time in milliseconds per UUID, read and written only by warn.
     */
    private static final Map<UUID, Long> WARNED = new HashMap<>();

    private MindDialogueServer() {
    }

    @SubscribeEvent
    public static void onStart(ServerStartedEvent event) {
        // A repository left from an earlier server run is closed before the state is reset.
        if (repository != null) {
            repository.close();
        }
        repository = null;
        server = event.getServer();
        WARNED.clear();
    }

    @SubscribeEvent
    public static void onStop(ServerStoppingEvent event) {
        // Stop events for a server other than the captured one leave the state untouched.
        if (event.getServer() != server) {
            return;
        }
        if (repository != null) {
            repository.close();
            // Status is read after close, so the logged counts are those left once close has
            // returned.
            MindDialogueWriteQueue.Status status = repository.status();
            if (status.pending() > 0 || status.omitted() > 0) {
                Sporeai.LOGGER.warn("Dialogue archive stopped with {} pending and {} omitted records",
                        status.pending(), status.omitted());
            }
        }
        repository = null;
        server = null;
        WARNED.clear();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry lets the next fault after relogging warn at once.
        WARNED.remove(event.getEntity().m_20148_());
    }

    public static boolean persistenceEnabled() {
        // A null config value is treated as disabled.
        return HiveConfig.ENABLE_MEMORY_PERSISTENCE != null && HiveConfig.ENABLE_MEMORY_PERSISTENCE.get();
    }

    public static boolean rawEnabled() {
        return HiveConfig.DIALOGUE_ARCHIVE_ENABLED != null && HiveConfig.DIALOGUE_ARCHIVE_ENABLED.get();
    }

    public static boolean enabled() {
        return persistenceEnabled() && rawEnabled();
    }

    /**
     * Callers here need both flags, while storage itself checks only persistence.
     */
    static MindDialogueRepository repository(ServerPlayer player) {
        if (player.f_8924_ != server || !enabled()) {
            throw new IllegalStateException("archive unavailable");
        }
        return storage(player);
    }

    private static MindDialogueRepository storage(ServerPlayer player) {
        if (player.f_8924_ != server || !persistenceEnabled()) {
            throw new IllegalStateException("memory persistence unavailable");
        }
        if (repository == null) {
            // The persistenceEnabled supplier is handed over so the repository can consult the
            // flag itself.
            repository = new MindDialogueRepository(
                    server.m_129843_(LevelResource.f_78182_).resolve("spore_ai-dialogue"),
                    MindDialogueServer::persistenceEnabled, 1024, 16 * 1024 * 1024L);
        }
        return repository;
    }

    /**
     * Blank messages and speakers other than PLAYER or HIVE are skipped; the size check runs after
     * each add, so 200 kept rows pass and a 201st throws.
     */
    static List<MindDialogueArchive.Seed> seed(Iterable<ConversationMemory.Turn> retained) {
        var rows = new ArrayList<MindDialogueArchive.Seed>();
        for (ConversationMemory.Turn turn : retained) {
            if (turn.message() == null || turn.message().isBlank()) {
                continue;
            }
            if ("PLAYER".equals(turn.speaker())) {
                rows.add(new MindDialogueArchive.Seed(MindDialogueJournal.Kind.PLAYER, turn.message()));
            } else if ("HIVE".equals(turn.speaker())) {
                rows.add(new MindDialogueArchive.Seed(MindDialogueJournal.Kind.HIVE, turn.message()));
            }
            if (rows.size() > 200) {
                throw new IllegalArgumentException("retained archive seed too large");
            }
        }
        return List.copyOf(rows);
    }

    public static void record(ServerPlayer player, UUID mindId, Iterable<ConversationMemory.Turn> retained,
            MindDialogueJournal.Kind kind, String text) {
        // Null arguments or a foreign server end the call silently, without a warning.
        if (player == null || mindId == null || player.f_8924_ != server) {
            return;
        }
        boolean persistent = persistenceEnabled();
        boolean raw = rawEnabled();
        if (!MindCompactionBoundaryRules.shouldRecord(kind, persistent, raw)) {
            return;
        }
        try {
            MindDialogueRepository store = storage(player);
            long revision = MindPersonalitySavedData.get(server.m_129783_()).revision(mindId);
            MindDialogueWriteQueue.Event event = MindCompactionBoundaryRules
                    .event(new MindDialogueJournal.Key(mindId, player.m_20148_()), raw ? seed(retained) : List.of(),
                            UUID.randomUUID(), kind, text, System.currentTimeMillis(), revision,
                            persistent, raw)
                    .orElseThrow();
            // An empty Optional from event makes orElseThrow throw, which the catch counts as an
            // omission.
            boolean accepted = store.offer(event);
            MindDialogueWriteQueue.Status status = store.status();
            // Only accepted PLAYER and HIVE entries count as activity for compaction.
            if (accepted && (kind == MindDialogueJournal.Kind.PLAYER || kind == MindDialogueJournal.Kind.HIVE)) {
                MindCompactionServer.noteActivity(player, mindId);
            }
            if (!accepted || status.omitted() > 0 || store.hasBlockedWrites()) {
                warn(player);
            }
        } catch (Exception ex) {
            // Null when storage threw before creating the repository, in which case no omission
            // can be counted.
            if (repository != null) {
                repository.noteOmission();
            }
            warn(player);
        }
    }

    // Notifies the player at most once per minute.
    private static void warn(ServerPlayer player) {
        // nanoTime is monotonic; dividing gives milliseconds, for example a warning at 10000
        // suppresses a call at 50000 but not one at 70000.
        long now = System.nanoTime() / 1_000_000L;
        Long last = WARNED.get(player.m_20148_());
        if (last != null && now - last < 60000) {
            return;
        }
        WARNED.put(player.m_20148_(), now);
        player.m_213846_(Component.m_237115_("spore_ai.dialogue.recording_fault")
                .m_130940_(ChatFormatting.YELLOW));
        Sporeai.LOGGER.warn("Dialogue archive recording needs attention; see archive status before exporting");
    }
}
