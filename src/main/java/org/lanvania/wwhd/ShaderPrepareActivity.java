/*
 * Runs the native game in a shader-warming mode and shows its progress over the SDL surface.
 * Before native code starts, loadLibraries turns audio off and points the native side at a
 * progress file in the cache. getArguments adds the warm flag, the prebuild directory and the
 * result path from the intent's "result" extra. While the activity is resumed, a main-thread
 * runnable polls that file and rewrites the overlay. Back marks the run as skipped, and onDestroy
 * then records the skip before ending the process.
 */
package org.lanvania.wwhd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.libsdl.app.SDLActivity;

public final class ShaderPrepareActivity extends WwhdActivity {
    private static final String NOTE = "Preparing shaders for this Android device. " +
            "Back skips this step; shaders can compile during play.";
    /**
     * Bound to the main looper so the polling runnable can update the TextView.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView note;
    /**
     * Set only by Back, so finishing any other way writes no skip record.
     */
    private boolean explicitlySkipped;

    private File progressFile() {
        return new File(getCacheDir(), "shader-warm-progress.txt");
    }

    @Override
    public void loadLibraries() {
        super.loadLibraries();
        SDLActivity.nativeSetenv("WWHD_NO_AUDIO", "1");
        // Deleted first so a count left from an earlier run is not shown before the native side
        // writes a new one.
        progressFile().delete();
        SDLActivity.nativeSetenv("WWHD_WARM_PROGRESS_FILE",
                progressFile().getAbsolutePath());
    }

    private final Runnable showProgress = new Runnable() {
        @Override public void run() {
            try {
                // Expects "done total [label]": "37 150 pipeline" gives 100*37/150 = 24 by integer
                // division and shows "24% (pipeline)"; a missing or unparsable file keeps the last
                // text.
                String[] line = new String(Files.readAllBytes(progressFile().toPath()),
                        StandardCharsets.UTF_8).trim().split(" ", 3);
                long done = Long.parseLong(line[0]), total = Long.parseLong(line[1]);
                if (total > 0 && note != null)
                    note.setText("Preparing shaders for this Android device: " +
                            (100 * done / total) + "%" + (line.length > 2 ? " (" + line[2] + ")" : "") +
                            ". Back skips this step; shaders can compile during play.");
            } catch (Exception ignored) {}
            // Reschedules itself even after a read failure, until onPause removes it.
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(showProgress);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(showProgress);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The overlay is added only when the SDL layout exists, which is why showProgress checks
        // note for null.
        if (mLayout != null) {
            note = new TextView(this);
            note.setText(NOTE);
            note.setTextColor(0xffffffff);
            note.setBackgroundColor(0xcc000000);
            note.setPadding(24, 24, 24, 24);
            mLayout.addView(note, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected boolean retainNativeSessionOnRecreation() {
        return false;
    }

    @Override
    protected String[] getArguments() {
        ArrayList<String> arguments = new ArrayList<>(Arrays.asList(super.getArguments()));
        arguments.add("--warm-shaders");
        arguments.add("--shader-prebuild-root");
        arguments.add(new File(shaderUserDirectory(), "shader-prebuild").getAbsolutePath());
        arguments.add("--shader-prebuild-result");
        arguments.add(getIntent().getStringExtra("result"));
        return arguments.toArray(new String[0]);
    }

    @Override
    public void onBackPressed() {
        explicitlySkipped = true;
        finish();
    }

    @Override
    protected void onDestroy() {
        // Failures such as active.json lacking an "identity" object are swallowed, so
        // super.onDestroy and the process kill still run.
        try {
            String resultPath = getIntent().getStringExtra("result");
            // A result file the native side has already written is left untouched.
            if (explicitlySkipped && resultPath != null && !new File(resultPath).isFile()) {
                File prebuildRoot = new File(shaderUserDirectory(), "shader-prebuild");
                JSONObject active = SetupStore.read(new File(prebuildRoot, "active.json"));
                SetupStore.write(new File(prebuildRoot, "skip.json"),
                        new JSONObject().put("schema", 1)
                                .put("identity", active.getJSONObject("identity"))
                                .put("launch", active.optJSONObject("launch")));
                new File(prebuildRoot, "rebuild.request").delete();
                SetupStore.write(new File(resultPath), new JSONObject()
                        .put("schema", 1).put("status", "skipped")
                        .put("message", "Shader preparation closed; the game can compile during play"));
            }
        } catch (Exception ignored) {}
        super.onDestroy();
        // Ends the whole process, native state included, once teardown is done.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
