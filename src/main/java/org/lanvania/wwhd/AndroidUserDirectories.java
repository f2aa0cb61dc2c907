/*
 * Resolves the per-game config folder, and its shader-prebuild subfolder, under the app's external
 * files directory.
 */
package org.lanvania.wwhd;

import java.io.File;

public final class AndroidUserDirectories {
    private AndroidUserDirectories() {}

    public static File config(File externalFilesDir) {
        if (externalFilesDir == null) {
            throw new IllegalStateException("External app files unavailable");
        }
        // A path containing sm3dw selects config/sm3dw; any other path gives config/wwhd.
        String gameConfig = externalFilesDir.getPath().contains("sm3dw") ? "sm3dw" : "wwhd";
        return new File(externalFilesDir, "config/" + gameConfig);
    }

    public static File shaderPrebuild(File externalFilesDir) {
        return new File(config(externalFilesDir), "shader-prebuild");
    }
}
