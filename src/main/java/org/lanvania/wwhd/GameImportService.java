package org.lanvania.wwhd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns a chosen image into an installed game, entirely on the device.
 *
 * The work runs in a foreground service rather than an activity so it
 * survives the activity being destroyed.
 *
 * The game lands in a staging directory, and is moved over the live one only
 * after its executable has been matched against the expected build. A wrong
 * build is reported and rejected before anything is installed from it.
 */
public class GameImportService extends Service {

    static final String ACTION_START = "org.lanvania.wwhd.IMPORT_START";
    static final String ACTION_CANCEL = "org.lanvania.wwhd.IMPORT_CANCEL";
    static final String EXTRA_IMAGE = "image";
    static final String EXTRA_KEYS = "keys";
    static final String EXTRA_NAME = "name";

    enum State {
        IDLE,
        RUNNING,
        DONE,
        FAILED,
        CANCELLED
    }

    private static final String CHANNEL = "import";
    private static final int NOTIFICATION = 77;

    /** A snapshot of the import's progress; the UI receives these through listeners. */
    static final class Status {
        final State state;
        final String step;
        final long done;
        final long total;
        final String error;

        Status(State state, String step, long done, long total, String error) {
            this.state = state;
            this.step = step;
            this.done = done;
            this.total = total;
            this.error = error;
        }

        float fraction() {
            // For example, done 3 of total 4 gives 0.75. A total of 0 or -1 gives -1, which means
            // unknown.
            return total > 0 ? Math.min(1f, (float) done / (float) total) : -1f;
        }
    }

    interface Listener {
        void changed(Status s);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * This lives outside any service instance, so the UI can read the last result after the
     * service has stopped.
     */
    private static volatile Status status = new Status(State.IDLE, "", 0, 0, null);
    private static final List<Listener> LISTENERS = new ArrayList<>();

    static Status status() { return status; }

    static void listen(Listener l) {
        synchronized (LISTENERS) { LISTENERS.add(l); }
        // The current state is delivered at once, on the caller's thread. Later updates arrive on
        // the main thread.
        l.changed(status);
    }

    static void unlisten(Listener l) {
        synchronized (LISTENERS) { LISTENERS.remove(l); }
    }

    /** Return a finished or failed result to the idle state. */
    static void acknowledge() {
        // No listener is told of this change. Only status() reflects it.
        if (status.state != State.RUNNING) {
            status = new Status(State.IDLE, "", 0, 0, null);
        }
    }

    private static void publish(Status s) {
        // Status is set before the post, so status() is already current when listeners run.
        status = s;
        MAIN.post(() -> {
            List<Listener> copy;
            synchronized (LISTENERS) {
                // Listeners are called on a copy, so one may unlisten inside its callback.
                copy = new ArrayList<>(LISTENERS);
            }
            for (Listener l : copy) l.changed(s);
        });
    }

    /** Saves the request so it can be resumed later, then starts the service. */
    static void start(Context c, Uri image, List<Uri> keys, String name) {
        StringBuilder k = new StringBuilder();
        // Keys are joined one per line. onStartCommand splits them back and skips blank lines, so
        // an empty list means no keys.
        for (Uri u : keys) k.append(u).append('\n');
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The commit is synchronous, so the request is on disk before the service starts and
        // pending sees it even if the process dies at once.
        p.edit()
                .putString(EXTRA_IMAGE, image.toString())
                .putString(EXTRA_KEYS, k.toString())
                .putString(EXTRA_NAME, name)
                .commit();
        Intent i = new Intent(c, GameImportService.class)
                .setAction(ACTION_START)
                .putExtra(EXTRA_IMAGE, image.toString())
                .putExtra(EXTRA_KEYS, k.toString())
                .putExtra(EXTRA_NAME, name);
        c.startForegroundService(i);
    }

    /** An import is pending and has not finished. */
    static boolean pending(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(EXTRA_IMAGE);
    }

