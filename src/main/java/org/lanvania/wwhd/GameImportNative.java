/*
 * Declares the JNI entry points of the "m3dwimport" library, loaded on class initialization:
 * inspect and extract take a source, key arrays and a title id, extract reports through Progress,
 * and setCancelled passes a cancel flag.
 */
package org.lanvania.wwhd;

final class GameImportNative {
    interface Progress {
        void update(int stage, long done, long total);
    }

    static {
        System.loadLibrary("m3dwimport");
    }

    private GameImportNative() {}

    static native String[] inspect(String source, byte[][] keys, String titleId);

    static native String[] extract(String source, byte[][] keys, String titleId,
            String outputDir, String[] expectedNames, boolean verify, Progress progress);

    static native void setCancelled(boolean cancelled);
}
