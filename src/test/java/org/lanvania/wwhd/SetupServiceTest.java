/*
 * Robolectric test of the setup service on a synthetic job. SetupImport.prepare writes the job,
 * SyntheticSetupService builds it in the background, and the test reads the host.json left beside
 * the job file. A successful build must delete the copied key file and its manifest entry. A bare
 * configuration must end in a failed state with the exit status in its message.
 */
package org.lanvania.wwhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class SetupServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service on a configuration and waits until it stops; gives the job's host.json. */
    private JSONObject build(File configuration) throws Exception {
        // startCommand(0, 1) delivers the intent with start id 1. The service stopping itself is
        // the only end signal, polled every 10 ms for up to about a minute.
        ShadowService service = shadowOf(Robolectric.buildService(SyntheticSetupService.class,
            new Intent().putExtra("configuration", configuration.getPath())).create().startCommand(0, 1).get());
        for (int i = 0; i < 6000 && !service.isStoppedBySelf(); i++) Thread.sleep(10);
        assertTrue(service.isStoppedBySelf());
        return SetupStore.read(new File(configuration.getParentFile(), "host.json"));
    }

    @Test
    public void syntheticBuildCompletesAndDropsOldKeyCopiesOrFails() throws Exception {
        // An interrupted older job that still holds a copied key.
        File job = new File(app.getNoBackupFilesDir(), "job");
        new File(job, "input").mkdirs();
        // A 16-byte key file in input/, as an interrupted older job would leave it.
        Files.write(new File(job, "input/disc.key").toPath(), new byte[16]);
        // A Control that ignores progress and checkpoints. prepare must record the key's relative
        // path in the manifest's input object.
        JSONObject manifest = SetupImport.prepare(app, job, new SetupImport.Control() {
            public void progress(long phase, long total, int base, int assets) {}
            public void checkpoint() {}
        });
        assertEquals("input/disc.key", manifest.getJSONObject("input").getString("disc_key"));
        assertEquals("complete", build(new File(job, "job.json")).getString("state"));
        assertFalse(new File(job, "input/disc.key").exists());
        assertFalse(SetupStore.read(new File(job, "job.json")).getJSONObject("input").has("disc_key"));
        // The build log must contain "accepted".
        assertTrue(new String(Files.readAllBytes(new File(job, "build.log").toPath())).contains("accepted"));

        File refused = new File(app.getNoBackupFilesDir(), "refused/job.json");
        // A job file holding only schema 1 must make the build fail, with "exited with 1" in the
        // host message.
        SetupStore.write(refused, new JSONObject().put("schema", 1));
        JSONObject host = build(refused);
        assertEquals("failed", host.getString("state"));
        assertTrue(host.toString(), host.getString("message").contains("exited with 1"));
    }
}