    /** Start a pending import from the saved request. */
    static void resume(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String image = p.getString(EXTRA_IMAGE, null);
        if (image == null) return;
        Intent i = new Intent(c, GameImportService.class)
                .setAction(ACTION_START)
                .putExtra(EXTRA_IMAGE, image)
                .putExtra(EXTRA_KEYS, p.getString(EXTRA_KEYS, ""))
                .putExtra(EXTRA_NAME, p.getString(EXTRA_NAME, ""));
        c.startForegroundService(i);
    }

    /** Drop the saved request. */
    static void forget(Context c) {
        // This clears every entry in the "import" preferences, not only the three request keys.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }

    private static final String PREFS = "import";

    static void cancel(Context c) {
        // This is a plain start, so the service is not obliged to call startForeground for a
        // cancel.
        c.startService(new Intent(c, GameImportService.class).setAction(ACTION_CANCEL));
    }

    /** Free space required beyond the game's own size, so extraction can't fill the disk. */
    private static final long SPACE_MARGIN = 128L << 20;
    /** Largest accepted key file. */
    private static final long KEY_FILE_LIMIT = 4L << 20;

    private Thread worker;
    private PowerManager.WakeLock wake;
    private volatile boolean cancelled;
    /** Set when the service is destroyed, so an interrupted import is resumed rather than dropped. */
    private volatile boolean stopping;
    private long lastNotified;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_CANCEL.equals(action)) {
            // Tearing the service down would kill the decrypt. Flag it instead
            // so the native pass stops on its own.
            cancelled = true;
            GameImportNative.setCancelled(true);
            // With no worker there is nothing to wait for. Otherwise the worker's own finish stops
            // the service.
            if (worker == null) stopSelf();
            return START_NOT_STICKY;
        }
        // Entering the foreground state must happen promptly after a start
        // request; a service that is only told to stop is allowed not to.
        startForeground(NOTIFICATION,
                notification(getString(R.string.import_notify_title),
                        getString(R.string.import_step_prepare), -1),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);

        // A start while an import is already running only re-enters the foreground. The new
        // request is ignored and the running import continues with its own arguments.
        if (worker != null) return START_REDELIVER_INTENT;

        String image = intent != null ? intent.getStringExtra(EXTRA_IMAGE) : null;
        if (image == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Uri imageUri = Uri.parse(image);
        List<Uri> keyUris = new ArrayList<>();
        for (String k : (intent.getStringExtra(EXTRA_KEYS) == null
                ? new String[0] : intent.getStringExtra(EXTRA_KEYS).split("\n"))) {
            if (!k.trim().isEmpty()) keyUris.add(Uri.parse(k.trim()));
        }
        String name = intent.getStringExtra(EXTRA_NAME);

        cancelled = false;
        // Both flags are reset for a new run, because an earlier cancel or onDestroy leaves the
        // native flag set.
        GameImportNative.setCancelled(false);
        wake = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sm3dw:import");
        // The wake lock times out after 4 hours (14,400,000 ms), so it can't be held forever if
        // finished never runs.
        wake.acquire(4 * 60 * 60 * 1000L);

        worker = new Thread(() -> {
            run(imageUri, keyUris, name != null ? name : "");
            // finished runs on the main thread, the same thread that reads and writes worker in
            // onStartCommand.
            MAIN.post(this::finished);
        }, "game-import");
        worker.start();
        return START_REDELIVER_INTENT;
    }

    private void finished() {
        worker = null;
        if (wake != null && wake.isHeld()) wake.release();
        Status s = status;
        // Keep a result worth reading; drop the ongoing progress notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
        if (s.state == State.DONE || s.state == State.FAILED) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.notify(NOTIFICATION + 1, notification(
                    getString(s.state == State.DONE
                            ? R.string.import_notify_done
                            : R.string.import_notify_failed),
                    s.state == State.DONE
                            ? getString(R.string.import_notify_done_text)
                            : s.error,
                    -2));
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Torn down by the system rather than by the user: ask the native pass
        // to stop promptly and keep the saved request so the import can be
        // resumed.
        if (worker != null) {
            // Only stopping is set, not cancelled. The catch in run then keeps the staging copy
            // and the saved request.
            stopping = true;
            GameImportNative.setCancelled(true);
        }
        if (wake != null && wake.isHeld()) wake.release();
        super.onDestroy();
    }

