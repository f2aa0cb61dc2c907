/*
 * Keeps the setup jobs' JSON state on disk: a read parses the whole file as UTF-8 text, a write
 * lands in a sibling temporary file that is then renamed onto the target, and removal goes through
 * M3dwGame.deleteTree for a single file or a folder tree.
 */
package org.lanvania.wwhd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/** The setup jobs' JSON state files: whole-file reads, atomic writes and removal. */
final class SetupStore {
    private SetupStore() {}

    /**
     * The whole file is loaded into memory at once; text that is not a JSON object makes the
     * JSONObject constructor throw JSONException.
     */
    static JSONObject read(File file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Writes a temporary file beside the target and renames it over, so a reader never sees a
     * partly written file. */
    static void write(File file, JSONObject value) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        // A missing parent folder is created first, so a first write into a fresh folder succeeds.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File tmp = new File(dir, file.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(value.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A failed rename throws, and the caller sees the write as failed.
        if (!tmp.renameTo(file)) throw new IOException("cannot write " + file);
    }

    /** Deletes a file or a whole folder. */
    static void remove(File file) {
        M3dwGame.deleteTree(file);
    }
}
