/*
 * Declares the mod's common config as one ForgeConfigSpec built in a static initializer. The
 * builder walks three sibling sections in order, "ai", "memory" and "compaction", and each define
 * call returns a live handle that other code reads with get(). For example, HivemindAIController
 * passes MEMORY_CONTEXT_LIMIT.get() as the limit to ConversationMemory.add. SPEC is assigned only
 * after every value has been defined and the last section popped.
 */
package com.sx.sporeaimod;

import net.minecraftforge.common.ForgeConfigSpec;

/** The mod's common config: model provider, dialogue archive and memory compaction settings. */
public final class HiveConfig {
    /**
     * The provider presets on offer; by the setting's own comment, AUTO and CUSTOM take their
     * endpoint from apiUrl and model.
     */
    public enum AIProviderPreset { AUTO, CUSTOM, DEEPSEEK, ZHIPU_GLM, VOLCENGINE_DOUBAO, OPENAI, GOOGLE_GEMINI, ALIBABA_QWEN }

    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue ENABLE_AI;
    public static final ForgeConfigSpec.EnumValue<AIProviderPreset> AI_PROVIDER_PRESET;
    public static final ForgeConfigSpec.ConfigValue<String> API_URL;
    public static final ForgeConfigSpec.ConfigValue<String> MODEL;
    public static final ForgeConfigSpec.ConfigValue<String> API_KEY;
    public static final ForgeConfigSpec.ConfigValue<String> REPLY_LANGUAGE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MEMORY_PERSISTENCE;
    public static final ForgeConfigSpec.IntValue MEMORY_CONTEXT_LIMIT;
    public static final ForgeConfigSpec.BooleanValue DIALOGUE_ARCHIVE_ENABLED;
    public static final ForgeConfigSpec.IntValue DIALOGUE_EXPORT_MAX_MIB;
    public static final ForgeConfigSpec.BooleanValue MEMORY_COMPACTION_ENABLED;
    public static final ForgeConfigSpec.IntValue MEMORY_COMPACTION_THRESHOLD;
    public static final ForgeConfigSpec.IntValue MEMORY_COMPACTION_BYTES;
    public static final ForgeConfigSpec.IntValue MEMORY_COMPACTION_COOLDOWN;
    public static final ForgeConfigSpec.IntValue MEMORY_COMPACTION_REQUESTS;
    public static final ForgeConfigSpec.IntValue MEMORY_COMPACTION_MIND_BUDGET;
    public static final ForgeConfigSpec.IntValue MEMORY_COMPACTION_SERVER_BUDGET;
    public static final ForgeConfigSpec.BooleanValue MEMORY_MERGE_ENABLED;
    public static final ForgeConfigSpec.IntValue MEMORY_MERGE_GROUP;
    public static final ForgeConfigSpec.IntValue MEMORY_MERGE_MAX_LEVEL;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.push("ai");
        ENABLE_AI = builder.comment("Send requests to the model provider").define("enableAI", true);
        // The default is AUTO, so an untouched config relies on apiUrl and model.
        AI_PROVIDER_PRESET = builder.comment("Provider preset; CUSTOM and AUTO use apiUrl and model")
                .defineEnum("providerPreset", AIProviderPreset.AUTO);
        // The URL, model and key all default to empty strings.
        API_URL = builder.comment("Chat completions URL").define("apiUrl", "");
        MODEL = builder.define("model", "");
        API_KEY = builder.define("apiKey", "");
        REPLY_LANGUAGE = builder.comment("auto follows the player's language, or a code such as en")
                .define("replyLanguage", "auto");
        // pop closes "ai" before "memory" opens; without it, memory would nest inside the ai
        // section.
        builder.pop().push("memory");
        ENABLE_MEMORY_PERSISTENCE = builder.define("enablePersistence", true);
        MEMORY_CONTEXT_LIMIT = builder.comment("Newest utterances kept in a mind's working memory")
                .defineInRange("contextLimit", 20, 1, 200);
        DIALOGUE_ARCHIVE_ENABLED = builder.comment("Keep the raw dialogue archive").define("dialogueArchive", true);
        DIALOGUE_EXPORT_MAX_MIB = builder.defineInRange("dialogueExportMaxMiB", 64, 1, 1024);
        builder.pop().push("compaction");
        // Compaction is off by default, so none of the settings below matter until it is enabled.
        MEMORY_COMPACTION_ENABLED = builder.comment("Summarise old dialogue through the model")
                .define("enabled", false);
        MEMORY_COMPACTION_THRESHOLD = builder.comment("Old utterances that must wait before a run")
                .defineInRange("threshold", 24, 2, 1000);
        // Accepts 1 KiB to 256 KiB, default 16 KiB.
        MEMORY_COMPACTION_BYTES = builder.defineInRange("batchBytes", 16384, 1024, 262144);
        MEMORY_COMPACTION_COOLDOWN = builder.comment("Seconds between runs of one mind")
                .defineInRange("cooldownSeconds", 30, 0, 86400);
        MEMORY_COMPACTION_REQUESTS = builder.comment("Requests per mind and day").defineInRange("dailyRequests", 20, 1, 10000);
        MEMORY_COMPACTION_MIND_BUDGET = builder.comment("Tokens per mind and day").defineInRange("mindTokenBudget", 20000, 100, 10000000);
        // The server-wide default is ten times the per-mind default: 200000 against 20000.
        MEMORY_COMPACTION_SERVER_BUDGET = builder.comment("Tokens per server and day").defineInRange("serverTokenBudget", 200000, 100, 100000000);
        MEMORY_MERGE_ENABLED = builder.define("mergeEnabled", true);
        // With the defaults of group 4 and max level 3, four level-1 summaries make one level-2
        // summary, and four of those make one level-3 summary that covers sixteen level-1
        // summaries.
        MEMORY_MERGE_GROUP = builder.comment("Summaries merged into one of the next level").defineInRange("mergeGroup", 4, 2, 16);
        MEMORY_MERGE_MAX_LEVEL = builder.defineInRange("mergeMaxLevel", 3, 2, 8);
        // The final pop closes "compaction" so the builder is back at its root when it builds.
        builder.pop();
        SPEC = builder.build();
    }

    /**
     * Only static members, so no instance is ever made.
     */
    private HiveConfig() {
    }
}