    private void run(Uri imageUri, List<Uri> keyUris, String name) {
        publish(new Status(State.RUNNING, getString(R.string.import_step_prepare), 0, -1, null));
        Log.i("sm3dw-import", "import of " + name + " (" + keyUris.size() + " key file(s))");
        File staging = M3dwGame.stagingDir(this);
        try (ParcelFileDescriptor pfd = open(imageUri)) {
            byte[][] keys = readKeys(keyUris);

            // The extractor reads by path; a descriptor it can borrow is the way
            // it gets one for content held by something else.
            String path = "/proc/self/fd/" + pfd.getFd();
            M3dwGame.Build want = M3dwGame.expected(this);

            // The result array holds the code at [0], native text at [1], format at [2], title at
            // [3], file count at [4] and total size at [5].
            String[] info = GameImportNative.inspect(path, keys,
                    want != null ? want.titleId : "");
            check(info, keyUris.isEmpty());
            String title = info[3];
            long size = Long.parseLong(info[5]);
            Log.i("sm3dw-import", "format " + info[2] + ", title " + title + ", "
                    + info[4] + " files, " + size + " bytes");

            // A different game or region fails here, before anything is written.
            if (want != null && !want.titleId.equalsIgnoreCase(title)) {
                String region = M3dwGame.regionOf(title);
                throw new Problem(getString(R.string.import_err_title,
                        region != null ? region : title, want.label));
            }

            // The staging copy must come from the input we were given. A changed
            // image or size would otherwise leave the previous files in place
            // while claiming this input as their source.
            String source = imageUri + "|" + pfd.getStatSize();
            File sourceFile = new File(staging, ".source");
            if (staging.exists() && !source.equals(readText(sourceFile))) {
                M3dwGame.deleteTree(staging);
            }
            if (!staging.isDirectory() && !staging.mkdirs()) {
                throw new Problem(getString(R.string.import_err_write));
            }
            // The marker is written before extraction, so a resumed run over the same input keeps
            // the partial files.
            writeText(sourceFile, source);

            // The archive plus what extraction will add must fit alongside what
            // is already there. Checked against free space rather than assumed.
            long present = sizeOf(staging);
            long free = new StatFs(staging.getPath()).getAvailableBytes();
            // For example, size 10e9 with 4e9 already staged needs 6e9 + 134,217,728 free, which
            // shows as "6.1 GB". When more is staged than the game's size, the requirement can
            // drop below the margin.
            if (size - present + SPACE_MARGIN > free) {
                // keep=true leaves the staged files, because a lack of space says nothing against
                // them.
                throw new Problem(getString(R.string.import_err_space,
                        gb(size - present + SPACE_MARGIN), gb(free)), true);
            }

            // The program itself first, so the build can be identified before
            // the rest of the game spends the storage on it.
            extract(path, keys, want, staging, new String[]{"code/*"}, false,
                    R.string.import_step_code, keyUris.isEmpty());

            // Identify the build by the hash of its executable.
            publish(new Status(State.RUNNING, getString(R.string.import_step_check), 0, -1, null));
            File rpx = new File(staging, "code/" + M3dwGame.RPX);
            if (!rpx.isFile()) throw new Problem(getString(R.string.import_err_norpx));
            String expected = M3dwGame.expectedSha256(this);
            String got = M3dwGame.sha256(rpx);
            // An empty expected hash skips the build check entirely.
            if (!expected.isEmpty() && !expected.equals(got)) {
                String known = null;
                for (M3dwGame.Build b : M3dwGame.KNOWN) {
                    // There is no break, so if several builds share a hash, the last one wins.
                    if (b.rpxSha256.equals(got)) known = b.label;
                }
                M3dwGame.deleteTree(staging);
                throw new Problem(known != null
                        ? getString(R.string.import_err_build_known, known,
                                want != null ? want.label : expected.substring(0, 12))
                        : getString(R.string.import_err_build));
            }

            // An empty filter extracts everything. Hash verification runs only for the "wua"
            // format.
            extract(path, keys, want, staging, new String[0], "wua".equals(info[2]),
                    R.string.import_step_extract, keyUris.isEmpty());

            // Move the finished tree over the live one only now.
            publish(new Status(State.RUNNING, getString(R.string.import_step_finish), 0, -1, null));
            swap(staging);
            forget(this);
            Log.i("sm3dw-import", "import complete");
            publish(new Status(State.DONE, getString(R.string.import_done), 1, 1, null));
        } catch (Problem p) {
            // Cancelled is checked before stopping, so a user cancel discards the staging copy
            // even during teardown.
            if (cancelled) {
                cancelledNow(staging);
                return;
            }
            if (stopping) {
                // Torn down rather than cancelled. Leave the staging copy and
                // the saved request so the import can be resumed.
                publish(new Status(State.IDLE, "", 0, 0, null));
                return;
            }
            forget(this);
            if (!p.keep) M3dwGame.deleteTree(staging);
            Log.w("sm3dw-import", "import failed: " + p.getMessage());
            publish(new Status(State.FAILED, "", 0, 0, p.getMessage()));
        } catch (IOException | RuntimeException e) {
            if (cancelled) {
                cancelledNow(staging);
                return;
            }
            Log.w("sm3dw-import", "import failed", e);
            publish(new Status(State.FAILED, "", 0, 0,
                    getString(R.string.import_err_read,
                            String.valueOf(e.getMessage()))));
        }
    }

