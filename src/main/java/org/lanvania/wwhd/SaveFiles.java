/*
 * Moves the game's save folder to and from a ZIP. dir resolves the folder, hasSave tells whether
 * it holds any file, and write zips every regular file under entries prefixed "save/". read
 * unpacks such a ZIP into a sibling staging folder, checking each name with
 * DriverChecks.safeEntryName, before swapping it in for the save folder. tell shows the outcome
 * and finishes the calling activity.
 */
package org.lanvania.wwhd;

import android.app.Activity;
import android.content.Context;

import io.github.obleno.ds.android.DsDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** The game's save folder and its ZIP form, whose entries all sit under "save/". */
final class SaveFiles {

    private SaveFiles() {}

    static File dir(Context c) {
        return new File(AndroidUserDirectories.config(c.getExternalFilesDir(null)), "save");
    }

    /** True when the save folder, or a folder inside it, holds at least one file. */
    static boolean hasSave(Context c) {
        // A missing folder makes walk throw, and counts as no save.
        try (Stream<Path> files = Files.walk(dir(c).toPath())) {
            return files.anyMatch(Files::isRegularFile);
        } catch (IOException | UncheckedIOException e) {
            return false;
        }
    }

    /** Zips every file of the save folder into out, then closes out. */
    static void write(Context c, OutputStream out) throws IOException {
        Path dir = dir(c).toPath();
        try (ZipOutputStream zip = new ZipOutputStream(out);
             Stream<Path> files = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are relative to the save folder, so its file slot/a.dat becomes
                // "save/slot/a.dat"; folders get no entries of their own, so empty folders are not
                // exported.
                zip.putNextEntry(new ZipEntry("save/" + dir.relativize(p)));
                Files.copy(p, zip);
                zip.closeEntry();
            }
        }
    }

    /**
     * Unpacks the "save/" entries of the ZIP into a staging folder that then replaces the save
     * folder whole. Returns false, leaving the save as it was, for a ZIP with no file under
     * "save/" or with an unsafe entry name anywhere.
     */
    static boolean read(Context c, InputStream in) throws IOException {
        // The staging folder sits beside the save folder, so the final renameTo stays within one
        // folder.
        File save = dir(c), staging = new File(save.getParentFile(), "save.import");
        // A staging folder left by a failed import is thrown away first.
        M3dwGame.deleteTree(staging);
        boolean found = false;
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                // Any unsafe name aborts the whole import, even after files were already staged,
                // and the staging folder is removed.
                if (!DriverChecks.safeEntryName(name)) {
                    M3dwGame.deleteTree(staging);
                    return false;
                }
                // Entries outside save/ and directory entries are skipped, and parent folders are
                // made from the file paths instead.
                if (name.startsWith("save/") && !e.isDirectory()) {
                    File f = new File(staging, name.substring("save/".length()));
                    f.getParentFile().mkdirs();
                    // A second entry with the same name makes Files.copy throw
                    // FileAlreadyExistsException, which leaves the save as it was and the staging
                    // folder for the next import to remove.
                    Files.copy(zip, f.toPath());
                    found = true;
                }
            }
        }
        if (!found)
            return false;
        // renameTo cannot replace a non-empty folder, so the old save is removed first.
        M3dwGame.deleteTree(save);
        if (!staging.renameTo(save))
            throw new IOException("cannot move " + staging + " to " + save);
        return true;
    }

    /** Shows text in the app's design; the activity finishes when it is dismissed. */
    static void tell(Activity a, String text) {
        DsDialog.with(a).small().icon("archive").title(a.getString(R.string.home_saves))
                .message(text)
                .button(a.getString(android.R.string.ok), a::finish)
                .onBack(a::finish)
                .show();
    }
}
