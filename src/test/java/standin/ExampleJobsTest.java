/*
 * Runs each of the mod's jobs end to end through the Example helpers and a GameHost built in a
 * temporary folder, with one loopback model shared by every test. Each test joins a fresh host and
 * leaves it afterwards. It converses so that the server journals dialogue, then opens screens on
 * the client and checks what they show, what lands on disk, or what the server recalls. Some tests
 * change static HiveConfig values and set them back at the end.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.sx.sporeaimod.HiveConfig;
import com.sx.sporeaimod.MindCompactionScreen;
import com.sx.sporeaimod.MindCompactionServer;
import com.sx.sporeaimod.MindDialogueClient;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the mod through the joins the example makes: one server, one operator, the screens. */
class ExampleJobsTest {
    static LoopbackModelServer model;
    @TempDir Path folder;
    GameHost host;

    @BeforeAll static void startModel() throws Exception {
        model = LoopbackModelServer.start();
        // Every later conversation goes to this loopback model, which answers "heard: " plus the
        // line.
        Example.useModel(model);
    }

    @AfterAll static void stopModel() { model.close(); }

    @BeforeEach void join() throws Exception { host = new GameHost(folder, true); }

    @AfterEach void leave() throws Exception { host.close(); }

    @Test void recordedDialogueShowsInTheArchiveStatus() throws Exception {
        assertEquals("heard: the river floods", Example.converse(host, "the river floods"));
        Example.converse(host, "my bees swarm");
        Example.openDialogue(host);
        // Two conversations give 4 utterances, each player line plus the mind's reply.
        assertTrue(Example.screen(host).contains("4 utterances, 0 from older memory"), Example.screen(host));
    }

    @Test void exportReachesThePlayersDiskAsTheJournalHoldsIt() throws Exception {
        Example.converse(host, "a creeper blew up the barn");
        Example.converse(host, "the barn is deepslate now");
        Example.openDialogue(host);
        Example.click(host, 520, 400, 259, 93);
        // Waits until the export ends in either phase, so a failure also ends the wait.
        Example.await("export", Set.of("complete", "error"));
        Path output = MindDialogueClient.view().output();
        String exported = Files.readString(output.resolve("dialogue-001.txt"));
        // The journal on the server is world/spore_ai-dialogue/<mind>/<player>.jsonl.
        Path journal = folder.resolve("world/spore_ai-dialogue").resolve(Example.MIND.toString())
                .resolve(host.player.m_20148_() + ".jsonl");
        for (String row : Files.readAllLines(journal)) {
            var json = JsonParser.parseString(row).getAsJsonObject();
            // Each journal row must appear in the export as [kind] text.
            assertTrue(exported.contains("[" + json.get("kind").getAsString() + "] " + json.get("text").getAsString()), row);
        }
        assertTrue(Files.exists(output.resolve("summaries.json")));
        Thread.sleep(200); // the server deletes its bundle once the transfer is done
        // After the transfer no bundle may remain in the server's export folder.
        try (var left = Files.list(folder.resolve("world/spore_ai-dialogue-exports"))) {
            assertEquals(0, left.count());
        }
    }

    @Test void cancellingWhileAFileIsWrittenStaysCancelled() throws Exception {
        Example.converse(host, "a creeper blew up the barn");
        CountDownLatch writing = new CountDownLatch(1), release = new CountDownLatch(1);
        Path downloads = folder.resolve("downloads");
        // The download folder holds the download thread inside its first file's work until the player has cancelled.
        Path held = (Path) Proxy.newProxyInstance(Path.class.getClassLoader(), new Class<?>[] {Path.class}, (proxy, method, args) -> {
            if (method.getName().equals("resolve")) { writing.countDown(); release.await(); }
            return method.invoke(downloads, args);
        });
        host.client.run(() -> MindDialogueClient.begin(Example.MIND, held, true));
        assertTrue(writing.await(10, TimeUnit.SECONDS));
        // Cancels on the client thread while the download thread is held inside its first file.
        host.client.run(MindDialogueClient::cancel);
        release.countDown();
        Thread.sleep(300);
        // The work that resumes after the release must not move the phase away from cancelled.
        assertEquals("cancelled", MindDialogueClient.view().phase());
    }

    @Test void compactingNowFeedsRecall() throws Exception {
        HiveConfig.MEMORY_COMPACTION_ENABLED.set(true);
        // Two for context and a threshold of two, so three conversations (six utterances) are
        // enough to compact.
        HiveConfig.MEMORY_CONTEXT_LIMIT.set(2);
        HiveConfig.MEMORY_COMPACTION_THRESHOLD.set(2);
        for (String line : List.of("my dog is called Biscuit", "I trade emeralds", "the wheat grows")) {
            Example.converse(host, line);
        }
        host.client.run(() -> host.client.m_91152_(new MindCompactionScreen(null, Example.MIND, "Hive")));
        Thread.sleep(1100);
        Example.compactNow(host);
        assertTrue(Example.screen(host).contains("Claims: 4"), Example.screen(host));
        // Recall runs on the server thread; asking for "Biscuit" returns the player line and the
        // mind's reply to it.
        List<String> recalled = host.onServer(() -> MindCompactionServer.recall(host.player, Example.MIND, List.of(), "Biscuit"));
        assertEquals(List.of("Player: my dog is called Biscuit", "Mind: heard: my dog is called Biscuit"), recalled);
        // Puts the static settings back to false, 20 and 24 for later tests.
        HiveConfig.MEMORY_COMPACTION_ENABLED.set(false);
        HiveConfig.MEMORY_CONTEXT_LIMIT.set(20);
        HiveConfig.MEMORY_COMPACTION_THRESHOLD.set(24);
    }
}
