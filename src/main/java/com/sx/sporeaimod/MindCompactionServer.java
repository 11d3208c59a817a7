/*
 * Runs background compaction of each player's dialogue with each mind, using one worker thread
 * while keeping live game state on the server thread. A Session is created when the server starts.
 * It holds the worker, the summary stores under the world folder, and an access-ordered cache of
 * View records keyed by mind and player. Ticks, recall and client frames all lead into start(),
 * which captures inputs on the server thread, marks the session busy and hands a journal snapshot
 * to the worker. The worker resolves the boundary, may merge summary levels, compacts old dialogue
 * within a budget, and publishes into the View through onServerThread(). Only the completion
 * handler or a startup failure clears busy, so one run is in flight per session.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.sx.sporeaimod.ai.AIClient;
import com.sx.sporeaimod.ai.ReplyLanguagePolicy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindCompactionServer {
    /**
     * Read from the worker thread inside onServerThread() as well as from the server thread.
     */
    private static volatile Session current;

    /**
     * Cached status for one mind and player pair, written on the server thread and read by
     * recall() and receive(); state holds a lowercase outcome string that is sent to the client as
     * is.
     */
    private static final class View {
        /**
         * Stamp recorded by the last completed worker pass; recall() uses claims only while it
         * equals the current compaction stamp.
         */
        String stamp = "";
        String state = "waiting";
        long pending;
        long lastSuccess;
        /**
         * Epoch milliseconds before which ticks, recall and status frames do not start an
         * automatic run; set to now plus 60 seconds at start, then to the larger of 60 seconds and
         * the budget cooldown.
         */
        long nextCheck;
        boolean usageKnown;
        MindCompactionBudget.Usage usage = new MindCompactionBudget.Usage(0, 0, 0, 0);
        List<MindCompactionRecall.Candidate> claims = List.of();
        int merged;
        int mergedLocal;
        /**
         * Defaults to 1, the same value reported when no hierarchy could be read.
         */
        int mergeLevel = 1;
        boolean mergeFault;
    }

    /**
     * Per-server state; replaced wholesale on server start so a worker from an older server cannot
     * touch the new one's maps.
     */
    private static final class Session {
        final MinecraftServer server;
        final Path root;
        final MindCompactionSummaryStore summaries;
        final MindSummaryHierarchy hierarchy;
        /**
         * A single thread serializes all compaction work; as a daemon it does not keep the JVM
         * alive on shutdown.
         */
        final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "sporeai-compaction");
            thread.setDaemon(true);
            return thread;
        });
        /**
         * The third argument true makes iteration order least-recently-accessed first, which
         * view() relies on for eviction.
         */
        final Map<MindDialogueJournal.Key, View> views = new LinkedHashMap<>(16, 0.75f, true);
        /**
         * Time of the last accepted frame per player, used by receive() for a one-second rate
         * limit.
         */
        final Map<UUID, Long> requests = new HashMap<>();
        /**
         * active is volatile because the worker reads it; busy and ticks are touched only on the
         * server thread.
         */
        volatile boolean active = true;
        boolean busy;
        long ticks;

        Session(MinecraftServer server) {
            this.server = server;
            // Both stores share the spore_ai-summaries directory under this world path; budget
            // files go to a sibling directory.
            root = server.m_129843_(LevelResource.f_78182_);
            summaries = new MindCompactionSummaryStore(root.resolve("spore_ai-summaries"));
            hierarchy = new MindSummaryHierarchy(root.resolve("spore_ai-summaries"));
        }

        /**
         * Looks up or creates the view, which also marks it most recently used. When the map
         * exceeds 256 entries, the eldest is removed; for example, inserting a 257th key drops the
         * least recently touched one. The key just accessed sits last, so it is never the one
         * evicted.
         */
        View view(MindDialogueJournal.Key key) {
            View view = views.computeIfAbsent(key, ignored -> new View());
            while (views.size() > 256) {
                views.remove(views.keySet().iterator().next());
            }
            return view;
        }
    }

    /**
     * Immutable snapshot of the compaction config; record equality lets fresh() detect any change
     * made while a run was in progress.
     */
    private record Settings(boolean enabled, int threshold, int bytes, int retain,
                            int cooldown, int requests, int mindBudget, int serverBudget,
                            boolean mergeEnabled, int mergeGroup, int mergeMaxLevel) {
        /**
         * Cooldown is configured in seconds and converted here; for example, 30 becomes 30000 ms.
         */
        MindCompactionBudget.Limits limits() {
            return new MindCompactionBudget.Limits(cooldown * 1000L, requests, mindBudget, serverBudget);
        }
    }

    /**
     * Reads the live config values on every call, so two calls compare equal only if nothing was
     * changed in between.
     */
    private static Settings settings() {
        return new Settings(HiveConfig.MEMORY_COMPACTION_ENABLED.get(),
                HiveConfig.MEMORY_COMPACTION_THRESHOLD.get(), HiveConfig.MEMORY_COMPACTION_BYTES.get(),
                HiveConfig.MEMORY_CONTEXT_LIMIT.get(), HiveConfig.MEMORY_COMPACTION_COOLDOWN.get(),
                HiveConfig.MEMORY_COMPACTION_REQUESTS.get(), HiveConfig.MEMORY_COMPACTION_MIND_BUDGET.get(),
                HiveConfig.MEMORY_COMPACTION_SERVER_BUDGET.get(),
                HiveConfig.MEMORY_MERGE_ENABLED.get(), HiveConfig.MEMORY_MERGE_GROUP.get(),
                HiveConfig.MEMORY_MERGE_MAX_LEVEL.get());
    }

    @SubscribeEvent
    public static void onStart(ServerStartedEvent event) {
        // A leftover session from a previous start is closed before being replaced.
        if (current != null) {
            stop(current);
        }
        current = new Session(event.getServer());
    }

    @SubscribeEvent
    public static void onStop(ServerStoppingEvent event) {
        // Only the session belonging to the stopping server is closed, so an event for another
        // server instance leaves current untouched.
        if (current != null && current.server == event.getServer()) {
            stop(current);
            current = null;
        }
    }

    private static void stop(Session session) {
        // active is cleared first so pending onServerThread() callbacks and the completion handler
        // see the session as closed. shutdownNow interrupts the worker.
        session.active = false;
        session.worker.shutdownNow();
        session.views.clear();
        session.requests.clear();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Session session = current;
        if (session != null) {
            UUID id = event.getEntity().m_20148_();
            session.views.keySet().removeIf(key -> key.player().equals(id));
            session.requests.remove(id);
        }
    }

    /**
     * Gate shared by every entry point and every worker callback. The session must still be
     * current and active, and the player must belong to its server and be the very object the
     * player-list lookup returns for its id. Dialogue must be enabled, the player allowed to view
     * the mind, and the mind neither archived nor permanently dead.
     */
    private static boolean valid(Session session, ServerPlayer player, UUID mind) {
        return current == session && session.active && player.f_8924_ == session.server
                && session.server.m_6846_().m_11259_(player.m_20148_()) == player
                && MindDialogueServer.enabled()
                && MindAIProfilePermissionService.canView(player, mind)
                && !MultiMindWorldData.get(session.server.m_129783_()).isArchived(mind)
                && !HiveWorldData.get(session.server.m_129783_()).isPermanentlyDead(mind);
    }

    /**
     * Stricter check used before and during publishing. On top of valid(), the stamp must be
     * unchanged, the config record equal to current settings and enabled, and the route still
     * current. When provider is true, edit permission is also required. Callers pass the manual
     * flag here, so only manual runs need edit rights at publish time.
     */
    private static boolean fresh(Session session, ServerPlayer player, UUID mind, String stamp,
                                 Settings config, AIClient.CompactionRoute route, boolean provider) {
        return valid(session, player, mind) && stamp.equals(HivemindAIController.compactionStamp(player, mind))
                && config.equals(settings()) && config.enabled()
                && (!provider || MindAIProfilePermissionService.canEdit(player, mind))
                && AIClient.compactionRouteCurrent(route);
    }

    // Runs the work on the server thread and waits up to ten seconds for its result.
    private static <T> T onServerThread(Session session, Supplier<T> work) {
        // Fails fast so that a closed session does not queue more tasks on the server.
        if (!session.active) {
            throw new IllegalStateException("closed session");
        }
        CompletableFuture<T> done = new CompletableFuture<>();
        session.server.execute(() -> {
            try {
                // If the waiting worker already timed out and cancelled the future, the late task
                // skips the work.
                if (done.isDone()) {
                    return;
                }
                // Re-checked on the server thread because the session may be stopped or replaced
                // between queuing and running.
                if (current != session || !session.active) {
                    throw new IllegalStateException("closed session");
                }
                done.complete(work.get());
            } catch (Exception failure) {
                done.completeExceptionally(failure);
            }
        });
        try {
            // Any failure, whether timeout, interruption or the work's own exception, is rethrown
            // as the same IllegalStateException.
            return done.get(10, TimeUnit.SECONDS);
        } catch (Exception failure) {
            // Cancelling marks the future done, so a task that has not run yet returns early at
            // the isDone check.
            done.cancel(false);
            throw new IllegalStateException("server callback unavailable");
        }
    }

    /**
     * Registers a view for this pair so the tick scan can find it; a fresh view has nextCheck 0
     * and is eligible on the next scan.
     */
    public static void noteActivity(ServerPlayer player, UUID mind) {
        Session session = current;
        if (session != null && valid(session, player, mind)) {
            session.view(new MindDialogueJournal.Key(mind, player.m_20148_()));
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Session session = current;
        // The counter advances only for an active session and in the END phase, so a scan happens
        // on every 100th such tick, e.g. ticks 100, 200 and 300.
        if (session == null || !session.active || ++session.ticks % 100L != 0L
                || session.busy || !MindDialogueServer.enabled() || !HiveConfig.ENABLE_AI.get()
                || !settings().enabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Iterates a copy because start() calls view(), which reorders the access-ordered map and
        // may evict entries; walking the live map would throw ConcurrentModificationException.
        for (Map.Entry<MindDialogueJournal.Key, View> entry : List.copyOf(session.views.entrySet())) {
            if (entry.getValue().nextCheck > now) {
                continue;
            }
            // Views of offline players are skipped but kept, so they are scanned again once the
            // player returns.
            ServerPlayer player = session.server.m_6846_().m_11259_(entry.getKey().player());
            if (player != null && valid(session, player, entry.getKey().mind())) {
                // Automatic runs use the provider and are not manual; the break limits each scan
                // to one started run, taken in least-recently-used order.
                start(session, player, entry.getKey().mind(), false, true);
                break;
            }
        }
    }

    /**
     * Returns the ordinary memories unchanged unless cached claims match the current stamp. When
     * they match, it blends them in through MindCompactionRecall with 4 as the limit argument.
     */
    public static List<String> recall(ServerPlayer player, UUID mind, List<String> ordinary,
                                      String currentQuery) {
        Session session = current;
        if (session == null || !valid(session, player, mind)) {
            return ordinary;
        }
        View view = session.view(new MindDialogueJournal.Key(mind, player.m_20148_()));
        String stamp = HivemindAIController.compactionStamp(player, mind);
        if (!stamp.equals(view.stamp)) {
            // Stale claims are dropped at once so they are never blended in after the stamp
            // changes.
            view.claims = List.of();
            if (!session.busy && view.nextCheck <= System.currentTimeMillis()) {
                // A refresh with checkProvider false never calls the model; it only recomputes
                // pending counts and reloads stored summaries and hierarchy claims.
                start(session, player, mind, false, false);
            }
            return ordinary;
        }
        return MindCompactionRecall.selectCandidates(ordinary, view.claims, currentQuery, 4);
    }

    /**
     * The configured language wins; "auto" falls back to the player's client language, and if that
     * also normalizes to "auto", English is used.
     */
    private static String language(ServerPlayer player) {
        String configured = ReplyLanguagePolicy.normalize(HiveConfig.REPLY_LANGUAGE.get());
        if ("auto".equals(configured)) {
            configured = ReplyLanguagePolicy.normalize(player.getLanguage());
        }
        return "auto".equals(configured) ? "en" : configured;
    }

    /**
     * Any runtime failure while capturing inputs releases busy, which may already have been set
     * before repo.snapshot threw, and marks the view with an error state.
     */
    private static void start(Session session, ServerPlayer player, UUID mind, boolean manual, boolean checkProvider) {
        try {
            startChecked(session, player, mind, manual, checkProvider);
        } catch (RuntimeException failure) {
            session.busy = false;
            session.view(new MindDialogueJournal.Key(mind, player.m_20148_()))
                    .state = "storage_or_provider_error";
        }
    }

    private static void startChecked(Session session, ServerPlayer player, UUID mind, boolean manual, boolean checkProvider) {
        MindDialogueJournal.Key key = new MindDialogueJournal.Key(mind, player.m_20148_());
        View view = session.view(key);
        // Only one run per session; the caller's view records why nothing started.
        if (session.busy) {
            view.state = "busy";
            return;
        }
        if (!valid(session, player, mind)) {
            view.state = "denied";
            return;
        }
        Settings config = settings();
        // The route is captured only when the model may be called; refresh-only runs carry a null
        // route and never dereference it.
        AIClient.CompactionRoute route = checkProvider ? AIClient.captureCompactionRoute(mind) : null;
        // && binds tighter than ||, so the run is refused when compaction is off, no route is
        // available, or a manual run comes from a player who cannot edit the mind.
        if (checkProvider && (!config.enabled() || route == null
                || manual && !MindAIProfilePermissionService.canEdit(player, mind))) {
            view.state = "disabled";
            return;
        }
        // Stamp, epoch, language, revision and conversation are all read here on the server
        // thread, because the worker must not touch live game state.
        String stamp = HivemindAIController.compactionStamp(player, mind);
        String memoryEpoch = HivemindAIController.compactionMemoryEpoch(player, mind);
        String language = language(player);
        long revision = MindPersonalitySavedData.get(session.server.m_129783_()).revision(mind);
        MindMemoryArchive memory = HivemindAIController.memorySnapshot(player, mind);
        // Turns the memory conversation into seeds; a speaker equal to "PLAYER" maps to PLAYER,
        // and every other speaker maps to HIVE.
        List<MindDialogueArchive.Seed> seeds = memory.conversation().stream()
                .map(turn -> new MindDialogueArchive.Seed("PLAYER".equals(turn.speaker())
                        ? MindDialogueJournal.Kind.PLAYER : MindDialogueJournal.Kind.HIVE, turn.message()))
                .toList();
        MindDialogueRepository repo = MindDialogueServer.repository(player);
        // busy and the 60-second nextCheck are set only after everything is captured on this
        // thread, so ticks and recall do not start a second run meanwhile. The worker uses only
        // these captured values and reaches live state through onServerThread().
        session.busy = true;
        view.state = "working";
        view.nextCheck = System.currentTimeMillis() + 60_000L;
        // The snapshot future continues on the worker thread; everything inside the lambda runs
        // off the server thread.
        repo.snapshot(key, seeds, System.currentTimeMillis()).thenApplyAsync(snapshot -> {
            try {
            MindCompactionBoundaryRules.Tracker boundaries = new MindCompactionBoundaryRules.Tracker();
            repo.visit(snapshot, boundaries::accept);
            MindCompactionBoundaryRules.Boundary boundary = boundaries.resolve(memoryEpoch);
            // When recovery is needed, a boundary marker is written to the journal on the server
            // thread, and this pass ends with "boundary" without compacting.
            if (boundary.status() == MindCompactionBoundaryRules.Status.NEEDS_RECOVERY) {
                onServerThread(session, () -> {
                    if (valid(session, player, mind)
                            && stamp.equals(HivemindAIController.compactionStamp(player, mind))) {
                        MindDialogueServer.record(player, mind, List.of(),
                                MindDialogueJournal.Kind.COMPACTION_BOUNDARY,
                                MindCompactionBoundaryRules.recoveryMarker(boundary.epoch()));
                    }
                    return true;
                });
                return "boundary";
            }
            // Any other non-READY status also ends the pass before summaries are read.
            if (boundary.status() != MindCompactionBoundaryRules.Status.READY) {
                return "invalid_epoch";
            }
            MindCompactionSummaryStore.State state = session.summaries.state(key, boundary);
            // Chooses the next batch of old utterances after both the boundary and the stored
            // cursor, keeping config.retain() recent utterances out and applying the threshold and
            // byte limits.
            MindCompactionSource.Selection selection = MindCompactionSource.select(snapshot.journal(),
                    range -> repo.visit(snapshot, range), memoryEpoch,
                    new MindCompactionSource.Progress(boundary.epoch(), boundary.afterSequence(), state.cursor()),
                    config.retain(), config.threshold(), config.bytes());
            // pending is published through onServerThread() because the view is read on the server
            // thread.
            onServerThread(session, () -> {
                if (valid(session, player, mind) && stamp.equals(HivemindAIController.compactionStamp(player, mind))) {
                    view.pending = selection.oldUtterances();
                }
                return true;
            });
            MindSummaryHierarchy.Index hierarchySnapshot = null;
            boolean requestedMergeFault = false;
            Optional<MindSummaryMergeRules.Plan> plan = Optional.empty();
            // Hierarchy problems never abort the pass: a load error, a planning error or an
            // out-of-range plan turns merging off for this run and is reported through mergeFault.
            try {
                hierarchySnapshot = session.hierarchy.load(key, boundary);
                if (config.mergeEnabled()) {
                    plan = hierarchySnapshot.next(config.mergeGroup(), config.mergeMaxLevel(),
                            config.bytes(), System.currentTimeMillis());
                }
                // The cursor at sequence throughSequence + 1, offset 0, is the first position past
                // the snapshot; for throughSequence 40 that is (41, 0), and a plan ending after it
                // is rejected.
                if (plan.isPresent() && MindSummaryMergeRules.compare(plan.get().batch().to(),
                        new MindCompactionSource.Cursor(snapshot.journal().throughSequence() + 1L, 0)) > 0) {
                    throw new IOException("merge source beyond snapshot");
                }
            } catch (IOException | RuntimeException failure) {
                requestedMergeFault = true;
                hierarchySnapshot = null;
                plan = Optional.empty();
            }
            String outcome = "waiting";
            boolean anySuccess = false;
            boolean merged = false;
            boolean usedMergeQuota = false;
            // The budget is closed when this block ends, after its usage has been read.
            try (MindCompactionBudget budget = new MindCompactionBudget(session.root.resolve("spore_ai-compaction"),
                    config.limits())) {
                // Merges are attempted only when the provider may be called.
                if (checkProvider && plan.isPresent()) {
                    MindSummaryMergeRules.Plan mergePlan = plan.get();
                    boolean local = MindSummaryMergeRules.local(mergePlan).isPresent();
                    // A merge that MindSummaryMergeRules.local accepts is always tried; otherwise
                    // preferMerge weighs whether a raw batch is waiting against the raw counts
                    // since the last merge.
                    if (local || MindSummaryMergeRules.preferMerge(selection.batch() != null,
                            hierarchySnapshot.rawCount(), hierarchySnapshot.lastMergeRawCount())) {
                        try {
                            // The arguments passed are: a freshness check run on the server
                            // thread, a request builder, the model call, and a publish step. The
                            // publish step runs on the server thread and re-checks freshness
                            // immediately before writing. Checked IOExceptions are wrapped because
                            // Supplier cannot throw them.
                            MindCompactionExecution.Result merge = MindSummaryMergeExecution.execute(mergePlan,
                                    new MindCompactionSummaryStore.Metadata(System.currentTimeMillis(), language,
                                            route.publicModel(), revision),
                                    budget, session.hierarchy, System::currentTimeMillis,
                                    () -> onServerThread(session, () -> fresh(session, player, mind, stamp, config, route, manual)),
                                    () -> MindSummaryMergeRules.request(mergePlan, language, route.options(), config.bytes()),
                                    request -> AIClient.askCompaction(route, request),
                                    prepared -> onServerThread(session, () -> {
                                        try {
                                            return prepared.publish(() -> fresh(session, player, mind, stamp,
                                                    config, route, manual));
                                        } catch (IOException failure) {
                                            throw new UncheckedIOException(failure);
                                        }
                                    }));
                            // A QUOTA status reports its reason in lowercase; otherwise a
                            // merge_backoff reason is reported as is, and any other result uses
                            // the status name, for example SUCCESS becomes "success".
                            outcome = merge.status() == MindCompactionExecution.Status.QUOTA
                                    ? merge.reason().toLowerCase(Locale.ROOT)
                                    : merge.reason().equals("merge_backoff")
                                    ? "merge_backoff"
                                    : merge.status().name().toLowerCase(Locale.ROOT);
                            merged = merge.status() == MindCompactionExecution.Status.SUCCESS;
                            anySuccess = merged;
                            // A non-local merge attempt uses this run's model turn even when it
                            // fails, which skips raw compaction below; local merges leave raw
                            // compaction allowed.
                            usedMergeQuota = !local;
                        } catch (Exception failure) {
                            requestedMergeFault = true;
                            usedMergeQuota = !local;
                        }
                    }
                }
                if (checkProvider && !usedMergeQuota && selection.batch() != null) {
                    MindCompactionSource.Batch batch = selection.batch();
                    MindCompactionModelRules.Request request = MindCompactionModelRules.build(
                            batch, language, route.options());
                    // Same freshness and publish pattern as the merge, but results are written to
                    // the summary store.
                    MindCompactionExecution.Result result = MindCompactionExecution.execute(batch, request,
                            new MindCompactionSummaryStore.Metadata(System.currentTimeMillis(), language,
                                    route.publicModel(), revision),
                            budget, session.summaries, System::currentTimeMillis,
                            () -> onServerThread(session, () -> fresh(session, player, mind, stamp, config, route, manual)),
                            () -> AIClient.askCompaction(route, request),
                            prepared -> onServerThread(session, () -> {
                                try {
                                    return prepared.publish(() -> fresh(session, player, mind, stamp, config, route, manual));
                                } catch (IOException failure) {
                                    throw new UncheckedIOException(failure);
                                }
                            }));
                    if (result.status() == MindCompactionExecution.Status.SUCCESS) {
                        anySuccess = true;
                    }
                    // The raw result sets the outcome unless a merge already succeeded and the raw
                    // step did not; for example, merge SUCCESS followed by raw QUOTA still reports
                    // "success".
                    if (!merged || result.status() == MindCompactionExecution.Status.SUCCESS) {
                        outcome = result.status() == MindCompactionExecution.Status.QUOTA
                                ? result.reason().toLowerCase(Locale.ROOT) : result.status().name().toLowerCase(Locale.ROOT);
                    }
                } else if (outcome.equals("waiting") && selection.status() != MindCompactionSource.Status.WAITING
                        && selection.batch() == null) {
                    outcome = selection.status().name().toLowerCase(Locale.ROOT);
                }
                if (outcome.equals("waiting") && hierarchySnapshot != null && hierarchySnapshot.backoff()) {
                    outcome = "merge_backoff";
                }
                // Usage is read while the budget is still open and is then published for the
                // status reply.
                MindCompactionBudget.Usage used = budget.usage(key, System.currentTimeMillis());
                final boolean successful = anySuccess;
                onServerThread(session, () -> {
                    if (valid(session, player, mind) && stamp.equals(HivemindAIController.compactionStamp(player, mind))) {
                        view.usage = used;
                        view.usageKnown = true;
                        // The next automatic check waits at least 60 seconds, or longer if the
                        // budget cooldown is longer; for example, 90000 ms remaining yields 90
                        // seconds.
                        view.nextCheck = System.currentTimeMillis()
                                + Math.max(60_000L, used.cooldownRemaining());
                        if (successful) {
                            view.lastSuccess = System.currentTimeMillis();
                        }
                    }
                    return true;
                });
            }
            // Recall candidates are rebuilt from up to 16 recent stored summaries; each claim
            // becomes a candidate with the value 1 and a label listing its sources.
            List<MindCompactionSummaryStore.Stored> stored = session.summaries.recent(key, boundary, 16);
            ArrayList<MindCompactionRecall.Candidate> scored = new ArrayList<>();
            stored.forEach(saved -> saved.summary().claims().forEach(claim -> scored.add(
                    new MindCompactionRecall.Candidate(claim, 1, "sources " + claim.sources()))));
            // After a successful merge, the earlier snapshot is out of date, so the hierarchy is
            // reloaded; if the reload fails, the counts fall back to defaults and a fault is
            // flagged.
            MindSummaryHierarchy.Index readHierarchy = merged ? null : hierarchySnapshot;
            if (merged) {
                try {
                    readHierarchy = session.hierarchy.load(key, boundary);
                } catch (IOException | RuntimeException failure) {
                    requestedMergeFault = true;
                }
            }
            final int mergedCount = readHierarchy == null ? 0 : readHierarchy.mergedCount();
            final int localCount = readHierarchy == null ? 0 : readHierarchy.localCount();
            final int mergeLevel = readHierarchy == null ? 1 : readHierarchy.highestLevel();
            // The time is taken from the first entry recent() returns; with no summaries it is 0.
            final long storedAt = stored.isEmpty() ? 0L : stored.get(0).metadata().generatedAt();
            final long loadedAt = readHierarchy == null ? storedAt : Math.max(storedAt, readHierarchy.lastAt());
            if (readHierarchy != null) {
                scored.addAll(readHierarchy.candidates());
            }
            final boolean hierarchyFault = requestedMergeFault;
            // Immutable copy handed to the server thread, so the worker's list is never shared.
            final List<MindCompactionRecall.Candidate> displayed = List.copyOf(scored);
            onServerThread(session, () -> {
                if (valid(session, player, mind) && stamp.equals(HivemindAIController.compactionStamp(player, mind))) {
                    // Writing the stamp here is what lets recall() start using these claims.
                    view.stamp = stamp;
                    view.claims = displayed;
                    view.merged = mergedCount;
                    view.mergedLocal = localCount;
                    view.mergeLevel = mergeLevel;
                    view.mergeFault = hierarchyFault;
                    // lastSuccess only moves forward, even when stored summaries are older than an
                    // earlier success.
                    view.lastSuccess = Math.max(view.lastSuccess, loadedAt);
                }
                return true;
            });
            return outcome;
            } catch (Exception failure) {
                return "storage_or_provider_error";
            }
        }, session.worker).whenComplete((result, failure) -> session.server.execute(() -> {
            if (current != session || !session.active) {
                return;
            }
            session.busy = false;
            if (valid(session, player, mind) && stamp.equals(HivemindAIController.compactionStamp(player, mind))) {
                view.state = failure == null ? result : "storage_or_provider_error";
            }
        }));
    }

    /**
     * Operation 0 asks for status, 1 starts a manual run and 2 toggles compaction. Frames with an
     * operation above 2 or a non-empty json body are ignored, and any operation other than 1 or 2
     * is handled as a status request.
     */
    public static void receive(ServerPlayer player, MindCompactionPayloads.Frame frame) {
        Session session = current;
        if (session == null || frame.operation() > 2 || !frame.json().isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        Long previous = session.requests.get(player.m_20148_());
        // One accepted frame per player per second; for example, frames at 1000 and 1500 ms leave
        // the second dropped. Only accepted frames move the timestamp.
        if (previous != null && now - previous < 1000) {
            return;
        }
        session.requests.put(player.m_20148_(), now);
        // A denied reply uses operation 3 with every flag false; the state reads "disabled"
        // instead of "denied" when dialogue is turned off.
        if (!valid(session, player, frame.mind())) {
            JsonObject denied = new JsonObject();
            denied.addProperty("state", MindDialogueServer.enabled() ? "denied" : "disabled");
            denied.addProperty("enabled", false);
            denied.addProperty("admin", false);
            denied.addProperty("editable", false);
            denied.addProperty("usageKnown", false);
            MindCompactionPayloads.reply(player, new MindCompactionPayloads.Frame(frame.request(),
                    frame.mind(), 3, false, denied.toString()));
            return;
        }
        MindDialogueJournal.Key key = new MindDialogueJournal.Key(frame.mind(), player.m_20148_());
        View view = session.view(key);
        if (frame.operation() == 2) {
            if (!MindAIProfilePermissionService.canManagePermissions(player)) {
                view.state = "denied";
            } else {
                // Changes the global enabled flag and saves the config; runs already in flight
                // then fail fresh(), because their Settings record no longer equals settings().
                HiveConfig.MEMORY_COMPACTION_ENABLED.set(frame.enabled());
                HiveConfig.SPEC.save();
                view.state = frame.enabled() ? "waiting" : "disabled";
            }
        } else if (frame.operation() == 1) {
            start(session, player, frame.mind(), true, true);
        } else if (!session.busy && view.nextCheck <= now) {
            start(session, player, frame.mind(), false, false);
        }
        // The reply reflects the view right after any synchronous start, so a started run usually
        // shows as "working" until a later status frame.
        JsonObject json = new JsonObject();
        Settings config = settings();
        json.addProperty("enabled", config.enabled());
        json.addProperty("editable", MindAIProfilePermissionService.canEdit(player, frame.mind()));
        json.addProperty("admin", MindAIProfilePermissionService.canManagePermissions(player));
        json.addProperty("state", view.state);
        json.addProperty("pending", view.pending);
        json.addProperty("lastSuccess", view.lastSuccess);
        // Remaining wait in whole seconds, never negative; 45500 ms left reports 45.
        json.addProperty("cooldown", Math.max(0L, (view.nextCheck - now) / 1000));
        json.addProperty("usageKnown", view.usageKnown);
        json.addProperty("mindTokens", view.usage.mindTokens());
        json.addProperty("serverTokens", view.usage.serverTokens());
        json.addProperty("mindBudget", config.mindBudget());
        json.addProperty("serverBudget", config.serverBudget());
        json.addProperty("threshold", config.threshold());
        json.addProperty("retained", config.retain());
        json.addProperty("claims", view.claims.size());
        json.addProperty("merged", view.merged);
        json.addProperty("mergedLocal", view.mergedLocal);
        json.addProperty("mergeLevel", view.mergeLevel);
        json.addProperty("mergeFault", view.mergeFault);
        MindCompactionPayloads.reply(player, new MindCompactionPayloads.Frame(frame.request(),
                frame.mind(), 3, config.enabled(), json.toString()));
    }

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private MindCompactionServer() {
    }
}
