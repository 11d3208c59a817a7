/*
 * Sends prompts to a chat-completion provider and returns the model's text. Each request builds a
 * global target from HiveConfig, lets the per-Mind provider resolver override it, and picks a
 * provider object from the preset name or the URL host. The per-Mind profile resolver then adjusts
 * the request options. General requests gain relation context, catalog candidates and wish-intent
 * guarding before the call, and their replies are sanitized after it. Cultivation and compaction
 * requests instead capture a route snapshot first and check it against the live resolvers,
 * registry revision and config before use, so a policy or config change makes older snapshots
 * stale.
 */
package com.sx.sporeaimod.ai;

import com.sx.sporeaimod.HiveConfig;
import com.sx.sporeaimod.MindCompactionModelRules;
import com.sx.sporeaimod.MindRelationContextCache;
import com.sx.sporeaimod.MindRelationEventPrompt;
import com.sx.sporeaimod.ProtoProvocationSemanticBridge;
import com.sx.sporeaimod.SporeEntityCatalog;
import com.sx.sporeaimod.ai.providers.DeepSeekProvider;
import com.sx.sporeaimod.ai.providers.OpenAICompatibleProvider;
import com.sx.sporeaimod.ai.providers.VolcengineProvider;
import com.sx.sporeaimod.ai.providers.ZhipuProvider;

import java.net.URI;
import java.util.Locale;
import java.util.UUID;
import java.util.function.IntConsumer;

public final class AIClient {

    /**
     * Every request shares these provider objects; selectProvider returns one of these four
     * instances and never builds a new one.
     */
    private static final AIProvider DEEPSEEK = new DeepSeekProvider();
    private static final AIProvider ZHIPU = new ZhipuProvider();
    private static final AIProvider VOLCENGINE = new VolcengineProvider();
    private static final AIProvider OPENAI_COMPATIBLE = new OpenAICompatibleProvider();
    private static final MindAIRoutingRegistry ROUTING_REGISTRY = MindAIRoutingRegistry.global();
    /**
     * Volatile so a policy installed on one thread is seen by request threads. The install methods
     * replace this resolver object, and route snapshots compare it by identity.
     */
    private static volatile MindAIProviderResolver mindProviderResolver =
            new MindAIProviderResolver(ROUTING_REGISTRY.providerPolicy());
    private static volatile MindAIRequestProfileResolver mindRequestProfileResolver =
            new MindAIRequestProfileResolver(ROUTING_REGISTRY.requestProfilePolicy());

    private AIClient() {
    }

    public static MindAIRoutingRegistry routingRegistry() {
        return ROUTING_REGISTRY;
    }

    /**
     * Replaces the resolver object, so every cultivation or compaction route captured earlier
     * fails its identity check and becomes stale, even if the new policy behaves the same.
     */
    public static void installMindProviderPolicy(MindAIProviderPolicy policy) {
        mindProviderResolver = new MindAIProviderResolver(policy);
    }

    public static void installMindRequestProfilePolicy(MindAIRequestProfilePolicy policy) {
        mindRequestProfileResolver = new MindAIRequestProfileResolver(policy);
    }

    /**
     * Wraps the registry's current policies in fresh resolver objects; because they are new
     * instances, this also makes captured routes stale.
     */
    public static void restoreRoutingRegistryPolicies() {
        mindProviderResolver = new MindAIProviderResolver(ROUTING_REGISTRY.providerPolicy());
        mindRequestProfileResolver = new MindAIRequestProfileResolver(ROUTING_REGISTRY.requestProfilePolicy());
    }

    /**
     * Passes no Mind, so the per-Mind resolvers receive a null id, and uses the ACTION route with
     * a 768-token output cap.
     */
    public static String ask(String prompt) {
        return ask(null, prompt, new AIRequestOptions(AIRequestRoute.ACTION, 768, 0, 0, 0));
    }

