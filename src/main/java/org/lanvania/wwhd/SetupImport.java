/*
 * Turns a setup job folder's staged choices into its job.json manifest. selectKey asks
 * SetupKeyRecoveryPolicy which roles a newly picked key document replaces and writes one
 * key-replacement file per role. prepare later copies those URIs into source.json, deletes the
 * staging files, and writes a manifest naming the source kind and URI plus any key copies already
 * in the input folder. A pick takes effect only at the next prepare.
 */
package org.lanvania.wwhd;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

/** Prepares a setup job's manifest from its selected documents; key bytes stay behind their URIs. */
public final class SetupImport {
    /**
     * The two key roles; each has a "<role>_uri" entry in source.json and a staging file from
     * keyReplacement.
     */
    private static final String[] ROLES = { "disc", "common" };

    private SetupImport() {}

    public interface Control {
        void progress(long phase, long total, int base, int assets);
        void checkpoint();
    }

    /** Applies staged key replacements and writes the job's manifest, job.json. */
    public static JSONObject prepare(Context context, File job, Control control) throws Exception {
        File input = new File(job, "input");
        input.mkdirs();
        File sourceFile = new File(job, "source.json");
        // A job without source.json starts from a fresh object with schema 1, while an existing
        // file is read as it is.
        JSONObject source = sourceFile.isFile() ? SetupStore.read(sourceFile) : new JSONObject().put("schema", 1);
        boolean staged = false;
        for (String role : ROLES) {
            File replacement = keyReplacement(job, role);
            if (!replacement.isFile()) continue;
            // A staging file without a "uri" string makes getString throw, which aborts prepare
            // before source.json is written.
            source.put(role + "_uri", SetupStore.read(replacement).getString("uri"));
            staged = true;
        }
        if (staged) SetupStore.write(sourceFile, source);
        // Removed only once source.json holds them, so an interrupted prepare applies them again.
        for (String role : ROLES) SetupStore.remove(keyReplacement(job, role));

        JSONObject in = new JSONObject().put("kind", source.opt("kind")).put("uri", source.opt("uri"));
        // Copies left by an interrupted older job stay in use until the host completes.
        for (String role : ROLES) {
            if (new File(input, role + ".key").isFile()) in.put(role + "_key", "input/" + role + ".key");
        }
        JSONObject manifest = new JSONObject().put("schema", 1).put("input", in);
        SetupStore.write(new File(job, "job.json"), manifest);
        // checkpoint is called only once job.json is on disk, and progress is never called here.
        control.checkpoint();
        return manifest;
    }

    /** Stages a chosen key document for the roles it replaces; the next prepare applies it. */
    public static void selectKey(Context context, File job, String role, Uri document) throws Exception {
        boolean multiKey;
        try (InputStream stream = context.getContentResolver().openInputStream(document)) {
            // The stream is closed before any job state is read or written; only its
            // classification is kept.
            multiKey = SetupKeyRecoveryPolicy.isMultiKeyDocument(stream);
        }
        File sourceFile = new File(job, "source.json");
        JSONObject source = sourceFile.isFile() ? SetupStore.read(sourceFile) : new JSONObject();
        String other = SetupKeyRecoveryPolicy.other(role);
        boolean otherFailed = SetupKeyAccess.failed(job, other);
        for (String replaced : SetupKeyRecoveryPolicy.replacementKeys(role, multiKey,
            source.optString(role + "_uri"), source.optString(other + "_uri"),
            SetupKeyAccess.failed(job, role) && otherFailed, otherFailed)) {
            SetupStore.write(keyReplacement(job, replaced), new JSONObject().put("uri", document.toString()));
        }
    }

    /** Where a staged replacement of a role's key selection is kept. */
    public static File keyReplacement(File job, String role) {
        return new File(job, "key-replacement-" + role + ".json");
    }
}
