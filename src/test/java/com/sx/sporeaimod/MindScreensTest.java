/*
 * Drives the dialogue and compaction screens through the stub client, with no running server.
 * client() starts a window and connects a local player, then registers the payloads with handlers
 * that only collect outgoing frames in sent. Each test opens a screen on the client thread and
 * reads the frame it sent. It then feeds a reply back through the payload classes' reply methods
 * and checks the drawn text and what clicks send. The last test checks the scroll clamping of
 * MindTextViewport on its own.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.network.PayloadRegistrar;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MindScreensTest {
    static final UUID MIND = UUID.randomUUID();
    @TempDir Path dir;
    /**
     * Handlers add to this list while the test thread reads it, so the list is copy-on-write.
     */
    final List<Object> sent = new CopyOnWriteArrayList<>();
    ServerPlayer player;
    Minecraft mc;

    // The client is connected to a server that is not started: frames sent to it are only collected.
    void client(int width, int height) {
        // The server is constructed but never started; the player only serves as the target of
        // replies.
        player = new ServerPlayer(new MinecraftServer(dir.resolve("world")), UUID.randomUUID(), "en_us", 4);
        mc = Minecraft.start(dir.toFile(), width, height);
        // The local player gets the same UUID as the server-side player built above.
        mc.connect(player.m_20148_(), new ClientPacketListener(player));
        PayloadRegistrar registrar = new PayloadRegistrar();
        MindDialoguePayloads.register(registrar);
        MindCompactionPayloads.register(registrar);
        // These server-side handlers replace real processing: a frame the screen sends is only
        // recorded.
        registrar.playToServer(MindDialoguePayloads.Frame.TYPE, MindDialoguePayloads.Frame.CODEC, (f, c) -> sent.add(f));
        registrar.playToServer(MindCompactionPayloads.Frame.TYPE, MindCompactionPayloads.Frame.CODEC, (f, c) -> sent.add(f));
    }

    /**
     * Clears the client dialogue state and registers the payloads again without the collecting
     * handlers, so the next test does not start from this one's state.
     */
    @AfterEach void restore() {
        MindDialogueClient.clear();
        PayloadRegistrar registrar = new PayloadRegistrar();
        MindDialoguePayloads.register(registrar);
        MindCompactionPayloads.register(registrar);
    }

    /**
     * Draws with the mouse outside the window and joins every recorded text line.
     */
    String shown() { return String.join("\n", mc.draw().text); }

    <T> T last(Class<T> type) { return type.cast(sent.get(sent.size() - 1)); }

    /**
     * Ticks the current screen once and then clicks, both on the client thread, so the click
     * follows the tick instead of racing the 50 ms tick timer.
     */
    void click(double x, double y) { mc.run(() -> { mc.f_91080_.m_86600_(); mc.f_91080_.m_6375_(x, y, 0); }); }

    @Test void dialogueScreenShowsStatusExportsAndOpensCompaction() {
        client(260, 200); // half the form's size: everything is drawn and clicked at half scale
        // Opening the screen is what sends the STATUS request read below.
        mc.run(() -> mc.m_91152_(new MindDialogueScreen(null, MIND, "Ash")));
        var status = last(MindDialoguePayloads.Frame.class);
        assertEquals(MindDialoguePayloads.STATUS, status.operation());
        // The reply reuses the request id of the STATUS frame.
        MindDialoguePayloads.reply(player, new MindDialoguePayloads.Frame(status.request(), MIND, MindDialoguePayloads.INFO,
                0, 0, "{\"enabled\":true,\"utterances\":12,\"legacy\":3,\"maxMiB\":64}".getBytes(StandardCharsets.UTF_8)));
        String text = shown();
        assertTrue(text.contains("12 utterances, 3 from older memory"), text);
        assertTrue(text.contains("Ready") && text.contains("Mind: Ash (" + MIND.toString().substring(0, 8)), text);
        // No untranslated key with the mod's prefix may reach the screen.
        assertFalse(text.contains("spore_ai."), text);
        click(130, 46);
        assertEquals(MindDialoguePayloads.EXPORT, last(MindDialoguePayloads.Frame.class).operation());
        click(217, 179);
        assertTrue(mc.f_91080_ instanceof MindCompactionScreen);
        // Opening the compaction screen sends its operation 0 request straight away.
        assertEquals(0, last(MindCompactionPayloads.Frame.class).operation());
    }

    @Test void compactionScreenShowsRepliesAndOffersWhatTheyAllow() {
        // The offset follows from centring: (1000 - 460) / 2 = 270 and (700 - 340) / 2 = 180.
        client(1000, 700); // the form of 460 x 340 sits unscaled at (270, 180)
        mc.run(() -> mc.m_91152_(new MindCompactionScreen(null, MIND, "Ash")));
        var ask = last(MindCompactionPayloads.Frame.class);
        assertTrue(ask.operation() == 0 && ask.mind().equals(MIND) && ask.json().isEmpty());
        assertTrue(shown().contains("Loading..."));
        // The first reply allows nothing.
        MindCompactionPayloads.reply(player, new MindCompactionPayloads.Frame(ask.request(), MIND, 3, false,
                "{\"state\":\"denied\",\"enabled\":false,\"admin\":false,\"editable\":false,\"usageKnown\":false}"));
        String text = shown();
        assertTrue(text.contains("State: denied") && text.contains("Compaction is off"), text);
        assertFalse(text.contains("Waiting utterances"), text);
        // This point is (170, 80) inside the form; sent stays at the one initial request, so the
        // denied reply offers nothing to click there.
        click(440, 260);
        assertEquals(1, sent.size());
        // A second reply to the same request id replaces the first one's content.
        MindCompactionPayloads.reply(player, new MindCompactionPayloads.Frame(ask.request(), MIND, 3, true,
                "{\"state\":\"mind_budget\",\"enabled\":true,\"admin\":false,\"editable\":true,\"pending\":5,"
                + "\"lastSuccess\":0,\"cooldown\":42,\"usageKnown\":true,\"mindTokens\":120,\"serverTokens\":900,"
                + "\"mindBudget\":4000,\"serverBudget\":50000,\"threshold\":40,\"retained\":12,\"claims\":7,"
                + "\"merged\":2,\"mergedLocal\":1,\"mergeLevel\":3,\"mergeFault\":true}"));
        text = shown();
        // "mind_budget" is shown as a readable sentence, and a lastSuccess of 0 as "never".
        for (String line : List.of("State: mind's daily tokens used up", "Waiting utterances: 5",
                "Last success: never", "Next check in 42 s", "mind 120 of 4000, server 900 of 50000",
                "Compacts at 40 utterances, keeps 12", "Claims: 7", "Merged: 2 (1 local), level 3",
                "Merged summaries unreadable", "Turn off")) {
            assertTrue(text.contains(line), line + " in\n" + text);
        }
        assertFalse(text.contains("spore_ai."), text);
        click(440, 260);
        // The same point as the earlier ignored click now sends operation 1, since the reply is
        // editable.
        assertEquals(1, last(MindCompactionPayloads.Frame.class).operation());
        click(590, 260); // the switch stays off without admin
        // Still two frames: the initial request and the operation 1 click.
        assertEquals(2, sent.size());
    }

    @Test void scrollStaysWithinTheContent() {
        // Results stay within 0 to 300 - 205 = 95, so 200 gives 95 and -22 gives 0; a second value
        // of 100, below 205, leaves nothing to scroll and gives 0.
        assertEquals(50, MindTextViewport.scroll(50, 300, 205));
        assertEquals(95, MindTextViewport.scroll(200, 300, 205));
        assertEquals(0, MindTextViewport.scroll(-22, 300, 205));
        assertEquals(0, MindTextViewport.scroll(10, 100, 205));
    }
}
