/*
 * Runs one named step of a key-recovery scenario per launch, taken from the "phase" intent extra,
 * on a background thread, then writes a pass or fail JSON report and finishes. Steps share state
 * across launches only through the fixed job directory and a preferences file of flags, so they
 * expect an order: "prepare" points both key roles at the same document, and later steps read the
 * manifest and key-access state left by earlier ones. Every check goes through require, so the
 * first false check becomes an IOException that the outer catch records as the report's error.
 */
package org.lanvania.wwhd;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;

/** Fixture-only check that restart and URI loss leave key selections recoverable. */
public final class SetupKeyRecoverySmokeActivity extends Activity {
    /**
     * Progress and checkpoint callbacks are ignored; the fixture only needs SetupImport to run to
     * completion.
     */
    private final SetupImport.Control control = new SetupImport.Control() {
        public void progress(long phase, long total, int base, int assets) {}
        public void checkpoint() {}
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        String phase = getIntent().getStringExtra("phase");
        // File and content-provider I/O runs off the UI thread; only finish is posted back to it
        // at the end.
        new Thread(() -> {
            JSONObject report = new JSONObject();
            try {
                File job = new File(getNoBackupFilesDir(), "key-recovery-fixture");
                File mutableManifest = new File(job, "job.json");
                JSONObject configured;
                SharedPreferences flags = getSharedPreferences("key-recovery-fixture", MODE_PRIVATE);
                // Both disc_uri and common_uri name the same "key" document, so a later access
                // loss on one role marks both through SetupKeyRecoveryPolicy.lostKeys.
                if (phase.equals("prepare")) {
                    flags.edit().clear().commit();
                    SetupStore.write(new File(job, "source.json"), new JSONObject()
                        .put("schema", 1).put("kind", "image").put("uri", document("dump").toString())
                        .put("disc_uri", document("key").toString())
                        .put("common_uri", document("key").toString()));
                    SetupImport.prepare(this, job, control);
                }
                // A restart prepares the job again; other phases read the saved manifest.
                configured = phase.equals("restart") ? SetupImport.prepare(this, job, control)
                    : SetupStore.read(mutableManifest);
                // After a fresh or restarted prepare, both roles must read from the document
                // (first byte 42), and no copied key may exist under input/.
                if (phase.equals("prepare") || phase.equals("restart")) {
                    readKey(job, configured, "disc", 42);
                    readKey(job, configured, "common", 42);
                    require(!new File(job, "input/disc.key").exists(), "New job saved key bytes");
                } else if (phase.equals("revoked") || phase.equals("moved")) {
                    // The flags are cleared and only this phase's flag is set, so the earlier read
                    // must now fail with Missing. SetupKeyAccess.open records the loss in
                    // key-access.json before throwing, which SetupKeyAccess.failed then checks.
                    flags.edit().clear().putBoolean(phase, true).commit();
                    try {
                        readKey(job, configured, "disc", 42);
                        throw new IOException("Access loss was ignored");
                    } catch (SetupKeyAccess.Missing expected) {
                        require(expected.getMessage().contains("choose the key again"),
                            "Missing actionable key error");
                        require(SetupKeyAccess.failed(job, "disc"), "Access loss was not persisted");
                        SetupStore.write(new File(job, "host.json"), new JSONObject().put("state", "failed"));
                    }
                } else if (phase.equals("lost-restart")) {
                    // Only checks that the recorded loss survives a new launch and that the
                    // resource string carries the same wording as the Missing message.
                    require(SetupKeyAccess.failed(job, "disc"), "Restart lost the choose-again state");
                    require(getString(R.string.setup_disc_key_again).contains("choose the key again"),
                        "Wrong recovery label");
                } else if (phase.equals("reselect")) {
                    flags.edit().clear().commit();
                    // The replacement document must read with first byte 43. SetupKeyAccess.open
                    // clears the recorded failure only after it opens successfully, so failed must
                    // then be false.
                    SetupImport.selectKey(this, job, "disc", document("replacementkey"));
                    configured = SetupImport.prepare(this, job, control);
                    readKey(job, configured, "disc", 43);
                    require(!SetupKeyAccess.failed(job, "disc"), "Corrected key remains blocked");
                } else if (phase.equals("replacement-restart")) {
                    readKey(job, configured, "disc", 43);
                    require(!new File(job, "input/disc.key").exists(), "Replacement saved key bytes");
                } else if (phase.equals("legacy")) {
                    // Models an interrupted job that still holds old copied keys.
                    flags.edit().clear().putBoolean("revoked", true).commit();
                    // Sixteen bytes of 42 are written to the one path legacyFile accepts,
                    // "input/<role>.key", and the manifest refers to them.
                    byte[] oldKey = new byte[16];
                    Arrays.fill(oldKey, (byte) 42);
                    for (String role : new String[] { "disc", "common" }) {
                        Files.write(new File(job, "input/" + role + ".key").toPath(), oldKey);
                        configured.getJSONObject("input").put(role + "_key", "input/" + role + ".key");
                    }
                    SetupStore.write(mutableManifest, configured);
                    // A "paused" host state makes cleanupCompleted return at once, so the copies
                    // must stay.
                    SetupStore.write(new File(job, "host.json"), new JSONObject().put("state", "paused"));
                    SetupImport.prepare(this, job, control);
                    SetupKeyAccess.cleanupCompleted(job);
                    require(new File(job, "input/disc.key").length() == 16,
                        "Migration lost an interrupted old key");
                } else if (phase.equals("legacy-restart")) {
                    configured = SetupImport.prepare(this, job, control);
                    // SetupKeyAccess.open tries the legacy copy before any URI, so the still-set
                    // "revoked" flag does not block these reads.
                    readKey(job, configured, "disc", 42);
                    readKey(job, configured, "common", 42);
                    require(new File(job, "input/common.key").length() == 16,
                        "Resume lost an old key");
                } else if (phase.equals("legacy-preconfiguration")) {
                    // Without job.json, prepare builds the job again, and both roles must still
                    // read as 42.
                    SetupStore.remove(mutableManifest);
                    configured = SetupImport.prepare(this, job, control);
                    readKey(job, configured, "disc", 42);
                    readKey(job, configured, "common", 42);
                } else if (phase.equals("legacy-complete")) {
                    // A "complete" host state lets cleanupCompleted drop the manifest references
                    // and then delete both copies.
                    SetupStore.write(new File(job, "host.json"), new JSONObject().put("state", "complete"));
                    SetupKeyAccess.cleanupCompleted(job);
                    require(!new File(job, "input/disc.key").exists()
                        && !new File(job, "input/common.key").exists(), "Completed legacy job retained copies");
                } else if (phase.equals("missing-source")) {
                    // With source.json gone, SetupKeyAccess.open finds an empty disc_uri and
                    // throws inside its try. That records disc as lost and throws Missing.
                    SetupStore.remove(new File(job, "source.json"));
                    configured = SetupImport.prepare(this, job, control);
                    try {
                        readKey(job, configured, "disc", 42);
                        throw new IOException("Missing source was ignored");
                    } catch (SetupKeyAccess.Missing expected) {
                        require(SetupKeyAccess.failed(job, "disc"), "Missing source lost recovery state");
                        SetupStore.write(new File(job, "host.json"), new JSONObject().put("state", "failed"));
                    }
                } else if (phase.equals("missing-source-restart")) {
                    SetupImport.prepare(this, job, control);
                    require(SetupKeyAccess.failed(job, "disc"), "Restart lost missing-source recovery state");
                } else if (phase.equals("missing-source-reselect")) {
                    flags.edit().clear().commit();
                    // Choosing the replacement for disc alone must not also create a replacement
                    // for common; common is then chosen on its own.
                    SetupImport.selectKey(this, job, "disc", document("replacementkey"));
                    require(!SetupImport.keyReplacement(job, "common").exists(),
                        "Single key selected both roles");
                    SetupImport.selectKey(this, job, "common", document("replacementkey"));
                    configured = SetupImport.prepare(this, job, control);
                    readKey(job, configured, "disc", 43);
                    readKey(job, configured, "common", 43);
                    require(!new File(job, "input/disc.key").exists(), "Recovery copied key bytes");
                } else throw new IOException("Unknown recovery phase");
                // Reached only when the phase's checks all passed without throwing.
                report.put("passed", true).put("phase", phase);
            } catch (Exception failure) {
                try { report.put("passed", false).put("error", failure.toString()); }
                catch (Exception ignored) {}
            }
            // One report file per phase name keeps the result of each launch separate. A failed
            // write is dropped.
            try { SetupStore.write(new File(getFilesDir(), "setup-key-recovery-" + phase + ".json"), report); }
            catch (Exception ignored) {}
            runOnUiThread(this::finish);
        }, "key-recovery-smoke").start();
    }

    /**
     * The name is used as the document id under the fixture provider's authority.
     */
    private Uri document(String name) {
        return DocumentsContract.buildDocumentUri("org.lanvania.wwhd.import-fixture", name);
    }

    /**
     * Reads the whole key through SetupKeyAccess.open. It expects exactly 16 bytes whose first
     * byte is 42 for the original key or 43 for the replacement.
     */
    private void readKey(File job, JSONObject manifest, String role, int expectedByte) throws Exception {
        try (ParcelFileDescriptor descriptor = SetupKeyAccess.open(this, job, manifest, role);
             ParcelFileDescriptor.AutoCloseInputStream input = new ParcelFileDescriptor.AutoCloseInputStream(descriptor)) {
            byte[] key = input.readAllBytes();
            require(key.length == 16 && key[0] == expectedByte, "Wrong authored key input");
        }
    }

    /**
     * Turns a failed check into an IOException carrying the reason, which ends up in the report's
     * error text.
     */
    private static void require(boolean ok, String reason) throws IOException {
        if (!ok) throw new IOException(reason);
    }
}
