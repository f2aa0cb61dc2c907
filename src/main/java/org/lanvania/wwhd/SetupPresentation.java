package org.lanvania.wwhd;

/** Labels shown while setup prepares or updates the game. */
public final class SetupPresentation {
    public static final String READING_SHADERS = "Reading shaders from your game files…";
    public static final String UPDATING = "Updating the game for the new version…";

    private SetupPresentation() {}

    public static String stageLabel(String stage) {
        // Stages other than "shaders" are shown by their raw name; null stays null.
        return "shaders".equals(stage) ? READING_SHADERS : stage;
    }

    /** Whether the update label applies while the host has not yet finished or failed. */
    public static boolean showUpdate(boolean updating, String hostState) {
        // A null or unknown host state counts as still running, so the update label shows.
        return updating && !"complete".equals(hostState) && !"failed".equals(hostState);
    }
}
