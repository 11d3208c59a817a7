package com.sx.sporeaimod.ai;

/** The per-mind routing policies in force. No mind has its own yet: all use the global target and options. */
public final class MindAIRoutingRegistry {
    private static final MindAIRoutingRegistry GLOBAL = new MindAIRoutingRegistry();
    private final MindAIProviderPolicy providerPolicy = mind -> null;
    private final MindAIRequestProfilePolicy requestProfilePolicy = (mind, options) -> null;

    public static MindAIRoutingRegistry global() {
        return GLOBAL;
    }

    public MindAIProviderPolicy providerPolicy() {
        return providerPolicy;
    }

    public MindAIRequestProfilePolicy requestProfilePolicy() {
        return requestProfilePolicy;
    }

    /** Moves when the policies change; they never do yet. */
    public long revision() {
        return 0;
    }

    private MindAIRoutingRegistry() {}
}
