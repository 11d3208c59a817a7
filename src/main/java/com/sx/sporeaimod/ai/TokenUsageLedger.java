package com.sx.sporeaimod.ai;

/** Token accounting. */
public enum TokenUsageLedger {
    SERVER;

    /** The current telemetry session: the UTC day, so options built on one day compare equal. */
    public long captureSession() {
        return System.currentTimeMillis() / 86_400_000L;
    }
}
