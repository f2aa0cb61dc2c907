/*
 * Runs each phase of the key-recovery smoke activity in order and asserts on the JSON report each
 * phase writes. All phases share the application's files, so each builds on what the earlier ones
 * left. "prepare" and "restart" run a second time to give the final "moved" phase a fresh job.
 */
package org.lanvania.wwhd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupKeyRecoveryTest {
    @Test
    public void everyPhasePassesInOrder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The harness order; then "moved" in place of "revoked" on a freshly prepared job.
        for (String phase : new String[] { "prepare", "restart", "revoked", "lost-restart", "reselect",
            "replacement-restart", "legacy", "legacy-restart", "legacy-preconfiguration", "legacy-complete",
            "missing-source", "missing-source-restart", "missing-source-reselect", "prepare", "restart", "moved" }) {
            // Each phase is a new activity that receives its name in the phase extra.
            Activity activity = Robolectric.buildActivity(SetupKeyRecoverySmokeActivity.class,
                new Intent(app, SetupKeyRecoverySmokeActivity.class).putExtra("phase", phase)).setup().get();
            // The phase works on a background thread, writes its report, then finishes on the UI thread.
            for (int i = 0; i < 6000 && !activity.isFinishing(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The report file is named after its phase. If passed is not true, the failure message
            // shows the phase and the whole report.
            JSONObject report = SetupStore.read(new File(app.getFilesDir(), "setup-key-recovery-" + phase + ".json"));
            assertTrue(phase + ": " + report, report.getBoolean("passed"));
        }
    }
}
