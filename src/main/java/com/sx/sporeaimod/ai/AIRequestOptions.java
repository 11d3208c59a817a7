/*
 * Holds the settings of one request: the route, the output-token cap, the catalog and memory
 * candidate counts, and the telemetry session and Mind. The shorter constructors set the telemetry
 * Mind to null, and the five-argument form also captures the current server session. The compact
 * constructor clamps the values, and forDecision derives the cap from a route decision.
 */
package com.sx.sporeaimod.ai;

import java.util.UUID;

public record AIRequestOptions(
        AIRequestRoute route,
        int maxOutputTokens,
        int catalogCandidateCount,
        int memoryCandidateCount,
        int memorySelectedCount,
        long telemetrySession,
        UUID telemetryMindId
) {
    /**
     * Leaves the telemetry Mind null; withTelemetryMind adds it later.
     */
    public AIRequestOptions(AIRequestRoute route,
            int maxOutputTokens, int catalogCandidateCount,
            int memoryCandidateCount, int memorySelectedCount,
            long telemetrySession) {
        this(route, maxOutputTokens, catalogCandidateCount,
                memoryCandidateCount, memorySelectedCount, telemetrySession, null);
    }
    /**
     * Captures the server telemetry session at the moment of construction.
     */
    public AIRequestOptions(AIRequestRoute route,
            int maxOutputTokens, int catalogCandidateCount,
            int memoryCandidateCount, int memorySelectedCount) {
        this(route, maxOutputTokens, catalogCandidateCount,
                memoryCandidateCount, memorySelectedCount,
                TokenUsageLedger.SERVER.captureSession());
    }
    /**
     * A null route becomes ACTION, the output cap is at least 1 and the three counts are at least
     * 0; for example, 0 tokens becomes 1 and -3 candidates becomes 0. The telemetry fields are not
     * checked.
     */
    public AIRequestOptions {
        route = route == null ? AIRequestRoute.ACTION : route;
        maxOutputTokens = Math.max(1, maxOutputTokens);
        catalogCandidateCount = Math.max(0, catalogCandidateCount);
        memoryCandidateCount = Math.max(0, memoryCandidateCount);
        memorySelectedCount = Math.max(0, memorySelectedCount);
    }

    /**
     * Returns a new instance in which only the telemetry Mind differs; the telemetry session and
     * all other components carry over.
     */
    public AIRequestOptions withTelemetryMind(UUID telemetryMindId) {
        return new AIRequestOptions(route, maxOutputTokens,
                catalogCandidateCount, memoryCandidateCount, memorySelectedCount,
                telemetrySession, telemetryMindId);
    }

    public static AIRequestOptions forDecision(
            PromptRouteDecision decision,
            int configuredMaxTokens,
            int catalogCandidateCount,
            int memoryCandidateCount,
            int memorySelectedCount
    ) {
        AIRequestRoute route = decision == null
                ? AIRequestRoute.DIALOGUE
                : decision.route();

        // Per-route output ceiling; a positive configured limit can only lower it.
        int routeLimit = switch (route) {
            case META -> 512;
            case WAR_STRATEGY -> 256;
            case DIALOGUE -> 384;
            case MEMORY_COMPACTION -> 384;
            case ACTION -> 768;
        };

        // A null decision uses DIALOGUE. Example: WAR_STRATEGY with a configured 1000 gives
        // min(256, 1000) = 256, with 100 gives 100, and with 0 falls back to 256.
        int configured = configuredMaxTokens > 0
                ? configuredMaxTokens
                : routeLimit;

        return new AIRequestOptions(
                route,
                Math.min(routeLimit, configured),
                catalogCandidateCount,
                memoryCandidateCount,
                memorySelectedCount
        );
    }
}
