package org.lanvania.wwhd;

/** Decides whether background setup should resume. */
public final class SetupRecoveryPolicy {
    private SetupRecoveryPolicy() {}

    public static boolean shouldStart(String hostState, boolean manuallyPaused,
        boolean newExecutable, boolean newInputs) {
        // A manual pause overrides every host state.
        if (manuallyPaused) return false;
        // An automatic "paused" state resumes; unknown or null states never start.
        if ("running".equals(hostState) || "importing".equals(hostState)
            || "preparing".equals(hostState) || "activating".equals(hostState)
            || "paused".equals(hostState)) return true;
        // A completed job starts again only for an update check with changed inputs.
        return "complete".equals(hostState) && newExecutable && newInputs;
    }
}
