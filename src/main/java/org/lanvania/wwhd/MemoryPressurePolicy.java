package org.lanvania.wwhd;

/**
 * Policy for turning Android memory pressure into trim events. Kept Android-free
 * so the thresholds and spacing are testable without a device.
 */
final class MemoryPressurePolicy {

    /** No trim: do nothing. */
    static final int NONE = 0;

    /** Light trim. */
    static final int LIGHT = 1;

    /** Full trim. */
    static final int FULL = 2;

    /* Values of the android.content.ComponentCallbacks2 trim levels. */
    static final int BACKGROUND = 40; // TRIM_MEMORY_BACKGROUND
    static final int UI_HIDDEN = 20;
    static final int RUNNING_LOW = 10;
    static final int RUNNING_MODERATE = 5;

    /** Margin above the system low-memory threshold below which memory counts as low. */
    static final long MARGIN_BYTES = 256L << 20;

    /** Minimum (elapsedRealtime, ms) between polled trims while in low memory. */
    static final long CHECK_TRIM_INTERVAL_MS = 30_000L;

    private MemoryPressurePolicy() {}

    /**
     * Maps an onTrimMemory level to a trim level. Uses >= comparisons so levels
     * between the documented constants fall to the nearest lower one.
     */
    static int levelFor(int onTrimMemoryLevel) {
        // Order matters because the levels are not ordered by severity. 60 and 80 map to FULL, and
        // RUNNING_CRITICAL (15) maps to FULL through the RUNNING_LOW branch.
        if (onTrimMemoryLevel >= BACKGROUND) return FULL;
        // UI_HIDDEN (20) only gets LIGHT, although it is numerically above RUNNING_LOW.
        if (onTrimMemoryLevel >= UI_HIDDEN) return LIGHT;
        /* Below UI_HIDDEN but >= RUNNING_LOW: running game close to low memory. */
        if (onTrimMemoryLevel >= RUNNING_LOW) return FULL;
        if (onTrimMemoryLevel >= RUNNING_MODERATE) return LIGHT;
        return NONE;
    }

    /** True under low memory: either the reported flag or below the margin. */
    static boolean low(boolean reportedLow, long availBytes, long thresholdBytes) {
        // availBytes <= 0 is treated as unknown, not low. Example: with a 512 MB threshold, memory
        // is low below 768 MB.
        return reportedLow || (availBytes > 0 && availBytes < thresholdBytes + MARGIN_BYTES);
    }

    /** Free memory above the system threshold, in MB; -1 when unknown. */
    static int headroomMb(long systemAvailBytes, long systemThresholdBytes) {
        if (systemAvailBytes <= 0 || systemThresholdBytes < 0) return -1; /* unknown */
        long headroom = systemAvailBytes - systemThresholdBytes;
        // Negative headroom clamps to 0. >> 20 floors to whole MB, and the result is capped at
        // Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, headroom) >> 20);
    }

    static int mb(long bytes) {
        // Negative means unknown and maps to -1, the same as headroomMb.
        return bytes < 0 ? -1 : (int) Math.min(Integer.MAX_VALUE, bytes >> 20);
    }

    /**
     * Spacing state: without it each poll that finds low memory would trigger
     * another full trim.
     */
    static final class Spacing {

        private long last;
        private boolean any;

        /** Allows an event at most once per CHECK_TRIM_INTERVAL_MS. The first event always passes. */
        boolean allow(long nowMs) {
            // any lets the first event pass even while nowMs is still under 30 000, which last = 0
            // alone would block.
            if (any && nowMs - last < CHECK_TRIM_INTERVAL_MS) return false;
            any = true;
            last = nowMs;
            return true;
        }
    }
}