    private void cancelledNow(File staging) {
        forget(this);
        M3dwGame.deleteTree(staging);
        publish(new Status(State.CANCELLED, "", 0, 0, null));
    }

    /** Something worth saying to the user, rather than an exception type. */
    private static final class Problem extends Exception {
        final boolean keep;
        Problem(String message) { this(message, false); }
        Problem(String message, boolean keep) { super(message); this.keep = keep; }
    }

    private ParcelFileDescriptor open(Uri uri) throws Problem {
        try {
            ParcelFileDescriptor p = getContentResolver().openFileDescriptor(uri, "r");
            if (p == null) throw new Problem(getString(R.string.import_err_open));
            return p;
        } catch (IOException | SecurityException e) {
            throw new Problem(getString(R.string.import_err_open));
        }
    }

    /** Key files are small; reading them whole is right. */
    private byte[][] readKeys(List<Uri> uris) throws Problem {
        byte[][] out = new byte[uris.size()][];
        for (int i = 0; i < uris.size(); i++) {
            try (InputStream in = getContentResolver().openInputStream(uris.get(i))) {
                if (in == null) throw new IOException("null stream");
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] chunk = new byte[16384];
                int n;
                // The size is checked before writing, so a file of exactly 4,194,304 bytes is
                // accepted.
                while ((n = in.read(chunk)) > 0) {
                    if (b.size() + n > KEY_FILE_LIMIT) {
                        throw new Problem(getString(R.string.import_err_keyfile));
                    }
                    b.write(chunk, 0, n);
                }
                out[i] = b.toByteArray();
            } catch (IOException | SecurityException e) {
                throw new Problem(getString(R.string.import_err_keyopen));
            }
        }
        return out;
    }

    /** Map an extractor code to a message. Never shows the native text. */
    private void check(String[] r, boolean nokeys) throws Problem {
        // A non-numeric code throws NumberFormatException, which run reports as a read error.
        int code = Integer.parseInt(r[0]);
        if (code == 0) return;
        Log.w("sm3dw-import", "extractor code " + code + ": " + r[1]);
        switch (code) {
            case 3:
                throw new Problem(getString(nokeys
                        ? R.string.import_err_needkeys : R.string.import_err_disckey));
            case 5:
            case 6:
                throw new Problem(getString(R.string.import_err_commonkey));
            case 9:
                // A write error keeps the staging copy, like a lack of space.
                throw new Problem(getString(R.string.import_err_write), true);
            case 10:
                throw new Problem(getString(R.string.import_err_notitle));
            case 8:
                throw new Problem(getString(R.string.import_err_damaged));
            case 11:
                // Handled by the callers, which check the cancel flag.
                throw new Problem("cancelled");
            default:
                throw new Problem(getString(R.string.import_err_format));
        }
    }

