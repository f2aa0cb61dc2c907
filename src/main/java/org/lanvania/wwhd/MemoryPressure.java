package org.lanvania.wwhd;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

/**
 * Passes memory pressure from the system (onTrimMemory + low memory) to the
 * game.
 *
 * Two sources: onTrimMemory and a 2s low-memory check on the main looper. The
 * spacing in the policy avoids spamming the game.
 */
final class MemoryPressure {

    /** Source passed for trims from the periodic check, apart from the onTrimMemory level. */
    static final int SOURCE_CHECK = -1;

    /** Low-memory check interval. */
    static final long CHECK_INTERVAL_MS = 2000L;

    private final Context context;
    /**
     * check runs on the main thread. The checking flag is not synchronized, so start() and stop()
     * belong on that thread too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MemoryPressurePolicy.Spacing spacing = new MemoryPressurePolicy.Spacing();
    /**
     * Reused across polls. getMemoryInfo fills it in place instead of allocating every 2 s.
     */
    private final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();

    private boolean available = true; // cleared if the native fails
    private boolean checking;

    /** True until sendHeadroom()'s first native call fails. */
    private boolean headroomAvailable = true;

    MemoryPressure(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Starts polling the low-memory flag. */
    void start() {
        // Without this guard, a second start() would post a second check loop and double the
        // polling rate.
        if (checking) return;
        checking = true;
        handler.post(check);
    }

    /** Stops polling. */
    void stop() {
        checking = false;
        // removeCallbacks drops a pending delayed run. The checking flag stops a run that was
        // already queued when stop() was called.
        handler.removeCallbacks(check);
    }

    /** Reacts to ComponentCallbacks2.onTrimMemory. */
    void onTrimMemory(int trimLevel) {
        int level = MemoryPressurePolicy.levelFor(trimLevel);
        if (level == MemoryPressurePolicy.NONE) return;
        Log.i("wwhd", "onTrimMemory(" + trimLevel + "): "
                + (level == MemoryPressurePolicy.FULL ? "full" : "light") + " trim");
        send(level, trimLevel);
    }

    /** Passes free memory to the native side. No-op once it fails. */
    private void sendHeadroom(int headroomMb, int systemThresholdMb) {
        if (!headroomAvailable) return;
        try {
            nativeHeadroom(headroomMb, systemThresholdMb);
        } catch (UnsatisfiedLinkError e) {
            // The flag stops a missing native symbol from being retried and logged every 2 s.
            headroomAvailable = false;
            Log.w("wwhd", "free memory not passed: " + e.getMessage());
        }
    }

    /** Sends the trim to the native side. No-op once it fails. */
    private void send(int level, int source) {
        if (!available) return;
        try {
            nativeTrim(level, source);
        } catch (UnsatisfiedLinkError e) {
            // This flag is separate from headroomAvailable, so a missing trim entry does not stop
            // headroom updates.
            available = false;
            Log.w("wwhd", "memory trim not passed: " + e.getMessage());
        }
    }

    /** Kept in a field so stop() can remove it with removeCallbacks. */
    private final Runnable check =
            new Runnable() {
                @Override
                public void run() {
                    if (!checking) return;
                    ActivityManager am =
                            (ActivityManager)
                                    context.getSystemService(Context.ACTIVITY_SERVICE);
                    if (am != null) {
                        am.getMemoryInfo(info);
                        // Headroom is sent on every poll, low or not. Example: 1536 MB available
                        // with a 512 MB threshold sends 1024 and 512.
                        sendHeadroom(
                                MemoryPressurePolicy.headroomMb(
                                        info.availMem, info.threshold),
                                MemoryPressurePolicy.mb(info.threshold));
                        if (MemoryPressurePolicy.low(info.lowMemory, info.availMem, info.threshold)
                                && spacing.allow(SystemClock.elapsedRealtime())) {
                            Log.i(
                                    "wwhd",
                                    "memory low: "
                                            + (info.availMem >> 20)
                                            + " MB free (system threshold "
                                            + (info.threshold >> 20)
                                            + " MB): freeing caches");
                            send(MemoryPressurePolicy.FULL, SOURCE_CHECK);
                        }
                    }
                    // Reschedules even when am is null, so polling continues until stop().
                    handler.postDelayed(this, CHECK_INTERVAL_MS);
                }
            };

    /**
     * trimLevel is either an onTrimMemory level or SOURCE_CHECK (-1).
     */
    private static native void nativeTrim(int level, int trimLevel);

    private static native void nativeHeadroom(int headroomMb, int systemThresholdMb);
}
