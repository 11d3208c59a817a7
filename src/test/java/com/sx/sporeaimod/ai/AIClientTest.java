/*
 * Tests AIClient routing and requests against a LoopbackModelServer, which answers a prompt p with
 * "heard: p". One server is shared by all tests. Before each test the static HiveConfig is pointed
 * at it with a custom preset, and the routing policies are restored. Tests then install mind
 * provider or request profile policies to see which target answers. They also check when captured
 * compaction and cultivation routes go stale, how compaction options are checked, and what a
 * measured call reports. The settings and policies are reset after the last test.
 */
package com.sx.sporeaimod.ai;

import com.sx.sporeaimod.HiveConfig;
import com.sx.sporeaimod.MindCompactionModelRules;
import com.sx.sporeaimod.MindCompactionSource.Batch;
import com.sx.sporeaimod.MindCompactionSource.Cursor;
import com.sx.sporeaimod.MindCompactionSource.Utterance;
import com.sx.sporeaimod.MindDialogueJournal.Kind;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.LoopbackModelServer;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class AIClientTest {
    static LoopbackModelServer server;
    final UUID mind = UUID.randomUUID();

    @BeforeAll
    static void start() throws Exception {
        server = LoopbackModelServer.start();
    }

    @AfterAll
    static void stop() {
        server.close();
        // Restores the routing policies and returns the static config to AUTO with empty URL,
        // model and key, so later test classes do not inherit this class's setup.
        AIClient.restoreRoutingRegistryPolicies();
        HiveConfig.AI_PROVIDER_PRESET.set(HiveConfig.AIProviderPreset.AUTO);
        HiveConfig.API_URL.set("");
        HiveConfig.MODEL.set("");
        HiveConfig.API_KEY.set("");
    }

    @BeforeEach
    void config() {
        HiveConfig.ENABLE_AI.set(true);
        HiveConfig.AI_PROVIDER_PRESET.set(HiveConfig.AIProviderPreset.CUSTOM);
        HiveConfig.API_URL.set(server.url());
        HiveConfig.MODEL.set("m");
        HiveConfig.API_KEY.set("k");
        // Tests install their own policies, so each starts from the restored registry.
        AIClient.restoreRoutingRegistryPolicies();
    }

    @Test
    void aiOffSendsNothing() {
        HiveConfig.ENABLE_AI.set(false);
        assertEquals("", AIClient.ask(mind, "x", null));
        // With AI off, askMeasured returns the empty response without ever calling the estimate
        // callback.
        assertEquals(AIClient.MeasuredResponse.empty(), AIClient.askMeasured(mind, "x", null, n -> fail()));
        assertNull(AIClient.captureCompactionRoute(mind));
    }

    @Test
    void presetOrHostPicksTheProvider() {
        // Replaces the chat-completions path with /api/v3; with the VOLCENGINE_DOUBAO preset,
        // requests to that root still reach the loopback server's answering path.
        String apiRoot = server.url().replace("/v1/chat/completions", "/api/v3");
        AIClient.installMindProviderPolicy(m -> new AIProviderTarget("VOLCENGINE_DOUBAO", apiRoot, "k", "m"));
        assertEquals("heard: hi", AIClient.ask(mind, "hi", null));
        // A loopback host is no Volcengine host: the URL is used as given, and that path does not answer.
        AIClient.installMindProviderPolicy(m -> new AIProviderTarget("AUTO", apiRoot, "k", "m"));
        assertEquals("", AIClient.ask(mind, "hi", null));
        // A null mind skips the mind policy and uses the configured CUSTOM URL, which answers.
        assertEquals("heard: hi", AIClient.ask(null, "hi", null));
        AIClient.installMindProviderPolicy(m -> null);
        HiveConfig.AI_PROVIDER_PRESET.set(HiveConfig.AIProviderPreset.AUTO);
        // With no target from the policy and the AUTO preset, the configured full chat-completions
        // URL is used and answers.
        assertEquals("heard: hi", AIClient.ask(mind, "hi", null));
    }

    @Test
    void installAndRestoreMakeRoutesStale() {
        AIClient.CompactionRoute compaction = AIClient.captureCompactionRoute(mind);
        AIClient.CultivationRoute cultivation = AIClient.captureCultivationRoute(mind);
        assertTrue(AIClient.compactionRouteCurrent(compaction) && AIClient.cultivationRouteCurrent(cultivation));
        AIClient.installMindProviderPolicy(m -> null);
        // Installing any provider policy makes both earlier routes stale.
        assertFalse(AIClient.compactionRouteCurrent(compaction) || AIClient.cultivationRouteCurrent(cultivation));
        // A stale cultivation route sends nothing and yields "".
        assertEquals("", AIClient.askCultivation(cultivation, "p"));
        compaction = AIClient.captureCompactionRoute(mind);
        AIClient.restoreRoutingRegistryPolicies();
        // Restoring the registry also makes a route captured before it stale.
        assertFalse(AIClient.compactionRouteCurrent(compaction));
    }

    @Test
    void compactionRouteChecksMindAndCap() {
        // The policy asks for 1000 output tokens, but the captured compaction route holds 384, so
        // the route caps what a profile asks for.
        AIClient.installMindRequestProfilePolicy((m, o) ->
                new AIRequestOptions(o.route(), 1000, 5, 0, 0, o.telemetrySession()));
        AIClient.CompactionRoute route = AIClient.captureCompactionRoute(mind);
        assertEquals(384, route.options().maxOutputTokens());
        Batch batch = new Batch(null, "e", new Cursor(1, 0), new Cursor(3, 0), List.of(
                new Utterance(new Cursor(1, 0), Kind.PLAYER, "I like  red\nflowers", 1),
                new Utterance(new Cursor(2, 0), Kind.HIVE, "Noted", 2)));
        // The double space and newline of the first utterance come back as single spaces, and each
        // claim cites its utterance's sequence as its source.
        assertEquals("{\"claims\":[{\"text\":\"Player: I like red flowers\",\"sources\":[1]},"
                        + "{\"text\":\"Mind: Noted\",\"sources\":[2]}]}",
                AIClient.askCompaction(route, MindCompactionModelRules.build(batch, "en", route.options())));
        AIRequestOptions other = route.options().withTelemetryMind(UUID.randomUUID());
        // 385 is one above the route's cap of 384; the other options belong to a different
        // telemetry mind. askCompaction rejects both.
        AIRequestOptions over = new AIRequestOptions(AIRequestRoute.MEMORY_COMPACTION, 385, 0, 0, 0, 0, mind);
        for (AIRequestOptions bad : List.of(other, over)) {
            assertThrows(IllegalArgumentException.class,
                    () -> AIClient.askCompaction(route, new MindCompactionModelRules.Request("p", bad)));
        }
    }

    @Test
    void measuredCallReportsEstimateAndUsage() {
        int[] estimate = {0};
        // The estimate callback receives a positive token estimate for the prompt.
        AIClient.MeasuredResponse measured = AIClient.askMeasured(null, "count me", null, n -> estimate[0] = n);
        AIUsageLogger.UsageSnapshot usage = measured.usage();
        assertEquals("heard: count me", measured.response());
        assertTrue(estimate[0] > 0 && usage.known() && usage.promptTokens() > 0);
        // Known usage keeps total = prompt + completion tokens.
        assertEquals(usage.promptTokens() + usage.completionTokens(), usage.totalTokens());
        assertFalse(AIUsageLogger.parseUsage("plain reply").known());
    }
}