    private void extract(String path, byte[][] keys, M3dwGame.Build want, File out,
                         String[] only, boolean verify, int stepRes, boolean nokeys)
            throws Problem {
        String step = getString(stepRes);
        publish(new Status(State.RUNNING, step, 0, -1, null));
        // The step flips while the hashes are checked, so the user is not left
        // watching a progress bar that has silently stopped meaning anything.
        String verifying = getString(R.string.import_step_verify);
        String[] r = GameImportNative.extract(path, keys,
                want != null ? want.titleId : "", out.getPath(), only, verify,
                (phase, done, total) -> {
                    Status s = new Status(State.RUNNING, phase == 1 ? verifying : step, done, total, null);
                    publish(s);
                    long now = System.currentTimeMillis();
                    // Listeners get every callback, but the notification is refreshed at most once
                    // a second. lastNotified is only touched on the worker thread.
                    if (now - lastNotified > 1000) {
                        lastNotified = now;
                        getSystemService(NotificationManager.class).notify(NOTIFICATION,
                                notification(getString(R.string.import_notify_title), s.step,
                                        s.total > 0 ? (int) Math.round(s.fraction() * 100) : -1));
                    }
                });
        check(r, nokeys);
    }

    private void swap(File staging) throws Problem {
        File game = M3dwGame.gameDir(this);
        File old = new File(game.getParentFile(), "game.old");
        // Any game.old left from an earlier run is cleared so the rename below can take its name.
        M3dwGame.deleteTree(old);
        // The shader cache lives inside the directory being replaced, so it is
        // moved into the new tree before the swap.
        File cache = new File(game, "shadercache");
        File keep = new File(staging, "shadercache");
        // A cache already in staging is left alone. Failing to move it is logged, not fatal.
        if (cache.isDirectory() && !keep.exists() && !cache.renameTo(keep)) {
            Log.w("sm3dw-import", "shader cache not carried over");
        }
        // The marker belongs to staging only, so it is removed before the tree goes live.
        new File(staging, ".source").delete();
        if (game.exists() && !game.renameTo(old)) {
            throw new Problem(getString(R.string.import_err_write));
        }
        if (!staging.renameTo(game)) {
            // Put the old one back rather than leaving the device with neither.
            old.renameTo(game);
            throw new Problem(getString(R.string.import_err_write));
        }
        M3dwGame.deleteTree(old);
    }

    private static long sizeOf(File f) {
        // A missing or unreadable directory has null listFiles and counts as 0.
        if (f.isFile()) return f.length();
        long n = 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) n += sizeOf(k);
        return n;
    }

    private static String gb(long bytes) {
        // These are decimal gigabytes, so 6,134,217,728 bytes shows as "6.1 GB".
        return String.format(Locale.ROOT, "%.1f GB", bytes / 1e9);
    }

    private static String readText(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static void writeText(File f, String s) throws Problem {
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(s.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new Problem(e.getMessage());
        }
    }

    private Notification notification(String title, String text, int progress) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, getString(R.string.import_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        // A tap returns to the setup screen, which shows where the import stands.
        Intent open = new Intent(this, GameSetupActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent tap = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(tap)
                .setOnlyAlertOnce(true);
        // Progress 0 to 100 gives a determinate bar, -1 an indeterminate one, and -2 or lower a
        // finished result.
        if (progress >= -1) {
            // -1 is indeterminate, so the bar animates instead of sitting empty.
            b.setOngoing(true).setProgress(100, Math.max(0, progress), progress < 0);
            // Cancellable from the shade too, not only inside the app.
            PendingIntent stop = PendingIntent.getService(this, 1,
                    new Intent(this, GameImportService.class).setAction(ACTION_CANCEL),
                    PendingIntent.FLAG_IMMUTABLE);
            b.addAction(new Notification.Action.Builder(
                    null, getString(R.string.import_cancel), stop).build());
        } else {
            b.setAutoCancel(true).setSmallIcon(android.R.drawable.stat_sys_download_done);
        }
        return b.build();
    }
}
