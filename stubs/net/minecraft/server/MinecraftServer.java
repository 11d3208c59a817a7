// Stand-in for the game's server: a world folder, an overworld, a player list, and a server thread
// that ticks every 50 ms, posting the tick events, and runs queued tasks between ticks.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

public class MinecraftServer {
    private final Path world;
    private final ServerLevel overworld = new ServerLevel();
    private final PlayerList players = new PlayerList();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final Thread thread = new Thread(this::run, "Server thread");
    private volatile boolean running;

    public MinecraftServer(Path world) { this.world = world; }

    public Path m_129843_(LevelResource resource) { return world.resolve(resource.id()).normalize(); }

    public ServerLevel m_129783_() { return overworld; }

    public PlayerList m_6846_() { return players; }

    public void execute(Runnable task) { tasks.add(task); }

    /** Stand-in only: starts the server thread and waits until the started event has been handled. */
    public void start() throws InterruptedException {
        running = true;
        thread.start();
        started.await();
    }

    /** Stand-in only: posts the stopping event on the server thread and waits for the thread to end. */
    public void stop() throws InterruptedException {
        running = false;
        thread.join();
    }

    private void run() {
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
        started.countDown();
        long next = System.nanoTime();
        while (running) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
            next += 50_000_000L;
            try {
                for (long wait; (wait = next - System.nanoTime()) > 0; ) {
                    Runnable task = tasks.poll(wait, TimeUnit.NANOSECONDS);
                    if (task != null) runTask(task);
                }
            } catch (InterruptedException stop) {
                running = false;
            }
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (Runnable task; (task = tasks.poll()) != null; ) runTask(task);
    }

    private static void runTask(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException failure) {
            failure.printStackTrace();
        }
    }
}
