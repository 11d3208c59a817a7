/*
 * Serves per-player exports of a mind's dialogue archive over request/reply frames, for as long as
 * one server run lasts. Forge events create and tear down a Session holding a small I/O pool,
 * semaphores capping concurrent exports and status queries, and per-player maps of jobs and
 * rate-limit timestamps. receive checks each client frame and then answers a status query, starts
 * an export, cancels, or feeds acknowledgements into the job's transfer flow. onTick then advances
 * each job's flow one stage per tick, sending headers, data chunks read off the server thread,
 * file ends and completion. cancel and dispose ensure each job's files are deleted and its export
 * permit returned once.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;

import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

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
public final class MindDialogueTransferServer {
    /**
     * Shared zero-length payload for END_FILE and COMPLETE frames, which carry no data.
     */
    private static final byte[] EMPTY = new byte[0];
    /**
     * Export permits per session: receive takes one before creating a job, and only dispose's
     * cleanup gives it back, so at most two jobs across all players hold generated files at a
     * time.
     */
    private static final int MAX_EXPORTS = 2;
    /**
     * Caps concurrent status snapshot computations; the permit is returned in status's completion
     * handler or its catch block.
     */
    private static final int MAX_STATUS = 4;
    /**
     * Volatile because completion handlers on pool threads compare against it to notice that their
     * session was replaced or stopped.
     */
    private static volatile Session current;

    /**
     * All state for one server run; a new Session replaces the old one on start, so stale async
     * callbacks recognise themselves by current != session, and id is passed into every ticket and
     * its authorization.
     */
    private static final class Session {
        final MinecraftServer server;
        final UUID id = UUID.randomUUID();
        /**
         * Two daemon threads run snapshot processing, export writing and chunk reads, so none of
         * that blocks the server thread; daemon threads do not keep the JVM alive, and stop
         * interrupts them with shutdownNow.
         */
        final ExecutorService io = Executors.newFixedThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "sporeai-dialogue-export");
            thread.setDaemon(true); return thread;
        });
        final Semaphore exports = new Semaphore(MAX_EXPORTS);
        final Semaphore statuses = new Semaphore(MAX_STATUS);
        /**
         * Keyed by player UUID; receive refuses a new export while a player has an entry, so each
         * player has at most one job.
         */
        final Map<UUID, Job> jobs = new HashMap<>();
        /**
         * Millisecond times from now() of the last accepted status request per player; lastExport
         * does the same for export requests.
         */
        final Map<UUID, Long> lastRequest = new HashMap<>();
        final Map<UUID, Long> lastExport = new HashMap<>();
        /**
         * Player UUID to the request id of that player's outstanding status query, allowing one at
         * a time per player.
         */
        final Map<UUID, UUID> statusPending = new HashMap<>();
        volatile boolean active = true;
        /**
         * Counts END-phase server ticks; passed to flow.dataSent with each chunk.
         */
        long tick;
        Session(MinecraftServer server) { this.server = server; }
    }

    /**
     * One export transfer: generating yields bundle, from which flow is built; reading and range
     * describe the chunk in flight, cancelled is polled by background work, and released guards
     * dispose.
     */
    private static final class Job {
        MindDialogueTransferRules.Ticket ticket;
        final AtomicBoolean cancelled = new AtomicBoolean();
        final AtomicBoolean released = new AtomicBoolean();
        CompletableFuture<MindDialogueExport.Bundle> generating;
        MindDialogueExport.Bundle bundle;
        MindDialogueTransferRules.Flow flow;
        CompletableFuture<byte[]> reading;
        MindDialogueTransferRules.Range range;
        Job(MindDialogueTransferRules.Ticket ticket) { this.ticket = ticket; }
    }

    @SubscribeEvent
    public static void onStart(ServerStartedEvent event) {
        // A leftover session is stopped first so its jobs are cancelled and its pool shut down
        // before it is replaced.
        if (current != null) stop(current);
        current = new Session(event.getServer());
    }

    @SubscribeEvent
    public static void onStop(ServerStoppingEvent event) {
        // Only the session belonging to the stopping server is torn down.
        if (current != null && current.server == event.getServer()) { stop(current); current = null; }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Session session = current;
        if (session == null) return;
        UUID actor = event.getEntity().m_20148_();
        // Cancelling disposes the player's job, and removing the timestamps and pending status
        // means a re-login starts with no rate limit carried over.
        cancel(session, actor);
        session.lastRequest.remove(actor);
        session.lastExport.remove(actor);
        session.statusPending.remove(actor);
    }

    private static void stop(Session session) {
        // Cleared first so completion handlers that check active stop before touching players; the
        // key set is copied because cancel removes from jobs while it is iterated.
        session.active = false;
        for (UUID actor : List.copyOf(session.jobs.keySet())) cancel(session, actor);
        session.io.shutdownNow();
        session.lastRequest.clear(); session.lastExport.clear(); session.statusPending.clear();
    }

    /**
     * Monotonic milliseconds from nanoTime, unaffected by wall-clock changes; only used for
     * intervals and deadlines, never as a date.
     */
    private static long now() { return System.nanoTime() / 1_000_000L; }

    private static long maximumBytes() {
        // The long factors keep the product from overflowing int; for example, 64 MiB gives
        // 67,108,864 bytes.
        return HiveConfig.DIALOGUE_EXPORT_MAX_MIB.get() * 1024L * 1024L;
    }

    /**
     * A request is honoured only if this session is still current and active, the player belongs
     * to this server, the player list still maps the player's UUID to this same object (a stale
     * player after relogging fails), and the player may view the mind.
     */
    private static boolean valid(Session session, ServerPlayer player, UUID mind) {
        return current == session && session.active && player.f_8924_ == session.server
                && session.server.m_6846_().m_11259_(player.m_20148_()) == player
                && MindAIProfilePermissionService.canView(player, mind);
    }

    /**
     * A speaker of exactly "PLAYER" becomes a PLAYER seed; any other speaker, including null,
     * becomes HIVE.
     */
    private static List<MindDialogueArchive.Seed> seeds(MindMemoryArchive memory) {
        return memory.conversation().stream().map(value -> new MindDialogueArchive.Seed(
                "PLAYER".equals(value.speaker()) ? MindDialogueJournal.Kind.PLAYER : MindDialogueJournal.Kind.HIVE,
                value.message())).toList();
    }

    /**
     * Client requests go through here: unchecked senders get "denied" with no state touched;
     * CANCEL, STATUS and EXPORT are handled directly, while acknowledgements must match the active
     * job's ticket. Any exception cancels the player's job and replies with reason's mapping.
     */
    public static void receive(ServerPlayer player, MindDialoguePayloads.Frame frame) {
        Session session = current;
        if (session == null || !valid(session, player, frame.mind())) {
            error(player, frame, "denied"); return;
        }
        try {
            // Client frames carry no payload; non-empty data throws into the catch, which cancels
            // any job and replies "invalid_transfer".
            if (frame.data().length != 0) throw new IllegalArgumentException("request data");
            UUID actor = player.m_20148_();
            Job active = session.jobs.get(actor);
            if (frame.operation() == MindDialoguePayloads.CANCEL) {
                // A cancel for a different request or mind is ignored silently, with no reply.
                if (active != null && active.ticket.request().equals(frame.request())
                        && active.ticket.mind().equals(frame.mind())) cancel(session, actor);
                return;
            }
            if (frame.operation() == MindDialoguePayloads.STATUS || frame.operation() == MindDialoguePayloads.EXPORT) {
                // Status and export requests are rate limited separately per player
                var limits = frame.operation() == MindDialoguePayloads.STATUS ? session.lastRequest : session.lastExport;
                // For example, a status request accepted at 10,000 ms and another at 10,600 ms
                // gives 600 < 1,000, so the second gets "busy"; the stored time is updated only on
                // acceptance, so rejected requests do not push the window forward.
                Long last = limits.get(actor);
                long time = now();
                long interval = frame.operation() == MindDialoguePayloads.STATUS ? 1_000L : 250L;
                if (last != null && time - last < interval) { error(player, frame, "busy"); return; }
                limits.put(actor, time);
                if (frame.operation() == MindDialoguePayloads.STATUS) { status(session, player, frame); return; }
                if (!MindDialogueServer.enabled()) { error(player, frame, "disabled"); return; }
                // The permit is taken before the job exists and from then on belongs to the job,
                // returning only through dispose.
                if (active != null || !session.exports.tryAcquire()) {
                    error(player, frame, "busy"); return;
                }
                // The first ticket allows 300,000 ms (five minutes) for generation and the first
                // acknowledgement before onTick cancels with "timeout".
                active = new Job(new MindDialogueTransferRules.Ticket(actor, frame.mind(), frame.request(),
                        session.id, time + 300_000L));
                session.jobs.put(actor, active); startExport(session, player, frame, active); return;
            }
            if (active == null || !MindDialogueTransferRules.authorized(active.ticket, actor,
                    frame.mind(), frame.request(), session.id, true, now())) {
                error(player, frame, "invalid_transfer"); return;
            }
            // While the export is still generating, flow is null and any acknowledgement cancels
            // the job through the catch.
            if (active.flow == null) throw new IllegalArgumentException("transfer not ready");
            if (frame.operation() == MindDialoguePayloads.ACK_HEADER)
                active.flow.ackHeader(frame.file(), frame.offset());
            else if (frame.operation() == MindDialoguePayloads.ACK_DATA)
                active.flow.ackData(frame.file(), frame.offset());
            else if (frame.operation() == MindDialoguePayloads.ACK_FILE)
                active.flow.ackFile(frame.file(), frame.offset());
            else throw new IllegalArgumentException("unexpected request");
            // Each accepted acknowledgement renews the ticket with a 60,000 ms deadline, so the
            // client must keep acknowledging within a minute.
            active.ticket = new MindDialogueTransferRules.Ticket(actor, frame.mind(), frame.request(), session.id, now() + 60_000L);
        } catch (Exception ex) { cancel(session, player.m_20148_()); error(player, frame, reason(ex)); }
    }

    /**
     * Replies with an INFO JSON; when exports are disabled it holds only enabled and maxMiB, and
     * no repository work or permit is involved.
     */
    private static void status(Session session, ServerPlayer player, MindDialoguePayloads.Frame frame) {
        JsonObject payload = new JsonObject();
        payload.addProperty("enabled", MindDialogueServer.enabled());
        payload.addProperty("maxMiB", HiveConfig.DIALOGUE_EXPORT_MAX_MIB.get());
        if (!MindDialogueServer.enabled()) {
            reply(player, frame, MindDialoguePayloads.INFO, 0, 0, payload.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        // At most one outstanding query per player and four per session; either limit gives
        // "busy".
        if (session.statusPending.containsKey(player.m_20148_()) || !session.statuses.tryAcquire()) {
            error(player, frame, "busy"); return;
        }
        session.statusPending.put(player.m_20148_(), frame.request());
        try {
            MindDialogueRepository repository = MindDialogueServer.repository(player);
            MindMemoryArchive memory = HivemindAIController.memorySnapshot(player, frame.mind());
            repository.snapshot(new MindDialogueJournal.Key(frame.mind(), player.m_20148_()),
                    seeds(memory), System.currentTimeMillis()).thenApplyAsync(snap -> {
                // utterances, legacy utterances, archive start time
                long[] values = {0, 0, -1};
                // Legacy rows count both as utterances and as legacy. For example, rows PLAYER,
                // LEGACY_HIVE and ARCHIVE_START give utterances 2, legacy 1 and started set to
                // that row's time; started stays -1 with no ARCHIVE_START row, and the last one
                // visited wins if there are several.
                try { repository.visit(snap, row -> {
                    if (row.kind() == MindDialogueJournal.Kind.PLAYER || row.kind() == MindDialogueJournal.Kind.HIVE
                            || row.kind() == MindDialogueJournal.Kind.LEGACY_PLAYER
                            || row.kind() == MindDialogueJournal.Kind.LEGACY_HIVE) values[0]++;
                    if (row.kind() == MindDialogueJournal.Kind.LEGACY_PLAYER
                            || row.kind() == MindDialogueJournal.Kind.LEGACY_HIVE) values[1]++;
                    if (row.kind() == MindDialogueJournal.Kind.ARCHIVE_START) values[2] = row.epochMillis();
                }); } catch (IOException ex) { throw new UncheckedIOException(ex); }
                payload.addProperty("through", snap.journal().throughSequence());
                payload.addProperty("utterances", values[0]);
                payload.addProperty("legacy", values[1]);
                payload.addProperty("started", values[2]);
                payload.addProperty("previousWarnings", snap.previousSessionWarnings());
                payload.addProperty("omitted", snap.queue().omitted());
                payload.addProperty("pending", snap.queue().pending());
                payload.addProperty("metadataFault", snap.metadataFault());
                return payload;
            }, session.io).whenComplete((json, failure) -> {
                // The permit is returned before any session check so it is never kept by a stale
                // or failed query.
                session.statuses.release();
                if (current != session || !session.active) return;
                // The reply is built on the server thread, where the player is checked again
                // because it may have left meanwhile.
                session.server.execute(() -> {
                    // The two-argument remove clears the entry only if it still belongs to this
                    // request.
                    session.statusPending.remove(player.m_20148_(), frame.request());
                    if (!valid(session, player, frame.mind())) return;
                    if (failure != null) error(player, frame, reason(failure));
                    else reply(player, frame, MindDialoguePayloads.INFO, 0, 0,
                            json.toString().getBytes(StandardCharsets.UTF_8));
                });
            });
        } catch (Exception ex) {
            // Synchronous failure before the async chain was set up: undo both the pending mark
            // and the permit here.
            session.statusPending.remove(player.m_20148_(), frame.request());
            session.statuses.release();
            error(player, frame, reason(ex));
        }
    }

    /**
     * Snapshots the journal, then writes the export bundle on the I/O pool; completion returns to
     * the server thread to attach the bundle and build the transfer flow. A synchronous failure
     * removes the job and disposes it to return its permit.
     */
    private static void startExport(Session session, ServerPlayer player,
                                    MindDialoguePayloads.Frame frame, Job job) {
        try {
            MindDialogueRepository repository = MindDialogueServer.repository(player);
            MindMemoryArchive memory = HivemindAIController.memorySnapshot(player, frame.mind());
            long limit = maximumBytes();
            // Exports are written under a fixed folder in the world directory.
            Path exportRoot = session.server.m_129843_(LevelResource.f_78182_).resolve("spore_ai-dialogue-exports");
            job.generating = repository.snapshot(new MindDialogueJournal.Key(frame.mind(), player.m_20148_()),
                    seeds(memory), System.currentTimeMillis()).thenApplyAsync(snap -> {
                        try {
                            // Summaries are snapshotted against the same journal snapshot, and
                            // cancelled::get lets the summary and export writers stop early once
                            // the job is cancelled.
                            MindCompactionSummaryStore.ExportSnapshot summaries = new MindCompactionSummaryStore(
                                    session.server.m_129843_(LevelResource.f_78182_).resolve("spore_ai-summaries"))
                                    .snapshotForExport(snap, value -> repository.visit(snap, value),
                                            job.cancelled::get);
                            return MindDialogueExport.write(exportRoot, snap,
                                    value -> repository.visit(snap, value), memory.sourceName(),
                                    System.currentTimeMillis(), 8388608L, limit,
                                    summaries, job.cancelled::get);
                        }
                        catch (IOException ex) { throw new UncheckedIOException(ex); }
                    }, session.io);
            // This handler may run on a pool thread; cancelled or stale jobs are disposed with
            // whatever bundle was produced, which may be null on failure, so written files are
            // still deleted.
            job.generating.whenComplete((bundle, failure) -> {
                if (job.cancelled.get() || current != session || !session.active) {
                    dispose(session, job, bundle); return;
                }
                session.server.execute(() -> {
                    // Checked again on the server thread: the player may have left, or cancel may
                    // have removed or replaced this job.
                    if (!valid(session, player, frame.mind()) || session.jobs.get(player.m_20148_()) != job) {
                        job.cancelled.set(true); dispose(session, job, bundle); return;
                    }
                    if (failure != null) {
                        error(player, frame, reason(failure)); session.jobs.remove(player.m_20148_());
                        dispose(session, job, bundle); return;
                    }
                    job.bundle = bundle;
                    try {
                        // Any exception while building the flow from the file sizes and the byte
                        // limit is reported as "storage_limit"; cancel then disposes the bundle,
                        // since job.bundle is already set.
                        job.flow = new MindDialogueTransferRules.Flow(bundle.files().stream()
                                .map(MindDialogueExport.Artifact::bytes).toList(), limit);
                    } catch (Exception ex) {
                        error(player, frame, "storage_limit"); cancel(session, player.m_20148_());
                    }
                });
            });
        } catch (Exception ex) {
            session.jobs.remove(player.m_20148_()); job.cancelled.set(true);
            dispose(session, job, null); error(player, frame, reason(ex));
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick at END, advancing each job by at most one flow step.
        if (event.phase != TickEvent.Phase.END) return;
        Session session = current;
        if (session == null || session.server != event.getServer()) return;
        session.tick++;
        // Entries are copied because cancel and DONE remove jobs during the loop.
        for (var entry : List.copyOf(session.jobs.entrySet())) {
            Job job = entry.getValue();
            ServerPlayer player = session.server.m_6846_().m_11259_(entry.getKey());
            // Jobs are dropped when the player is gone or not allowed, the ticket deadline has
            // passed, or exports are disabled. The reason prefers "disabled", then "timeout" for a
            // still-valid player, otherwise "denied"; a player who has left gets no message.
            if (player == null || !valid(session, player, job.ticket.mind())
                    || now() >= job.ticket.expiresAt() || !MindDialogueServer.enabled()) {
                if (player != null) error(player, job, !MindDialogueServer.enabled() ? "disabled" :
                        valid(session, player, job.ticket.mind()) ? "timeout" : "denied");
                cancel(session, entry.getKey()); continue;
            }
            try {
                // While the bundle is still generating there is nothing to send, but the deadline
                // check above still applies.
                if (job.flow == null) continue;
                switch (job.flow.stage()) {
                    case HEADER_READY -> {
                        MindDialogueExport.Artifact artifact = job.bundle.files().get(job.flow.index());
                        JsonObject header = new JsonObject();
                        header.addProperty("name", artifact.name()); header.addProperty("bytes", artifact.bytes());
                        header.addProperty("sha256", artifact.sha256());
                        header.addProperty("count", job.bundle.files().size());
                        send(player, job, MindDialoguePayloads.HEADER, job.flow.index(),
                                0, header.toString().getBytes(StandardCharsets.UTF_8));
                        // Advancing the stage keeps the header from being sent again on the next
                        // tick.
                        job.flow.headerSent();
                    }
                    case READ_READY -> {
                        // The range is kept on the job so READING can label the DATA frame with
                        // its file and offset.
                        job.range = job.flow.takeRange();
                        MindDialogueTransferRules.Range read = job.range;
                        MindDialogueExport.Artifact artifact = job.bundle.files().get(read.file());
                        // The read runs on the I/O pool so disk access never blocks the tick;
                        // positional reads loop because one read may fill only part of the buffer,
                        // and -1 before the range is full raises EOFException.
                        job.reading = CompletableFuture.supplyAsync(() -> {
                            if (job.cancelled.get()) throw new CompletionException(new IOException("export cancelled"));
                            // NOFOLLOW_LINKS keeps the open from following a symbolic link at the
                            // artifact path.
                            try (FileChannel channel = FileChannel.open(artifact.path(),
                                    StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
                                byte[] bytes = new byte[read.bytes()]; ByteBuffer buffer = ByteBuffer.wrap(bytes);
                                long position = read.offset();
                                while (buffer.hasRemaining()) {
                                    if (job.cancelled.get()) throw new IOException("export cancelled");
                                    int amount = channel.read(buffer, position);
                                    if (amount < 0) throw new EOFException("short export read");
                                    position += amount;
                                }
                                return bytes;
                            } catch (IOException ex) { throw new UncheckedIOException(ex); }
                        }, session.io);
                    }
                    case READING -> {
                        // Polled each tick instead of blocking; a failed read makes join throw
                        // into the catch below, which reason maps to "io".
                        if (job.reading.isDone()) {
                            byte[] data = job.reading.join(); job.flow.dataSent(data.length, session.tick);
                            send(player, job, MindDialoguePayloads.DATA, job.range.file(), job.range.offset(), data);
                            job.reading = null;
                        }
                    }
                    case END_READY -> {
                        // END_FILE carries the final offset of the current file and no data.
                        send(player, job, MindDialoguePayloads.END_FILE, job.flow.index(), job.flow.offset(), EMPTY);
                        job.flow.endSent();
                    }
                    case DONE -> {
                        send(player, job, MindDialoguePayloads.COMPLETE, 0, 0, EMPTY);
                        // COMPLETE goes out before disposal, which deletes the temporary files and
                        // returns the export permit.
                        session.jobs.remove(entry.getKey()); dispose(session, job, job.bundle);
                    }
                    default -> {}
                }
            } catch (Exception ex) { error(player, job, reason(ex)); cancel(session, entry.getKey()); }
        }
    }

    private static void cancel(Session session, UUID actor) {
        // Removing first makes repeated cancels no-ops.
        Job job = session.jobs.remove(actor); if (job == null) return;
        job.cancelled.set(true);
        // A still-running export is disposed by its completion handler
        if (job.generating != null && job.bundle == null) {
            // Generation has finished but the server-thread step has not set bundle yet: getNow
            // fetches the result, or null if it failed, and the completion handler's later dispose
            // is a no-op through the released flag.
            if (job.generating.isDone()) {
                MindDialogueExport.Bundle bundle = null;
                try { bundle = job.generating.getNow(null); } catch (CompletionException ignored) {}
                dispose(session, job, bundle);
            }
        } else dispose(session, job, job.bundle);
    }

    private static void dispose(Session session, Job job, MindDialogueExport.Bundle bundle) {
        // The compare-and-set makes deletion and the permit release happen once per job, whichever
        // path calls first.
        if (!job.released.compareAndSet(false, true)) return;
        // Cleanup runs on the common pool, not the session pool, so it still runs after stop has
        // shut that pool down.
        Runnable cleanup = () -> {
            try { if (bundle != null) MindDialogueExport.delete(bundle); } catch (IOException ex) {
                Sporeai.LOGGER.warn("Temporary dialogue export cleanup failed");
            } finally { session.exports.release(); }
        };
        // Wait briefly for an in-flight read before deleting its files
        if (job.reading != null && !job.reading.isDone())
            job.reading.handle((ignored, failure) -> null).orTimeout(5, TimeUnit.SECONDS)
                    .whenComplete((ignored, failure) -> CompletableFuture.runAsync(cleanup));
        else CompletableFuture.runAsync(cleanup);
    }

    /**
     * Unwraps CompletionException, ExecutionException and UncheckedIOException layers down to the
     * root, for example CompletionException over UncheckedIOException over IOException("export
     * size limit") gives "storage_limit"; argument and state errors give "invalid_transfer",
     * everything else "io".
     */
    private static String reason(Throwable failure) {
        Throwable cause = failure;
        while ((cause instanceof CompletionException || cause instanceof ExecutionException
                || cause instanceof UncheckedIOException) && cause.getCause() != null) cause = cause.getCause();
        if (cause instanceof IOException && "export size limit".equals(cause.getMessage())) return "storage_limit";
        if (cause instanceof IOException && "archive writes pending".equals(cause.getMessage())) return "pending";
        return cause instanceof IllegalArgumentException || cause instanceof IllegalStateException
                ? "invalid_transfer" : "io";
    }

    /**
     * Echoes the incoming frame's request id and mind, so it works before any job exists.
     */
    private static void error(ServerPlayer player, MindDialoguePayloads.Frame frame, String reason) {
        reply(player, frame, MindDialoguePayloads.ERROR, 0, 0, reason.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Addresses the error with the job's ticket, for use in onTick where there is no incoming
     * frame.
     */
    private static void error(ServerPlayer player, Job job, String reason) {
        send(player, job, MindDialoguePayloads.ERROR, 0, 0, reason.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(ServerPlayer player, MindDialoguePayloads.Frame frame,
                              int operation, int file, long offset, byte[] data) {
        MindDialoguePayloads.reply(player, new MindDialoguePayloads.Frame(frame.request(),
                frame.mind(), operation, file, offset, data));
    }

    private static void send(ServerPlayer player, Job job, int operation, int file,
                             long offset, byte[] data) {
        MindDialoguePayloads.reply(player, new MindDialoguePayloads.Frame(job.ticket.request(),
                job.ticket.mind(), operation, file, offset, data));
    }

    /**
     * Static handlers only; no instances.
     */
    private MindDialogueTransferServer() {}
}
