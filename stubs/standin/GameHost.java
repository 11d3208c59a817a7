// Stand-in for the game's host: loads the mod as Forge does, runs one server on a world folder and
// connects one client player to it.
package standin;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;

public final class GameHost implements AutoCloseable {
    private static boolean loaded;
    public final MinecraftServer server;
    public final ServerPlayer player;
    public final Minecraft client;

    /** Starts a server on folder/world and connects a client whose game folder is folder/game. */
    public GameHost(Path folder, boolean operator) throws Exception {
        load(folder.resolve("game/config"));
        server = new MinecraftServer(folder.resolve("world"));
        server.start();
        player = new ServerPlayer(server, UUID.randomUUID(), "en_us", operator ? 4 : 0);
        server.m_6846_().add(player);
        client = Minecraft.start(folder.resolve("game").toFile(), 854, 480);
        client.connect(player.m_20148_(), new ClientPacketListener(player));
    }

    /**
     * Once per JVM, as Forge does: constructs each @Mod class and registers the
     * {@code @Mod.EventBusSubscriber} classes found among the classes beside this one.
     */
    private static synchronized void load(Path config) throws Exception {
        if (loaded) return;
        loaded = true;
        ModLoadingContext.configDir = config;
        Path root = Path.of(GameHost.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Class<?>> classes;
        try (var files = Files.walk(root)) {
            classes = files.map(root::relativize).map(Path::toString).filter(name -> name.endsWith(".class"))
                    .map(name -> name.substring(0, name.length() - 6).replace(File.separatorChar, '.'))
                    .map(GameHost::type).toList();
        }
        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(Mod.EventBusSubscriber.class)) MinecraftForge.EVENT_BUS.register(type);
        }
        for (Class<?> type : classes) {
            if (!type.isAnnotationPresent(Mod.class)) continue;
            ModLoadingContext.modId = type.getAnnotation(Mod.class).value();
            type.getConstructor().newInstance();
        }
    }

    private static Class<?> type(String name) {
        try {
            return Class.forName(name, false, GameHost.class.getClassLoader());
        } catch (ClassNotFoundException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** Runs the work on the server thread and waits for its result. */
    public <T> T onServer(Supplier<T> work) {
        return CompletableFuture.supplyAsync(work, server::execute).join();
    }

    /** The player logs out, then the server stops. */
    @Override public void close() throws Exception {
        client.disconnect();
        onServer(() -> {
            server.m_6846_().remove(player);
            return MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        });
        server.stop();
    }
}
