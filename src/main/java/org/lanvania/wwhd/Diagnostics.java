/*
 * Packs a diagnostic report into one zip in the given directory, and copy can stream such a zip to
 * a content Uri. build drives the work: it clears earlier report zips, then writes each entry in
 * turn. It uses text to store a string as UTF-8, or tail to store the last bytes of a log file.
 * The section builders (device, vulkanLines, logcat, exits, settings, caches) each return a
 * finished string and never touch the zip themselves. Most log, trace and file text passes through
 * redact, so home-directory account names are replaced before they are stored.
 */
package org.lanvania.wwhd;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Diagnostics {
    /**
     * Caps both the line count passed to logcat's -t and the number of wwhd.log lines that
     * vulkanLines scans.
     */
    static final int LOGCAT_LINES = 20000;
    /**
     * 8L << 20 is 8 MiB, the most bytes tail keeps from the end of each log.
     */
    static final long LOG_TAIL = 8L << 20;
    /**
     * Only the newest this many crash-*.log files are added.
     */
    static final int CRASH_LOGS = 20;
    /**
     * 1L << 20 is 1 MiB; whole skips larger files entirely rather than cutting them.
     */
    static final long WHOLE_MAX = 1L << 20;
    /**
     * Matches, case-insensitively, a Unix or macOS home prefix or a Windows drive Users folder
     * with either slash, plus the next path segment; for example /home/name/save becomes ~/save.
     */
    private static final Pattern HOME =
        Pattern.compile("(?i)(/home/|/Users/|[a-z]:[\\\\/]Users[\\\\/])[^/\\\\\\s\"']+");

    private Diagnostics() {}

    /**
     * The stamp has minute precision, and the prefix must stay in step with the filter in build
     * that deletes earlier reports.
     */
    static String fileName(Date now) {
        return "sm3dw-diagnostico-"
            + new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(now) + ".zip";
    }

    static File build(Context context, File dir, String perfReport) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // Removes earlier reports before writing the new one, so the directory does not gain a zip
        // per run; a failed delete is ignored.
        File[] old = dir.listFiles((d, n) -> n.startsWith("sm3dw-diagnostico-") && n.endsWith(".zip"));
        if (old != null) for (File f : old) f.delete();
        File zip = new File(dir, fileName(new Date()));
        File external = context.getExternalFilesDir(null);
        // captures is null when external storage is unavailable, and each use below checks for
        // that.
        File captures = external == null ? null : new File(external, "captures");
        // Closing the stream at the end of this block writes the zip's central directory, so the
        // file is a complete zip only after the block ends.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            text(out, "device.txt", device(context));
            // A null perfReport gets a placeholder, so the entry is still present.
            text(out, "perf_report.txt", perfReport != null
                ? redact(perfReport) : "(the game is not running)\n");
            text(out, "vulkan.txt", vulkanLines(captures));
            // tail writes nothing for a missing or empty file, so these entries can be absent from
            // the zip.
            tail(out, "wwhd.log", captures == null ? null : new File(captures, "wwhd.log"), LOG_TAIL);
            tail(out, "wwhd-previous.log",
                captures != null ? new File(captures, "wwhd-previous.log") : null, LOG_TAIL);
            File[] crashes = captures == null ? null : captures.listFiles(
                (d, n) -> n.startsWith("crash-") && n.endsWith(".log"));
            if (crashes != null) {
                // Sorted newest first by modification time, so the CRASH_LOGS cap keeps the most
                // recent crashes.
                Arrays.sort(crashes, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                for (int i = 0; i < crashes.length && i < CRASH_LOGS; i++) {
                    tail(out, "crashes/" + crashes[i].getName(), crashes[i], LOG_TAIL);
                }
            }
            text(out, "logcat.txt", logcat());
            text(out, "exit_info.txt", exits(context));
            text(out, "settings.txt", settings(context, external));
            text(out, "caches.txt", caches(context, external));
        }
        return zip;
    }

    /**
     * Each entry must be closed before the next putNextEntry; this helper does both for a whole
     * in-memory string.
     */
    static void text(ZipOutputStream out, String name, String body) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(body.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }

    static void tail(ZipOutputStream out, String name, File source, long max) throws IOException {
        // Returning without an entry keeps empty log files out of the zip.
        if (source == null || !source.isFile() || source.length() == 0) return;
        byte[] bytes;
        try (RandomAccessFile in = new RandomAccessFile(source, "r")) {
            // Keeps the last max bytes: for a 10 MiB file and max of 8 MiB, start is 2 MiB and 8
            // MiB are read, while a smaller file is read whole from 0. The int cast holds while
            // max stays below 2 GiB.
            long start = Math.max(0, in.length() - max);
            in.seek(start);
            bytes = new byte[(int) (in.length() - start)];
            in.readFully(bytes);
        }
        text(out, name, redact(new String(bytes, StandardCharsets.UTF_8)));
    }

    static String whole(File file) {
        // null means missing, larger than WHOLE_MAX, or unreadable; callers treat all three as
        // absent.
        if (file == null || !file.isFile() || file.length() > WHOLE_MAX) return null;
        try {
            return redact(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    static String redact(String text) {
        // The replacement "~" has no $ or backslash, so replaceAll inserts it literally.
        return HOME.matcher(text).replaceAll("~");
    }

    /**
     * Builds plain key=value lines; the values here are not passed through redact.
     */
    static String device(Context context) {
        StringBuilder b = new StringBuilder();
        b.append("app=").append(context.getPackageName()).append(' ')
         .append(versionLine(context)).append('\n');
        b.append("manufacturer=").append(Build.MANUFACTURER).append('\n')
         .append("brand=").append(Build.BRAND).append('\n')
         .append("model=").append(Build.MODEL).append('\n')
         .append("device=").append(Build.DEVICE).append('\n')
         .append("hardware=").append(Build.HARDWARE).append('\n')
         .append("board=").append(Build.BOARD).append('\n')
         .append("soc=").append(Build.SOC_MANUFACTURER).append(' ')
            .append(Build.SOC_MODEL).append('\n')
         .append("android=").append(Build.VERSION.RELEASE)
            .append(" (API ").append(Build.VERSION.SDK_INT)
            .append(", security patch ").append(Build.VERSION.SECURITY_PATCH).append(")\n")
         .append("fingerprint=").append(Build.FINGERPRINT).append('\n');
        b.append("abis=").append(Arrays.toString(Build.SUPPORTED_ABIS)).append('\n');
        ActivityManager am = (ActivityManager)
            context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // >> 20 turns bytes into MiB, e.g. 8589934592 bytes becomes 8192.
            b.append("ram_total_mb=").append(mi.totalMem >> 20)
             .append(" ram_available_mb=").append(mi.availMem >> 20)
             .append(" low_memory_threshold_mb=").append(mi.threshold >> 20)
             .append(" low_memory=").append(mi.lowMemory)
             .append(" memory_class_mb=").append(am.getMemoryClass())
             .append(" large_memory_class_mb=").append(am.getLargeMemoryClass()).append('\n');
        }
        b.append("cpus=").append(Runtime.getRuntime().availableProcessors())
         .append(" cpu_capacity=");
        // One cpu_capacity value per core index, with '?' for any core whose sysfs file can't be
        // read; the kgsl gpu_model path below likewise yields '?' where it is absent.
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            b.append(readLine("/sys/devices/system/cpu/cpu" + i + "/cpu_capacity")).append(' ');
        }
        b.append('\n').append("gpu_model=")
         .append(readLine("/sys/class/kgsl/kgsl-3d0/gpu_model")).append('\n');
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // getThermalHeadroom(10) asks for the forecast 10 seconds ahead.
            b.append("thermal_status=").append(pm.getCurrentThermalStatus())
             .append(" (0 none, 1 light, 2 moderate, 3 severe, 4 critical, 5 emergency, 6 shutdown)")
             .append(" thermal_headroom_10s=").append(pm.getThermalHeadroom(10))
             .append(" power_save=").append(pm.isPowerSaveMode())
             .append(" sustained_performance_supported=")
             .append(pm.isSustainedPerformanceModeSupported()).append('\n');
        }
        // The sysfs value is in tenths of a degree, so 325 prints as 32.5.
        b.append("battery_temp_c=")
            .append(tenths(readLine("/sys/class/power_supply/battery/temp"))).append('\n');
        b.append(PerformanceThermals.read(context)).append('\n');
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (dm != null) {
            // Prints each display's active mode, then every mode it supports, indented.
            for (Display d : dm.getDisplays()) {
                Display.Mode mode = d.getMode();
                b.append("display ").append(d.getDisplayId()).append(" \"").append(d.getName())
                 .append("\": ").append(mode.getPhysicalWidth()).append('x')
                 .append(mode.getPhysicalHeight()).append('@').append(mode.getRefreshRate())
                 .append(" Hz (mode ").append(mode.getModeId()).append(")\n");
                for (Display.Mode m : d.getSupportedModes()) {
                    b.append("  mode ").append(m.getModeId()).append(": ")
                     .append(m.getPhysicalWidth()).append('x').append(m.getPhysicalHeight())
                     .append('@').append(m.getRefreshRate()).append('\n');
                }
            }
        }
        // Only Vulkan hardware features are listed, each with its version in hex.
        for (FeatureInfo f : context.getPackageManager().getSystemAvailableFeatures()) {
            if (f.name != null && f.name.startsWith("android.hardware.vulkan")) {
                b.append(f.name).append("=0x").append(Integer.toHexString(f.version)).append('\n');
            }
        }
        return b.toString();
    }

    static String versionLine(Context context) {
        try {
            PackageInfo info =
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + " (build " + info.getLongVersionCode()
                + ", installed " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                    .format(new Date(info.lastUpdateTime)) + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // Gives '?' if the package lookup fails.
            return "?";
        }
    }

    static String readLine(String path) {
        try {
            // The inner try closes the reader before the outer catch runs.
            try (BufferedReader r = new BufferedReader(new FileReader(path))) {
                String line = r.readLine();
                // An empty file yields '?', the same marker as a missing or unreadable one.
                return line == null ? "?" : line.trim();
            }
        } catch (IOException | RuntimeException e) {
            return "?";
        }
    }

    private static String tenths(String value) {
        try {
            // Parsing fails on '?' or any non-integer text, and the catch turns that into '?'.
            return String.format(Locale.ROOT, "%.1f",
                Integer.parseInt(value) / 10.0);
        } catch (RuntimeException e) {
            return "?";
        }
    }

    static String vulkanLines(File captures) {
        StringBuilder b = new StringBuilder();
        File log = captures == null ? null : new File(captures, "wwhd.log");
        // With no log yet, a hint is written instead of an empty entry.
        if (log == null || !log.isFile()) {
            return "(no captures/wwhd.log: start the game once)\n";
        }
        try (BufferedReader r = new BufferedReader(new FileReader(log))) {
            String line;
            int kept = 0;
            // Scans from the start of the log and stops at 400 kept lines or after LOGCAT_LINES
            // lines; read++ runs only once the kept check has passed.
            for (int read = 0;
                    (line = r.readLine()) != null && kept < 400 && read++ < LOGCAT_LINES; ) {
                // Keeps only lines with these bracketed prefixes; all others are dropped.
                if (line.startsWith("[vulkan") || line.startsWith("[shader pack]")
                    || line.startsWith("[perf] heat guard")
                    || line.startsWith("[perf] performance hint") || line.startsWith("[log]")) {
                    b.append(redact(line)).append('\n');
                    kept++;
                }
            }
        } catch (IOException e) {
            b.append("unreadable: ").append(e).append('\n');
        }
        return b.toString();
    }

    static String logcat() {
        try {
            // -d dumps and exits instead of streaming, --pid limits output to this process, and -t
            // keeps the last LOGCAT_LINES lines; stderr is merged, so error messages end up in the
            // text.
            Process p = new ProcessBuilder("logcat", "-d", "-v", "threadtime",
                "--pid=" + android.os.Process.myPid(),
                "-t", String.valueOf(LOGCAT_LINES))
                .redirectErrorStream(true).start();
            StringBuilder b = new StringBuilder();
            try (InputStream in = p.getInputStream()) {
                byte[] buf = new byte[64 << 10];
                int n;
                // Reads 64 KiB chunks until the end of the stream, or until the builder holds 16
                // << 20 characters.
                while ((n = in.read(buf)) > 0 && b.length() < 16 << 20) {
                    b.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                }
            }
            // Waits at most 5 seconds for the process to exit after its output is drained; the
            // result is not checked.
            p.waitFor(5, TimeUnit.SECONDS);
            return redact(b.toString());
        } catch (IOException | InterruptedException e) {
            // A failure becomes the entry's text instead of aborting the whole zip.
            return "logcat unavailable: " + e + "\n";
        }
    }

    static String exits(Context context) {
        ActivityManager am = (ActivityManager)
            context.getSystemService(Context.ACTIVITY_SERVICE);
        StringBuilder b = new StringBuilder();
        // The empty string is still written by build as an empty entry.
        if (am == null) return b.toString();
        int traces = 0;
        for (ApplicationExitInfo info :
                am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 8)) {
            b.append(new Date(info.getTimestamp()))
             .append(" reason=").append(info.getReason())
             .append(" status=").append(info.getStatus())
             .append(" importance=").append(info.getImportance())
             .append(" pss_kb=").append(info.getPss())
             .append(" rss_kb=").append(info.getRss())
             .append(' ').append(info.getDescription()).append('\n');
            // && binds tighter than ||, so a record is skipped when 3 traces are already in, or
            // when its reason is neither ANR nor native crash.
            if (traces >= 3
                    || info.getReason() != ApplicationExitInfo.REASON_ANR
                    && info.getReason() != ApplicationExitInfo.REASON_CRASH_NATIVE) {
                continue;
            }
            try (InputStream in = info.getTraceInputStream()) {
                // A null stream leaves the trace count unchanged, so a later record can still take
                // the slot.
                if (in == null) continue;
                traces++;
                byte[] buf = new byte[64 << 10];
                // A single read call of up to 64 KiB; it can return fewer bytes than the trace
                // holds.
                int n = in.read(buf);
                b.append("--- trace (first 64 KB) ---\n");
                if (n > 0) {
                    b.append(redact(new String(buf, 0, n, StandardCharsets.UTF_8))).append('\n');
                }
                b.append("--- end of trace ---\n");
            } catch (IOException ignored) {
            }
        }
        // A legend for the numeric reason values printed above.
        b.append("(reason codes: 1 exit self, 2 signaled, 3 low memory, 4 crash,"
             + " 5 native crash, 6 ANR, 10 user requested)\n");
        return b.toString();
    }

    static String settings(Context context, File external) {
        StringBuilder b = new StringBuilder();
        File config = external == null ? null : new File(external, "config");
        if (config != null) {
            // Each subdirectory of config is treated as one game's folder, such as the config/wwhd
            // or config/sm3dw chosen by AndroidUserDirectories.
            File[] games = config.listFiles(File::isDirectory);
            if (games != null) {
                for (File dir : games) {
                    // Each file is added only when whole returns text, so a missing or oversized
                    // file is left out without notice.
                    String settings = whole(new File(dir, "settings.ini"));
                    if (settings != null) {
                        b.append("[").append(dir.getName()).append("/settings.ini]\n")
                         .append(settings).append('\n');
                    }
                    String controls = whole(new File(dir, "controls.json"));
                    if (controls != null) {
                        b.append("[").append(dir.getName()).append("/controls.json]\n")
                         .append(controls).append('\n');
                    }
                }
            }
        }
        String env = whole(external == null ? null : new File(external, "env.txt"));
        b.append("[env.txt]\n").append(env != null ? env : "(none)\n").append('\n');
        for (String name : new String[] {"menu", "controls"}) {
            b.append("[preferences: ").append(name).append("]\n");
            // TreeMap sorts the preference keys, so the output order is stable.
            for (Map.Entry<String, ?> e : new TreeMap<>(
                    context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll())
                    .entrySet()) {
                b.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
            b.append('\n');
        }
        b.append("[launch environment (WWHD_*, TU_DEBUG)]\n");
        // Copies every variable whose name starts with WWHD_, TU_ or MESA_, in key order, with
        // values redacted.
        for (Map.Entry<String, String> e : new TreeMap<>(System.getenv()).entrySet()) {
            if (e.getKey().startsWith("WWHD_") || e.getKey().startsWith("TU_")
                    || e.getKey().startsWith("MESA_")) {
                b.append(e.getKey()).append('=').append(redact(e.getValue())).append('\n');
            }
        }
        return b.toString();
    }

    static String caches(Context context, File external) {
        StringBuilder b = new StringBuilder();
        List<File> roots = new ArrayList<>();
        // The config root is added only when external storage exists; the app's files and cache
        // directories are always listed.
        if (external != null) roots.add(new File(external, "config"));
        roots.add(context.getFilesDir());
        roots.add(context.getCacheDir());
        for (File root : roots) {
            // totals holds the file count and byte sum, and list fills it in place across the
            // recursion.
            long[] totals = new long[2];
            b.append("[").append(root.getName()).append("]\n");
            list(root, root, b, totals, 0);
            // Dividing bytes by 1_048_576 gives MB, e.g. 3145728 bytes prints as 3.0 MB.
            b.append(String.format(Locale.ROOT, "total: %d files, %.1f MB\n\n",
                totals[0], totals[1] / 1_048_576.0));
        }
        return b.toString();
    }

    private static void list(File root, File file, StringBuilder b, long[] totals, int depth) {
        File[] children = file.listFiles();
        // The root is depth 0, so directories down to depth 6 are listed and deeper ones are cut
        // off; an unreadable directory returns null and is skipped.
        if (children == null || depth > 6) return;
        // Sorting by path gives a stable listing order.
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                // The crash-share folder is left out of the listing.
                if (!child.getName().equals("crash-share")) {
                    list(root, child, b, totals, depth + 1);
                }
            } else {
                totals[0]++;
                totals[1] += child.length();
                // Only files get a line: size, modification time, and path relative to root.
                b.append(String.format(Locale.ROOT, "%12d  %s  %s\n",
                    child.length(),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                        .format(new Date(child.lastModified())),
                    root.toPath().relativize(child.toPath())));
            }
        }
    }

    static void copy(Context context, File source, Uri target) throws IOException {
        // openOutputStream can return null, which try-with-resources tolerates; the check below
        // turns that case into an IOException.
        try (OutputStream out = context.getContentResolver().openOutputStream(target);
             InputStream in = new FileInputStream(source)) {
            if (out == null) throw new IOException("cannot write the file");
            byte[] buf = new byte[64 << 10];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }
}
