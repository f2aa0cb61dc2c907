/*
 * Tests the shader warm-up screen under Robolectric. It records an active identity under the
 * shader prebuild root and starts the activity with a result path. It then checks the arguments
 * and environment the engine was started with, and writes the progress file to check the
 * percentage shown. Finally it presses Back and checks that the skip record, the result status and
 * the process kill all follow.
 */
package org.lanvania.wwhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ShaderPrepareTest {
    @Test
    public void warmUpShowsProgressAndBackRecordsTheSkip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File root = AndroidUserDirectories.shaderPrebuild(app.getExternalFilesDir(null));
        JSONObject identity = new JSONObject().put("build", "usa-1");
        // The identity written here as active is the one that must come back from skip.json after
        // Back.
        SetupStore.write(new File(root, "active.json"), new JSONObject().put("identity", identity));
        File result = new File(app.getCacheDir(), "warm-result.json");
        ActivityController<ShaderPrepareActivity> c = Robolectric.buildActivity(ShaderPrepareActivity.class,
                new Intent(app, ShaderPrepareActivity.class).putExtra("result", result.getPath())).setup();

        // The report read back from the engine side holds its launch arguments and environment,
        // which the next two checks match; the trailing newline below pins the result path as the
        // last argument.
        String engine = WwhdActivity.nativePerfReport();
        File progress = new File(app.getCacheDir(), "shader-warm-progress.txt");
        assertTrue(engine, engine.contains("arguments: --warm-shaders --shader-prebuild-root " + root
                + " --shader-prebuild-result " + result.getPath() + "\n"));
        assertTrue(engine, engine.contains(" WWHD_NO_AUDIO=1 WWHD_WARM_PROGRESS_FILE=" + progress));

        // Thirty of 120 done gives the 25% checked below, with the trailing word shown in
        // brackets.
        Files.write(progress.toPath(), "30 120 pipelines".getBytes(StandardCharsets.UTF_8));
        // Advances the main looper's clock by 600 ms so that the screen's timed reads run before
        // the text is collected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        String shown = Start.texts(c.get().getWindow().getDecorView(), new StringBuilder()).toString();
        assertTrue(shown, shown.contains("Preparing shaders for this Android device: 25% (pipelines)."));

        c.get().onBackPressed();
        // The lifecycle is taken through destroy before the files are read, so everything the
        // screen writes on leaving is in place.
        c.pause().stop().destroy();
        assertEquals(identity.toString(),
                SetupStore.read(new File(root, "skip.json")).getJSONObject("identity").toString());
        assertEquals("skipped", SetupStore.read(result).getString("status"));
        // The warm-up run ends with its process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
