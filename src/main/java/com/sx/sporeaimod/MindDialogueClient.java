/*
 * Runs one dialogue status or export request at a time, held in `current`. `begin` sends a STATUS
 * or EXPORT frame and installs `receive` as the client handler. `receive` drops frames for any
 * other request, mind, connection or player. It handles INFO and ERROR frames directly and queues
 * file frames onto the single IO thread. That thread drives `MindDialogueDownload` through header,
 * data, end and complete, and posts each acknowledgement back to the client thread. `cancel`,
 * `fail` and `clear` deactivate the state, send CANCEL for exports and queue `sweep`, which closes
 * the download on the IO thread; `ioState` is touched only there.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

/**
 * Client side of dialogue status requests and export downloads. File writes
 * run on a single background thread.
 */
public final class MindDialogueClient {
  /**
   * `file` is the 1-based index of the file being received and `files` the total. `received` is a
   * byte count, `output` is set only once the export completes, and `error` is a translation code.
   */
  public record View(JsonObject info, String phase, int file, int files,
      long received, Path output, String error) {}

  /**
   * There is one worker and a queue of eight tasks, so frames are handled strictly in arrival
   * order. When the queue is full, `execute` throws `RejectedExecutionException`: `receive` turns
   * this into an `invalid_transfer` failure, and sweep requests simply skip.
   */
  private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
      new ArrayBlockingQueue<>(8), r -> { Thread t = new Thread(r, "sporeai-dialogue-download"); t.setDaemon(true); return t; });
  /**
   * Read on both the client thread and the IO thread; replacing it makes every frame and queued
   * task for the old state a no-op.
   */
  private static volatile State current;

  private static final class State {
    /**
     * Fresh for every request, so a late reply to an earlier request never matches the current
     * one.
     */
    final UUID request = UUID.randomUUID();
    final MindDialogueJournal.Key key;
    final Path root;
    final Object connection;
    final long maxBytes;
    final boolean exporting;
    volatile boolean active = true;
    volatile View view;
    /**
     * Milliseconds from `now()`, reset on each accepted frame; `tick` measures silence against it.
     */
    volatile long last = now();
    /**
     * Created, used and closed only on the IO thread.
     */
    MindDialogueDownload download;

    /**
     * Used by the IO thread, so a view written after cancel or fail does not replace theirs.
     */
    synchronized void show(View v) { if (active) view = v; }

    State(UUID mind, Path root, boolean exporting, JsonObject previous) {
      var mc = Minecraft.m_91087_();
      this.key = new MindDialogueJournal.Key(mind, mc.f_91074_.m_20148_());
      this.connection = mc.m_91403_();
      this.root = root;
      this.exporting = exporting;
      // MiB to bytes. `longValue()` comes before the multiplication so large settings do not
      // overflow an int; for example, 64 becomes 67108864.
      this.maxBytes = HiveConfig.DIALOGUE_EXPORT_MAX_MIB.get().longValue() * 1024L * 1024L;
      // Carries the previous info forward so the screen keeps showing the last status while a
      // refresh or export is pending.
      this.view = new View(previous, exporting ? "generating" : "loading", 0, 0, 0, null, "");
    }
  }

  private MindDialogueClient() {}

  /**
   * Based on `nanoTime`, so only differences between two values mean anything.
   */
  private static long now() { return System.nanoTime() / 1_000_000L; }

  public static View view() {
    State s = current;
    // With no request yet, callers get a loading placeholder with null info.
    return s == null ? new View(null, "loading", 0, 0, 0, null, "") : s.view;
  }

  public static void begin(UUID mind, Path directory, boolean export) {
    // Info is reused only for the same mind, and it must be read before `clear` nulls `current`.
    JsonObject info = current != null && current.key.mind().equals(mind) ? current.view.info() : null;
    clear();
    State s = new State(mind, directory, export, info);
    // Published before sending so the reply finds this state.
    current = s;
    MindDialoguePayloads.setClientHandler(MindDialogueClient::receive);
    MindDialoguePayloads.send(new MindDialoguePayloads.Frame(s.request, mind,
        export ? MindDialoguePayloads.EXPORT : MindDialoguePayloads.STATUS, 0, 0, new byte[0]));
  }

  /**
   * The connection object must be the same instance captured in the constructor and the player id
   * must match, so frames that arrive after a reconnect or a player change are ignored.
   */
  private static boolean connected(State s) {
    var mc = Minecraft.m_91087_();
    return current == s && mc.m_91403_() == s.connection && mc.f_91074_ != null
        && mc.f_91074_.m_20148_().equals(s.key.player());
  }

  /**
   * Called from the IO thread and run on the client thread. It rechecks `active` there because a
   * cancel may have landed in between.
   */
  private static void ack(State s, int op, int file, long offset) {
    Minecraft.m_91087_().execute(() -> {
      if (s.active && connected(s)) MindDialoguePayloads.send(new MindDialoguePayloads.Frame(
          s.request, s.key.mind(), op, file, offset, new byte[0]));
    });
  }

  /**
   * Unlike `connected`, this does not require `current == s`, because `clear` calls it for a state
   * that is about to be replaced.
   */
  private static void cancelPacket(State s) {
    var mc = Minecraft.m_91087_();
    if (mc.m_91403_() == s.connection && mc.f_91074_ != null
        && mc.f_91074_.m_20148_().equals(s.key.player())) MindDialoguePayloads.send(
        new MindDialoguePayloads.Frame(s.request, s.key.mind(), MindDialoguePayloads.CANCEL, 0, 0, new byte[0]));
  }

  public static void clear() {
    State old = current;
    if (old != null) {
      old.active = false;
      if (old.exporting) cancelPacket(old);
    }
    current = null;
    // Closing happens on the IO thread. If the queue is full, the next IO task sweeps first
    // anyway.
    try { IO.execute(MindDialogueClient::sweep); } catch (RejectedExecutionException ignored) {}
  }

  public static void cancel() {
    State s = current;
    if (s == null || !s.active) return;
    // Holding the same lock as `show` means an IO-thread update cannot overwrite the "cancelled"
    // view.
    synchronized (s) {
      s.active = false;
      s.view = new View(s.view.info(), "cancelled", s.view.file(), s.view.files(), s.view.received(), null, "");
    }
    if (s.exporting) cancelPacket(s);
    try { IO.execute(MindDialogueClient::sweep); } catch (RejectedExecutionException ignored) {}
  }

  private static State ioState;

  /**
   * Closes the remembered download once its state is no longer current or active. Close errors are
   * ignored because the state is already abandoned.
   */
  private static void sweep() {
    if (ioState != null && (current != ioState || !ioState.active)) {
      try { if (ioState.download != null) ioState.download.close(); } catch (IOException ignored) {}
      ioState = null;
    }
  }

  public static void tick() {
    State s = current;
    if (s == null || !s.active) return;
    // Only waiting phases time out, after 360000 ms (six minutes) with no accepted frame; ready,
    // complete, error and cancelled never do.
    if ((s.view.phase().equals("generating") || s.view.phase().equals("loading")
        || s.view.phase().equals("receiving")) && now() - s.last > 360_000L) {
      fail(s, "timeout");
    }
  }

  public static void receive(MindDialoguePayloads.Frame p) {
    State s = current;
    if (s == null || !s.active || !connected(s) || !s.request.equals(p.request())
        || !s.key.mind().equals(p.mind())) return;
    s.last = now();
    if (p.operation() == MindDialoguePayloads.ERROR) {
      String code = new String(p.data(), StandardCharsets.UTF_8);
      // Unknown server codes collapse to "io", so the screen only ever looks up known translation
      // keys.
      fail(s, Set.of("io", "disabled", "denied", "busy", "pending", "timeout", "storage_limit",
          "invalid_transfer").contains(code) ? code : "io");
      return;
    }
    if (p.operation() == MindDialoguePayloads.INFO) {
      try {
        // Malformed JSON or a non-object payload lands in the catch and fails as
        // `invalid_transfer`.
        JsonObject o = JsonParser.parseString(new String(p.data(), StandardCharsets.UTF_8)).getAsJsonObject();
        s.view = new View(o, "ready", 0, 0, 0, null, "");
      } catch (Exception e) { fail(s, "invalid_transfer"); }
      return;
    }
    // File frames are valid only for an export request; a status request that receives one fails.
    if (!s.exporting) {
      fail(s, "invalid_transfer");
      return;
    }
    try {
      IO.execute(() -> {
        sweep();
        // Rechecked after dequeuing because the state may have been cancelled or replaced while
        // the task waited.
        if (current != s || !s.active) return;
        try {
          // Recorded so a later sweep can close this download.
          ioState = s;
          switch (p.operation()) {
            case MindDialoguePayloads.HEADER -> {
              JsonObject h = JsonParser.parseString(new String(p.data(), StandardCharsets.UTF_8)).getAsJsonObject();
              // Created on the first HEADER and reused for every later file of the same export.
              if (s.download == null) s.download = new MindDialogueDownload(s.root, s.key, s.request, s.maxBytes);
              s.download.start(p.file(), h.get("count").getAsInt(), h.get("name").getAsString(),
                  h.get("bytes").getAsLong(), h.get("sha256").getAsString());
              // The zero-based `p.file()` is shown 1-based, so the header for file 0 of 3 displays
              // "1 of 3".
              s.show(new View(s.view.info(), "receiving", p.file() + 1, h.get("count").getAsInt(),
                  s.download.receivedBytes(), null, ""));
              ack(s, MindDialoguePayloads.ACK_HEADER, p.file(), 0);
            }
            case MindDialoguePayloads.DATA -> {
              if (s.download == null) throw new IOException("missing file header");
              s.download.chunk(p.offset(), p.data());
              s.show(new View(s.view.info(), "receiving", s.view.file(), s.view.files(),
                  s.download.receivedBytes(), null, ""));
              // The acknowledged offset is the end of the chunk: a chunk at offset 8192 carrying
              // 8192 bytes acknowledges 16384.
              ack(s, MindDialoguePayloads.ACK_DATA, p.file(), p.offset() + p.data().length);
            }
            case MindDialoguePayloads.END_FILE -> {
              if (s.download == null) throw new IOException("missing file header");
              s.download.finish(); ack(s, MindDialoguePayloads.ACK_FILE, p.file(), p.offset());
            }
            case MindDialoguePayloads.COMPLETE -> {
              if (s.download == null) throw new IOException("missing download");
              Path output = s.download.publish(); s.download.close();
              s.show(new View(s.view.info(), "complete", s.view.file(), s.view.files(),
                  s.download.receivedBytes(), output, ""));
            }
            default -> throw new IOException("unexpected file message");
          }
        } catch (Exception e) {
          // Maps two exact exception messages to their own codes and everything else, including
          // JSON errors, to "io".
          String code = "download size limit".equals(e.getMessage()) ? "storage_limit"
              : "download checksum mismatch".equals(e.getMessage()) ? "checksum" : "io";
          // `fail` must run on the client thread and only if this state is still current. Clearing
          // `active` at once makes any frames still queued skip before `fail` runs.
          Minecraft.m_91087_().execute(() -> { if (current == s) fail(s, code); });
          s.active = false;
        } finally { sweep(); }
      });
    } catch (RejectedExecutionException e) { fail(s, "invalid_transfer"); }
  }

  /**
   * Ignored for a state that has already been replaced. Otherwise it records the error under the
   * view lock, tells the server to stop an export and queues a sweep.
   */
  private static void fail(State s, String error) {
    if (current != s) return;
    synchronized (s) {
      s.active = false;
      s.view = new View(s.view.info(), "error", s.view.file(), s.view.files(),
          s.view.received(), null, error);
    }
    if (s.exporting) cancelPacket(s);
    try { IO.execute(MindDialogueClient::sweep); } catch (RejectedExecutionException ignored) {}
  }
}
