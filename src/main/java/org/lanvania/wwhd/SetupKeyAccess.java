package org.lanvania.wwhd;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/** Resolves host-local legacy key copies and URI-held key selections. */
public final class SetupKeyAccess {
    private SetupKeyAccess() {}

    /** A user-actionable missing-key failure. */
    public static final class Missing extends IOException {
        Missing(String role) {
            super((role.equals("disc") ? "Disc" : "Common") + " key: choose the key again. Access to the selected file was lost.");
        }
    }

    /** Rejects a manifest entry unless it is the one copied-key path this host may read. */
    static File legacyFile(File job, JSONObject input, String role) throws Exception {
        // Only the exact path input/<role>.key is accepted; any other non-empty entry throws
        // instead of falling back to the selected URI.
        String relative = input.optString(role + "_key");
        if (relative.isEmpty()) return null;
        if (!relative.equals("input/" + role + ".key")) throw new IOException("Invalid private key destination");
        File file = new File(job, relative);
        // The canonical path must equal the job's canonical directory joined with the relative
        // path, so a link under the job that redirects the key file fails here.
        if (!file.getCanonicalPath().equals(new File(job.getCanonicalFile(), relative).getPath())) {
            throw new IOException("Invalid private key destination");
        }
        // A valid entry whose copy is gone returns null, and open then uses the URI selection.
        return file.isFile() ? file : null;
    }

    /** Opens a role's key from a legacy copy or from the selected document URI. */
    public static ParcelFileDescriptor open(Context context, File job, JSONObject manifest, String role)
            throws Exception {
        JSONObject input = manifest.getJSONObject("input");
        File legacy = legacyFile(job, input, role);
        // A legacy copy always wins over a URI selection for the same role.
        if (legacy != null) return ParcelFileDescriptor.open(legacy, ParcelFileDescriptor.MODE_READ_ONLY);
        File persisted = new File(job, "source.json");
        // Without source.json the URI is empty, which is recorded as lost access below rather than
        // reported as a different error.
        JSONObject source = persisted.isFile() ? SetupStore.read(persisted) : new JSONObject();
        String uri = source.optString(role + "_uri");
        ParcelFileDescriptor descriptor;
        try {
            if (uri.isEmpty()) throw new IOException("No key selection");
            descriptor = context.getContentResolver()
                .openFileDescriptor(Uri.parse(uri), "r");
            if (descriptor == null) throw new IOException("No key descriptor");
        } catch (SecurityException | IOException | IllegalArgumentException lost) {
            // Persist the lost access so a restart asks for reselection instead of retrying.
            File access = new File(job, "key-access.json");
            // A new access file starts with schema 1; existing role flags are kept.
            JSONObject state = access.isFile() ? SetupStore.read(access) : new JSONObject().put("schema", 1);
            for (String failedRole : SetupKeyRecoveryPolicy.lostKeys(role, uri,
                source.optString(SetupKeyRecoveryPolicy.other(role) + "_uri"))) {
                // A role still backed by a legacy copy is never marked lost, even when it shares
                // the failed URI.
                if (legacyFile(job, input, failedRole) == null) state.put(failedRole, true);
            }
            SetupStore.write(access, state);
            // Every cause ends as the same actionable Missing error; the underlying exception is
            // not attached.
            throw new Missing(role);
        }
        // Cleared only after the selected document opens again. A failure to clear is not a lost
        // key, and the opened descriptor is closed before the error is passed on.
        try {
            clearFailure(job, role);
        } catch (Exception error) {
            descriptor.close();
            throw error;
        }
        return descriptor;
    }

    /** Whether access to the role's key was recorded as lost. */
    public static boolean failed(File job, String role) throws Exception {
        File access = new File(job, "key-access.json");
        return access.isFile() && SetupStore.read(access).optBoolean(role);
    }

    /** Clears the recorded access loss for one role. */
    public static void clearFailure(File job, String role) throws Exception {
        clearFailures(job, new String[] {role});
    }

    /** Clears the recorded access loss for the given roles. */
    public static void clearFailures(File job, String[] roles) throws Exception {
        File access = new File(job, "key-access.json");
        // With no access file there is nothing recorded, and none is created.
        if (!access.isFile()) return;
        JSONObject state = SetupStore.read(access);
        for (String role : roles) state.remove(role);
        SetupStore.write(access, state);
    }

    /** Removes legacy key copies once the host reports the job complete. */
    public static void cleanupCompleted(File job) throws Exception {
        File host = new File(job, "host.json");
        // Only "complete" removes copies; paused or failed jobs keep them for resume.
        if (!host.isFile() || !SetupStore.read(host).optString("state").equals("complete")) return;
        File file = new File(job, "job.json");
        JSONObject manifest = SetupStore.read(file);
        JSONObject input = manifest.getJSONObject("input");
        // Drop the manifest references before deleting the copies.
        for (String role : new String[] {"disc", "common"}) input.remove(role + "_key");
        SetupStore.write(file, manifest);

        for (String role : new String[] {"disc", "common"}) {
            // The partial import data for each role is removed along with its copy.
            SetupStore.remove(new File(job, "input/" + role + ".key"));
            SetupStore.remove(new File(job, "import-partial/" + role));
        }
    }
}