    public static String ask(String prompt, AIRequestOptions options) {
        return ask(null, prompt, options);
    }

    /**
     * Returns an empty string without any network call when AI is disabled. The steps run in a
     * fixed order: target, provider, options, context, catalog preparation, guard, call, sanitize,
     * record. The guard's augmented prompt is passed to the provider, to sanitize and to the
     * decision record, so all three see the same text.
     */
    public static String ask(UUID mindId, String prompt, AIRequestOptions options) {
        if (!HiveConfig.ENABLE_AI.get()) {
            return "";
        }

        AIProviderTarget globalTarget = currentGlobalTarget();
        AIProviderTarget target =
                mindProviderResolver.resolve(mindId, globalTarget);

        AIProvider provider =
                selectProvider(target.providerPreset(), target.apiUrl());

        AIRequestOptions baseOptions = options == null
                ? new AIRequestOptions(AIRequestRoute.ACTION, 768, 0, 0, 0)
                : options;
        // The profile resolver may change the options for each Mind; the Mind id is attached
        // afterwards so telemetry carries it whatever the resolver returns.
        AIRequestOptions safeOptions = mindRequestProfileResolver
                .resolve(mindId, baseOptions)
                .withTelemetryMind(mindId);
        String contextualPrompt = contextualPrompt(mindId, prompt, safeOptions);

        // The lambda lets preparation pull up to limit catalog entries that match query, and
        // returns the catalog text with the number of entries it holds.
        AIRequestPreparation.Prepared prepared =
                AIRequestPreparation.prepare(contextualPrompt, safeOptions,
                        (query, limit) -> {
                            SporeEntityCatalog.AiCatalogSelection selection =
                                    SporeEntityCatalog.selectAiCatalog(query, limit);
                            return new AIRequestPreparation.CatalogResult(
                                    selection.text(),
                                    selection.count()
                            );
                        });

        String guardedPrompt = WishIntentGuard.augmentPrompt(prepared.prompt());
        String response = provider.ask(target.apiUrl(), target.apiKey(), target.model(), systemPrompt(), guardedPrompt, prepared.options());
        String sanitized = WishIntentGuard.sanitize(guardedPrompt, response);
        // Only the sanitized text is recorded and returned; the raw provider reply goes no
        // further.
        ProtoProvocationSemanticBridge.recordModelDecision(mindId, guardedPrompt, sanitized);
        return sanitized;
    }

    public record MeasuredResponse(String response, AIUsageLogger.UsageSnapshot usage) {
        public MeasuredResponse {
            response = response == null ? "" : response;
            usage = usage == null ? AIUsageLogger.UsageSnapshot.unknown() : usage;
        }

        public static MeasuredResponse empty() {
            return new MeasuredResponse("", AIUsageLogger.UsageSnapshot.unknown());
        }
    }

    public static MeasuredResponse askMeasured(UUID mindId, String prompt,
            AIRequestOptions options) {
        // Runs the measured flow with an observer that discards the estimate.
        return askMeasured(mindId, prompt, options, ignored -> {});
    }

