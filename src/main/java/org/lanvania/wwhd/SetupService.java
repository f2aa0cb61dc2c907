/*
 * Runs a subclass's build for one setup job on a background thread and records the host state in
 * host.json beside job.json. onStartCommand writes running, calls executeBuild, then writes
 * complete and cleans up the job's key access, or writes failed with the exception text. The
 * service stops that start id either way. executePythonBuild is a helper a subclass can call from
 * executeBuild to run a bundled Python module.
 */
package org.lanvania.wwhd;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

/**
 * Runs a setup job's build off the main thread and records the host state in the job's host.json.
 * Started with the path of the job's job.json in the extra "configuration".
 */
public abstract class SetupService extends Service {
    protected abstract void executeBuild(File configuration) throws Exception;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        File configuration = new File(intent.getStringExtra("configuration"));
        // getParentFile gives the job folder, so the extra must be the path of a file inside it.
        File job = configuration.getParentFile();
        File host = new File(job, "host.json");
        new Thread(() -> {
            try {
                SetupStore.write(host, new JSONObject().put("state", "running"));
                executeBuild(configuration);
                SetupStore.write(host, new JSONObject().put("state", "complete"));
                SetupKeyAccess.cleanupCompleted(job);
            } catch (Exception failure) {
                try { SetupStore.write(host, new JSONObject().put("state", "failed").put("message", failure.toString())); }
                catch (Exception ignored) {}
            }
            stopSelf(startId);
        }, "setup-service").start();
        // START_NOT_STICKY means a killed process is not restarted to redo the job, and host.json
        // may then still read running.
        return START_NOT_STICKY;
    }

    /**
     * Installs the app's Python build (the assets' python/) into files/python, replacing what is there, then runs an
     * entry of it on the configuration; output goes to build.log.
     */
    protected void executePythonBuild(String entry, File configuration) throws Exception {
        File python = new File(getFilesDir(), "python");
        python.mkdirs();
        for (String name : getAssets().list("python")) {
            try (InputStream in = getAssets().open("python/" + name)) {
                // Each listed name is copied as a single file, overwriting any file of the same
                // name left by an earlier run.
                Files.copy(in, new File(python, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        ProcessBuilder builder = new ProcessBuilder("python3", "-m", entry, configuration.getPath())
            .redirectErrorStream(true)
            .redirectOutput(new File(configuration.getParentFile(), "build.log"));
        builder.environment().put("PYTHONPATH", python.getPath());
        // waitFor blocks the worker thread until the process ends. A nonzero exit becomes an
        // IOException, which onStartCommand records as failed when this runs inside executeBuild.
        int exit = builder.start().waitFor();
        if (exit != 0) throw new IOException("Python build " + entry + " exited with " + exit);
    }
}
