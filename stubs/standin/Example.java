// The host's part of a run of the mod: a loopback model, a fresh world, one operator, a
// conversation from a file, then each screen, the export and recall.
// Usage: Example <conversation file, one player line a line> <recall query>
package standin;

import com.sx.sporeaimod.ConversationMemory;
import com.sx.sporeaimod.HiveConfig;
import com.sx.sporeaimod.HivemindAIController;
import com.sx.sporeaimod.MindCompactionServer;
import com.sx.sporeaimod.MindDialogueClient;
import com.sx.sporeaimod.MindDialogueScreen;
import com.sx.sporeaimod.ai.AIClient;
import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.AIRequestRoute;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

public final class Example {
    static final UUID MIND = UUID.nameUUIDFromBytes("example hive".getBytes());

    public static void main(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(Path.of(args[0])).stream().filter(line -> !line.isBlank()).toList();
        Path folder = Files.createTempDirectory("spore_ai-example");
        try (LoopbackModelServer model = LoopbackModelServer.start(); GameHost host = new GameHost(folder, true)) {
            useModel(model);
            // A short conversation is enough to compact once the working memory keeps 6 turns.
            HiveConfig.MEMORY_CONTEXT_LIMIT.set(6);
            HiveConfig.MEMORY_COMPACTION_THRESHOLD.set(4);
            for (String line : lines) System.out.println("player: " + line + "\nhive:   " + converse(host, line));
            openDialogue(host);
            Thread.sleep(1100); // the server answers one status request a second
            click(host, 520, 400, 94, 93);
            await("refresh", Set.of("ready", "error"));
            show(host, folder, "dialogue-status");
            click(host, 520, 400, 259, 93);
            await("export", Set.of("complete", "error"));
            Thread.sleep(100); // a client tick turns the buttons back on
            show(host, folder, "dialogue-export");
            Path output = MindDialogueClient.view().output();
            System.out.println("exported to " + output);
            if (output != null) try (Stream<Path> files = Files.list(output)) {
                files.sorted().forEach(file -> System.out.println("  " + file.getFileName() + " " + file.toFile().length() + " bytes"));
            }
            click(host, 520, 400, 434, 357);
            Thread.sleep(1100);
            click(host, 460, 340, 375, 85);
            Thread.sleep(1100);
            compactNow(host);
            show(host, folder, "compaction");
            List<String> ordinary = HivemindAIController.memorySnapshot(host.player, MIND).conversation().stream()
                    .map(turn -> turn.speaker() + ": " + turn.message()).toList();
            System.out.println("recall for \"" + args[1] + "\":");
            host.onServer(() -> MindCompactionServer.recall(host.player, MIND, ordinary, args[1]))
                    .forEach(memory -> System.out.println("  " + memory));
        }
        System.out.println("world and game folders under " + folder);
    }

    static void useModel(LoopbackModelServer model) {
        HiveConfig.AI_PROVIDER_PRESET.set(HiveConfig.AIProviderPreset.CUSTOM);
        HiveConfig.API_URL.set(model.url());
        HiveConfig.MODEL.set("loopback");
        HiveConfig.API_KEY.set("local");
    }

    static void openDialogue(GameHost host) throws InterruptedException {
        host.client.run(() -> host.client.m_91152_(new MindDialogueScreen(null, MIND, "Example hive")));
        await("status", Set.of("ready", "error"));
    }

    /** Presses "compact now" on the compaction screen, then refreshes once a second until the run has ended. */
    static void compactNow(GameHost host) throws InterruptedException {
        click(host, 460, 340, 234, 85);
        for (int tries = 0; tries < 30; tries++) {
            Thread.sleep(1100);
            click(host, 460, 340, 89, 85);
            Thread.sleep(300);
            if (!screen(host).contains("State: working")) break;
        }
    }

    /** The player says the line and the mind answers through the model; both are remembered on the server thread. */
    static String converse(GameHost host, String line) {
        remember(host, "PLAYER", line);
        String reply = AIClient.ask(MIND, line, new AIRequestOptions(AIRequestRoute.DIALOGUE, 256, 0, 0, 0));
        remember(host, "HIVE", reply);
        return reply;
    }

    private static void remember(GameHost host, String speaker, String text) {
        host.onServer(() -> {
            HivemindAIController.remember(host.player, MIND, new ConversationMemory.Turn(speaker, text));
            return true;
        });
    }

    /** Clicks at a point of a form of the given size, centred in the 854 x 480 window. */
    static void click(GameHost host, int width, int height, int x, int y) {
        host.client.run(() -> host.client.f_91080_.m_6375_((854 - width) / 2.0 + x, (480 - height) / 2.0 + y, 0));
    }

    static void await(String step, Set<String> phases) throws InterruptedException {
        for (int tries = 0; tries < 300 && !phases.contains(MindDialogueClient.view().phase()); tries++) Thread.sleep(100);
        System.out.println(step + ": " + MindDialogueClient.view().phase());
    }

    static String screen(GameHost host) {
        return String.join("\n", host.client.draw().text);
    }

    /** Prints the current screen's text and saves it as a PNG. */
    private static void show(GameHost host, Path folder, String name) throws Exception {
        var graphics = host.client.draw();
        System.out.println("--- " + name + " screen ---\n" + String.join("\n", graphics.text));
        Path png = folder.resolve(name + ".png");
        ImageIO.write(graphics.image, "png", png.toFile());
        System.out.println("(saved " + png + ")");
    }
}