    /**
     * Mirrors ask but calls the provider's measured variant, which reports a token estimate to
     * estimateObserver. Returns an empty response with unknown usage when AI is disabled.
     */
    public static MeasuredResponse askMeasured(UUID mindId, String prompt,
            AIRequestOptions options, IntConsumer estimateObserver) {
        if (!HiveConfig.ENABLE_AI.get()) {
            return MeasuredResponse.empty();
        }

        AIProviderTarget globalTarget = currentGlobalTarget();
        AIProviderTarget target =
                mindProviderResolver.resolve(mindId, globalTarget);
        AIProvider provider =
                selectProvider(target.providerPreset(), target.apiUrl());

        AIRequestOptions baseOptions = options == null
                ? new AIRequestOptions(AIRequestRoute.ACTION, 768, 0, 0, 0)
                : options;
        AIRequestOptions safeOptions = mindRequestProfileResolver
                .resolve(mindId, baseOptions)
                .withTelemetryMind(mindId);
        String contextualPrompt = contextualPrompt(mindId, prompt, safeOptions);

        AIRequestPreparation.Prepared prepared =
                AIRequestPreparation.prepare(contextualPrompt, safeOptions,
                        (query, limit) -> {
                            SporeEntityCatalog.AiCatalogSelection selection =
                                    SporeEntityCatalog.selectAiCatalog(query, limit);
                            return new AIRequestPreparation.CatalogResult(
                                    selection.text(),
                                    selection.count()
                            );
                        });

        String guardedPrompt = WishIntentGuard.augmentPrompt(prepared.prompt());
        String response = provider.askMeasured(
                target.apiUrl(),
                target.apiKey(),
                target.model(),
                systemPrompt(),
                guardedPrompt,
                prepared.options(),
                estimateObserver
        );
        // Usage is parsed from the raw provider response before sanitizing, so nothing sanitize
        // changes can alter the usage read.
        AIUsageLogger.UsageSnapshot usage = AIUsageLogger.parseUsage(response);
        String sanitized = WishIntentGuard.sanitize(guardedPrompt, response);
        ProtoProvocationSemanticBridge.recordModelDecision(mindId, guardedPrompt, sanitized);
        return new MeasuredResponse(sanitized, usage);
    }

    /**
     * Appends the Mind's cached relation facts under a fixed header after a blank line.
     * War-strategy requests and prompts that already carry a compact current event are returned
     * unchanged. A prompt is also returned unchanged when the cache gives a blank string. A null
     * prompt becomes an empty string.
     */
    static String contextualPrompt(UUID mindId, String prompt,
            AIRequestOptions options) {
        String basePrompt = prompt == null ? "" : prompt;
        if ((options != null && options.route() == AIRequestRoute.WAR_STRATEGY)
                || MindRelationEventPrompt.hasCompactCurrentEvent(basePrompt)) {
            return basePrompt;
        }

        String relationFacts = MindRelationContextCache.get(mindId);
        if (relationFacts.isBlank()) {
            return basePrompt;
        }
        return basePrompt + "\n\n【当前多心智关系事实】\n" + relationFacts;
    }

    /**
     * Uses a fixed DIALOGUE route capped at 256 output tokens. Of options, only the telemetry
     * session is kept, and a new server session is captured when options is null. Unlike ask, this
     * path adds no relation facts, catalog text or wish-intent guard, and it neither sanitizes nor
     * records the reply.
     */
    public static String rewriteVisibleSpeech(UUID mindId, String originalPrompt, String rewritePrompt, AIRequestOptions options) {
        if (!HiveConfig.ENABLE_AI.get()) {
            return "";
        }

        AIProviderTarget globalTarget = currentGlobalTarget();
        AIProviderTarget target =
                mindProviderResolver.resolve(mindId, globalTarget);
        AIProvider provider =
                selectProvider(target.providerPreset(), target.apiUrl());
        AIRequestOptions dialogueOptions = new AIRequestOptions(
                AIRequestRoute.DIALOGUE, 256, 0, 0, 0,
                options == null
                        ? TokenUsageLedger.SERVER.captureSession()
                        : options.telemetrySession()
        );
        AIRequestOptions safeOptions = mindRequestProfileResolver
                .resolve(mindId, dialogueOptions)
                .withTelemetryMind(mindId);
        // Speech context taken from the original prompt comes first, then a blank line, then the
        // rewrite instructions, which are empty if null.
        String personalityAwarePrompt = MindSpeechRewriteContext.extract(originalPrompt)
                + "\n\n" + (rewritePrompt == null ? "" : rewritePrompt);
        return provider.ask(target.apiUrl(), target.apiKey(),
                target.model(), systemPrompt(), personalityAwarePrompt,
                safeOptions);
    }

