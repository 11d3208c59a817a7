// Stand-in for the game's client: a game folder, a window size, the local player and its connection,
// and a client thread that runs queued tasks and ticks the current screen every 50 ms.
package net.minecraft.client;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static volatile Minecraft instance;
    public final File f_91069_;
    public final Font f_91062_ = new Font();
    public volatile LocalPlayer f_91074_;
    public volatile Screen f_91080_;
    private volatile ClientPacketListener connection;
    private final int width, height;
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task); thread.setDaemon(true); return thread; });

    private Minecraft(File gameDirectory, int width, int height) {
        f_91069_ = gameDirectory; this.width = width; this.height = height;
        thread.scheduleAtFixedRate(() -> execute(() -> { if (f_91080_ != null) f_91080_.m_86600_(); }), 50, 50, TimeUnit.MILLISECONDS);
    }

    public static Minecraft m_91087_() { return instance; }

    public ClientPacketListener m_91403_() { return connection; }

    public void execute(Runnable task) {
        thread.execute(() -> { try { task.run(); } catch (RuntimeException failure) { failure.printStackTrace(); } });
    }

    public void m_91152_(Screen screen) { f_91080_ = screen; if (screen != null) screen.m_6575_(this, width, height); }

    // Stand-in only from here: start a client in place of the last one, join and leave a server, run a
    // task on the client thread and wait, draw the current screen with the mouse outside the window.
    public static Minecraft start(File gameDirectory, int width, int height) {
        if (instance != null) instance.thread.shutdownNow();
        return instance = new Minecraft(gameDirectory, width, height);
    }

    public void connect(UUID player, ClientPacketListener connection) { f_91074_ = new LocalPlayer(player); this.connection = connection; }

    public void disconnect() { f_91074_ = null; connection = null; }

    public void run(Runnable task) { CompletableFuture.runAsync(task, thread).join(); }

    public GuiGraphics draw() {
        GuiGraphics graphics = new GuiGraphics(width, height);
        run(() -> f_91080_.m_88315_(graphics, -1, -1, 0));
        return graphics;
    }
}