    /** Routing snapshot for one cultivation request of a Mind. */
    public static final class CultivationRoute {
        private final UUID mindId;
        /**
         * The target includes the API key, which is why toString prints no fields.
         */
        private final AIProviderTarget target;
        private final AIRequestOptions options;
        /**
         * The resolver objects and the registry revision are kept so that cultivationRouteCurrent
         * can detect a later policy install by identity and a registry change by number.
         */
        private final MindAIProviderResolver resolver;
        private final MindAIRequestProfileResolver profileResolver;
        private final long revision;

        /**
         * Reads each resolver field once and resolves through those same objects, so target and
         * options match the captured resolvers. Options start from the META route with a 64-token
         * output cap.
         */
        private CultivationRoute(UUID mindId) {
            this.mindId = mindId;
            this.resolver = mindProviderResolver;
            this.profileResolver = mindRequestProfileResolver;
            this.revision = ROUTING_REGISTRY.revision();
            this.target = resolver.resolve(mindId, currentGlobalTarget());
            this.options = profileResolver.resolve(mindId,
                    new AIRequestOptions(AIRequestRoute.META, 64, 0, 0, 0))
                    .withTelemetryMind(mindId);
        }

        public long revision() {
            return revision;
        }

        @Override
        public String toString() {
            return "CultivationRoute[redacted]";
        }
    }

    /**
     * Returns null for a null Mind or when AI is disabled; askCultivation treats a null route as
     * stale.
     */
    public static CultivationRoute captureCultivationRoute(UUID mindId) {
        if (mindId == null || !HiveConfig.ENABLE_AI.get()) return null;
        return new CultivationRoute(mindId);
    }

    /**
     * A route is current only if AI is still enabled, the registry revision and both resolver
     * objects are unchanged, and resolving the target and options again now gives equal values. A
     * change to the configured preset, URL, model or key therefore makes the route stale.
     */
    public static boolean cultivationRouteCurrent(CultivationRoute route) {
        return route != null && HiveConfig.ENABLE_AI.get()
                && route.revision == ROUTING_REGISTRY.revision()
                && route.resolver == mindProviderResolver
                && route.profileResolver == mindRequestProfileResolver
                && route.target.equals(mindProviderResolver.resolve(route.mindId, currentGlobalTarget()))
                && route.options.equals(mindRequestProfileResolver.resolve(route.mindId,
                new AIRequestOptions(AIRequestRoute.META, 64, 0, 0, 0))
                .withTelemetryMind(route.mindId));
    }

    /** Revalidates the captured route before asking the provider; returns an empty string if it is stale. */
    public static String askCultivation(CultivationRoute route, String prompt) {
        if (!cultivationRouteCurrent(route)) return "";
        AIProviderTarget target = route.target;
        // Uses its own fixed system prompt instead of systemPrompt(), so the shared system prompt
        // and the reply-language guidance are not sent. The prompt goes out as given, with no
        // relation context, guard or sanitizing.
        return selectProvider(target.providerPreset(), target.apiUrl()).ask(
                target.apiUrl(), target.apiKey(), target.model(),
                "Decide whether this Mind should invest in one calamity womb. "
                        + "Return only JSON: {\"cultivate\":true} or {\"cultivate\":false}. "
                        + "No actions, text or invented resources.",
                prompt,
                route.options);
    }

    /** Routing snapshot for memory compaction requests of a Mind. */
    public static final class CompactionRoute {
        private final UUID mindId;
        private final AIProviderTarget target;
        private final AIRequestOptions options;
        private final MindAIProviderResolver resolver;
        private final MindAIRequestProfileResolver profiles;
        private final long revision;
        /**
         * Options start from MEMORY_COMPACTION with a 384-token output cap and are then capped for
         * the Mind by MindCompactionModelRules.
         */
        private CompactionRoute(UUID mindId) {
            this.mindId = mindId;
            this.resolver = mindProviderResolver;
            this.profiles = mindRequestProfileResolver;
            this.revision = ROUTING_REGISTRY.revision();
            this.target = resolver.resolve(mindId, currentGlobalTarget());
            this.options = MindCompactionModelRules.cap(profiles.resolve(mindId,
                    new AIRequestOptions(AIRequestRoute.MEMORY_COMPACTION, 384, 0, 0, 0)), mindId);
        }
        public AIRequestOptions options() { return options; }
        /**
         * Exposes only the model name; the target and its key stay private.
         */
        public String publicModel() { return target.model(); }
        @Override public String toString() { return "CompactionRoute[redacted]"; }
    }

    /**
     * Returns null when AI is disabled, when the Mind is null, or when the resolved target has a
     * blank URL or model.
     */
    public static CompactionRoute captureCompactionRoute(UUID mindId) {
        if (mindId == null || !HiveConfig.ENABLE_AI.get()) return null;
        CompactionRoute route = new CompactionRoute(mindId);
        return route.target.apiUrl().isBlank() || route.target.model().isBlank() ? null : route;
    }

    /**
     * Same currency test as cultivationRouteCurrent, except that the expected options are
     * recomputed through the compaction cap.
     */
    public static boolean compactionRouteCurrent(CompactionRoute route) {
        return route != null && HiveConfig.ENABLE_AI.get() && route.revision == ROUTING_REGISTRY.revision()
                && route.resolver == mindProviderResolver && route.profiles == mindRequestProfileResolver
                && route.target.equals(mindProviderResolver.resolve(route.mindId, currentGlobalTarget()))
                && route.options.equals(MindCompactionModelRules.cap(mindRequestProfileResolver.resolve(route.mindId,
                new AIRequestOptions(AIRequestRoute.MEMORY_COMPACTION, 384, 0, 0, 0)), route.mindId));
    }
    /** Dispatches a compaction request through the route's target; the request must match the route's Mind and token cap. */
    public static String askCompaction(CompactionRoute route, MindCompactionModelRules.Request request) {
        // Checks only that the request belongs to this route's Mind and asks for no more output
        // tokens than the route allows; for example, 500 against a route cap of 384 throws. Route
        // currency is not rechecked here; compactionRouteCurrent tests it.
        if (route == null || !route.mindId.equals(request.options().telemetryMindId())
                || request.options().maxOutputTokens() > route.options.maxOutputTokens()) {
            throw new IllegalArgumentException("compaction route mismatch");
        }
        return MindCompactionModelRules.dispatch(
                selectProvider(route.target.providerPreset(), route.target.apiUrl()), route.target, request);
    }

    /**
     * Builds the target from config on every call. For a named preset, the configured URL and
     * model are replaced by the preset's built-in values, while AUTO and CUSTOM keep the
     * configured ones. The API key always comes from config, and the preset's enum name becomes
     * the preset string that selectProvider matches.
     */
    private static AIProviderTarget currentGlobalTarget() {
        HiveConfig.AIProviderPreset preset = HiveConfig.AI_PROVIDER_PRESET.get();
        String url = HiveConfig.API_URL.get();
        String model = HiveConfig.MODEL.get();
        if (preset != HiveConfig.AIProviderPreset.CUSTOM
                && preset != HiveConfig.AIProviderPreset.AUTO) {
            url = presetUrl(preset);
            model = presetModel(preset);
        }
        return new AIProviderTarget(preset.name(), url,
                HiveConfig.API_KEY.get(), model);
    }

    /**
     * Matches the preset string after trimming and ignoring case, so both enum names and short
     * aliases work. A null, blank, AUTO or unknown name falls back to host detection on the URL,
     * while CUSTOM always maps to OPENAI_COMPATIBLE without looking at the URL.
     */
    private static AIProvider selectProvider(String preset, String url) {
        return switch (preset == null ? "" : preset.trim().toUpperCase(Locale.ROOT)) {
            case "DEEPSEEK" -> DEEPSEEK;
            case "ZHIPU", "ZHIPU_GLM" -> ZHIPU;
            case "VOLCENGINE", "VOLCENGINE_DOUBAO", "DOUBAO" -> VOLCENGINE;
            case "OPENAI", "GOOGLE_GEMINI", "GEMINI", "ALIBABA_QWEN", "QWEN", "CUSTOM" ->
                    OPENAI_COMPATIBLE;
            case "AUTO", "" -> detectProvider(url);
            default -> detectProvider(url);
        };
    }

    /**
     * Tests the host fragments in order and returns the first match. Defaults to OPENAI_COMPATIBLE
     * when none match or the URL is blank.
     */
    private static AIProvider detectProvider(String apiUrl) {
        if (isHost(apiUrl, "deepseek")) return DEEPSEEK;
        if (isHost(apiUrl, "bigmodel.cn")) return ZHIPU;
        if (isHost(apiUrl, "volces.com") || isHost(apiUrl, "volcengine.com")) return VOLCENGINE;
        return OPENAI_COMPATIBLE;
    }

    /**
     * currentGlobalTarget calls this only for named presets; the AUTO and CUSTOM arms return the
     * configured URL so that the switch covers every constant.
     */
    private static String presetUrl(HiveConfig.AIProviderPreset preset) {
        return switch (preset) {
            case DEEPSEEK -> "https://api.deepseek.com/chat/completions";
            case ZHIPU_GLM ->
                    "https://open.bigmodel.cn/api/paas/v4/chat/completions";
            case VOLCENGINE_DOUBAO ->
                    "https://ark.cn-beijing.volces.com/api/v3";
            case OPENAI -> "https://api.openai.com/v1/chat/completions";
            case GOOGLE_GEMINI ->
                    "https://generativelanguage.googleapis.com/v1beta/"
                            + "openai/chat/completions";
            case ALIBABA_QWEN ->
                    "https://dashscope.aliyuncs.com/compatible-mode/"
                            + "v1/chat/completions";
            case AUTO, CUSTOM -> HiveConfig.API_URL.get();
        };
    }

    /**
     * Paired with presetUrl: a named preset fixes its model as well as its URL, so the configured
     * MODEL is ignored for it.
     */
    private static String presetModel(HiveConfig.AIProviderPreset preset) {
        return switch (preset) {
            case DEEPSEEK -> "deepseek-chat";
            case ZHIPU_GLM -> "glm-5.2";
            case VOLCENGINE_DOUBAO -> "doubao-seed-character-260628";
            case OPENAI -> "gpt-5-mini";
            case GOOGLE_GEMINI -> "gemini-3.7-flash";
            case ALIBABA_QWEN -> "qwen-plus";
            case AUTO, CUSTOM -> HiveConfig.MODEL.get();
        };
    }

    /**
     * Matches the fragment as a substring of the lowercased host. A URL without a scheme, such as
     * host/v1, parses as a path with no host and gives false. Only a string that URI.create
     * rejects falls back to a substring test over the whole URL.
     */
    private static boolean isHost(String apiUrl, String fragment) {
        if (apiUrl == null || apiUrl.isBlank()) return false;
        try {
            String host = URI.create(apiUrl.trim()).getHost();
            return host != null && host.toLowerCase(
                    Locale.ROOT).contains(fragment);
        } catch (Exception ignored) {
            return apiUrl.toLowerCase(Locale.ROOT)
                    .contains(fragment);
        }
    }

    /**
     * Rebuilt on each call, so a change to the reply-language setting applies from the next
     * request.
     */
    private static String systemPrompt() {
        return AIStableSystemPrompt.render() + "\n\n"
                + ReplyLanguagePolicy.systemGuidance(HiveConfig.REPLY_LANGUAGE.get());
    }

}
