/*
 * Manages Vulkan driver packages kept under "gpu-drivers" in the app's files directory. importZip
 * copies a picked archive into a cache temp file. importFile then validates it and installs its
 * meta.json and library into a folder named by the first 32 hex digits of the archive's SHA-256.
 * list and find rebuild Driver records by re-reading and re-validating each folder's meta.json. A
 * "selected" file in the same root holds the active id or nothing; select writes it, and delete
 * clears it when the active driver is removed. Ids pass idOk before any path is built from them.
 */
package org.lanvania.wwhd;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Installed Vulkan driver archives.
 *
 * The accepted format is a ZIP containing one arm64 library plus meta.json
 * with driverVersion/minApi.
 */
final class DriverStore {
    /** Largest accepted archive. */
    static final long MAX_ZIP_BYTES = 200L * 1024 * 1024;

    /**
     * Cap on the extracted library, checked against the entry's declared size and again while
     * bytes are copied; the copy helper applies it to meta.json too.
     */
    private static final long MAX_LIB_BYTES = 150L * 1024 * 1024;
    private static final String META = "meta.json";

    /**
     * Used for the files, cache and native library directories, the content resolver and error
     * strings.
     */
    private final Context context;

    DriverStore(Context context) {
        this.context = context;
    }

    File root() {
        // Installed drivers, the "selected" file, the "probing" marker, install temp folders and
        // per-driver caches all live under this directory.
        return new File(context.getFilesDir(), "gpu-drivers");
    }

    /** Custom drivers are only offered on Adreno, and only when the native
     * hook library is packaged. */
    boolean supported() {
        // Either a Qualcomm identification or the presence of the KGSL device node counts as
        // Adreno.
        boolean adreno = DriverChecks.isQualcomm(Build.SOC_MANUFACTURER,
                Build.HARDWARE) || new File("/sys/class/kgsl/kgsl-3d0").exists();
        return adreno && new File(context.getApplicationInfo().nativeLibraryDir,
                "libmain_hook.so").isFile();
    }

    /** GPU model reported by KGSL. Empty when the sysfs node is not readable. */
    static String gpuModel() {
        try (InputStream in = new FileInputStream("/sys/class/kgsl/kgsl-3d0/gpu_model")) {
            // Reads at most 256 bytes; a longer node makes readAll throw, which also yields the
            // empty string.
            return new String(readAll(in, 256), StandardCharsets.UTF_8).trim();
        } catch (IOException | SecurityException ignored) {
            return "";
        }
    }

    /** Stored ids are only ever hex digests generated at import, so anything
     * else, such as a "/", is rejected. */
    static boolean idOk(String id) {
        // Exactly 32 lowercase hex characters, matching the truncated digest built in importFile,
        // so uppercase hex or a full 64-digit digest fails.
        return id != null && id.matches("[0-9a-f]{32}");
    }

    List<Driver> list() {
        List<Driver> out = new ArrayList<>();
        // Null when the root does not exist yet or cannot be listed, which gives an empty list.
        File[] dirs = root().listFiles();
        if (dirs == null) {
            return out;
        }
        // Sorting gives a stable order, which for id-named folders is lexicographic by id.
        Arrays.sort(dirs);
        for (File d : dirs) {
            // Entries whose names are not ids, such as "caches", "install-..." folders and the
            // "selected" file, are skipped, and folders that fail read are dropped silently.
            Driver driver = idOk(d.getName()) ? read(d) : null;
            if (driver != null) {
                out.add(driver);
            }
        }
        return out;
    }

    Driver find(String id) {
        return idOk(id) ? read(new File(root(), id)) : null;
    }

    String selected() {
        File f = new File(root(), "selected");
        if (!f.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(f)) {
            // 64 bytes covers a 32-character id plus whitespace, and trim removes a trailing
            // newline.
            String id = new String(readAll(in, 64), StandardCharsets.UTF_8).trim();
            return idOk(id) ? id : "";
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * An empty id clears the selection; any other id must resolve to a driver that still passes
     * read's checks, and id must not be null.
     */
    void select(String id) throws IOException {
        if (!id.isEmpty() && find(id) == null) {
            throw new IOException("driver not installed");
        }
        File dir = root();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // The id is written to a temp file and renamed over "selected", so a reader sees a
        // complete id rather than a partial write.
        File tmp = new File(dir, "selected.tmp");
        File f = new File(dir, "selected");
        try (OutputStream o = new FileOutputStream(tmp)) {
            o.write(id.getBytes(StandardCharsets.US_ASCII));
        }
        if (!tmp.renameTo(f)) {
            throw new IOException("cannot write " + f);
        }
        // Clear the probe marker left for the previous selection.
        new File(dir, "probing").delete();
    }

    void delete(String id) throws IOException {
        if (!idOk(id)) {
            throw new IOException("invalid driver id");
        }
        // The selection is cleared first so "selected" never names a deleted folder.
        if (id.equals(selected())) {
            select("");
        }
        M3dwGame.deleteTree(new File(root(), id));
        // Drop the driver's cache as well.
        M3dwGame.deleteTree(new File(root(), "caches/" + id));
    }

    /**
     * Returns null for a folder lacking meta.json, failing validation, missing its library, or
     * whose meta cannot be read.
     */
    private static Driver read(File dir) {
        File meta = new File(dir, META);
        if (!dir.isDirectory() || !meta.isFile()) {
            return null;
        }
        try {
            // Capped at 16 KiB; a larger meta file throws and the driver is treated as absent, and
            // readAll closes the stream.
            String text = new String(readAll(new FileInputStream(meta), 16 * 1024),
                    StandardCharsets.UTF_8);
            DriverChecks.Meta m = DriverChecks.parseMeta(text);
            // Validation runs against the running SDK level on every read, and the named library
            // must still exist in the folder.
            if (DriverChecks.validate(m, Build.VERSION.SDK_INT) != null
                    || !new File(dir, m.libraryName).isFile()) {
                return null;
            }
            // The driverVersion field is preferred, with the parsed package version as fallback
            // when it is empty.
            String version = DriverChecks.stringField(text, "driverVersion");
            if (version.isEmpty()) {
                version = m.packageVersion;
            }
            return new Driver(dir.getName(), m.name, version);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * The cap is 200 * 1024 * 1024 = 209,715,200 bytes; a stream crossing it aborts before that
     * chunk is written.
     */
    Driver importZip(Uri uri) throws IOException {
        File zip = File.createTempFile("driver", ".zip", context.getCacheDir());
        try {
            long total = 0;
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                    OutputStream out = new FileOutputStream(zip)) {
                if (in == null) {
                    throw new IOException(context.getString(R.string.driver_err_open));
                }
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    if (total > MAX_ZIP_BYTES) {
                        throw new IOException(context.getString(R.string.driver_err_big));
                    }
                    out.write(buf, 0, n);
                }
            }
            // The temp copy is deleted in finally whether the import succeeded or threw.
            return importFile(zip);
        } finally {
            // Best effort.
            if (!zip.delete()) {
                zip.deleteOnExit();
            }
        }
    }

    Driver importFile(File zip) throws IOException {
        File tmp = null;
        boolean installed = false;
        try (ZipFile z = new ZipFile(zip)) {
            ZipEntry metaEntry = null;
            Enumeration<? extends ZipEntry> entries = z.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // One unsafe name anywhere rejects the whole archive, even an entry that would
                // never be extracted.
                if (!DriverChecks.safeEntryName(name)) {
                    throw new IOException(context.getString(R.string.driver_err_format));
                }
                // Matches meta.json at the top level or as the last path segment, but not a name
                // like "oldmeta.json".
                boolean isMeta = name.equals(META) || name.endsWith("/" + META);
                // The shallowest meta.json marks the package root.
                if (isMeta && (metaEntry == null || depth(name) < depth(metaEntry.getName()))) {
                    metaEntry = entry;
                }
            }
            if (metaEntry == null) {
                throw new IOException(context.getString(R.string.driver_err_nometa));
            }
            // Removes "meta.json" to leave the folder prefix with its trailing slash, e.g. "pkg/"
            // for "pkg/meta.json" or "" at the top level, and the library is looked up relative to
            // it.
            String folder = metaEntry.getName().substring(
                    0, metaEntry.getName().length() - META.length());
            String metaText = new String(readAll(z.getInputStream(metaEntry), 16 * 1024),
                    StandardCharsets.UTF_8);
            DriverChecks.Meta meta = DriverChecks.parseMeta(metaText);
            String problem = DriverChecks.validate(meta, Build.VERSION.SDK_INT);
            // minApi is required.
            if (problem == null && !metaText.contains("\"minApi\"")) {
                problem = "meta.json has no minApi";
            }
            if (problem != null) {
                throw new IOException(context.getString(R.string.driver_err_meta, problem));
            }
            ZipEntry lib = z.getEntry(folder + meta.libraryName);
            if (lib == null) {
                throw new IOException(context.getString(R.string.driver_err_nolib, meta.libraryName));
            }
            // getSize returns -1 when the size is unknown, which passes here; copy enforces the
            // same cap while writing.
            if (lib.getSize() > MAX_LIB_BYTES) {
                throw new IOException(context.getString(R.string.driver_err_big));
            }
            byte[] head = new byte[64];
            int got;
            try (InputStream in = z.getInputStream(lib)) {
                // got may be below 64 for a short library and is passed along so only the bytes
                // actually read are checked.
                got = in.readNBytes(head, 0, head.length);
            }
            if (!DriverChecks.isAarch64Elf(head, got)) {
                throw new IOException(context.getString(R.string.driver_err_arch, meta.libraryName));
            }

            // The id hashes the whole archive, so re-importing an identical archive yields the
            // same id; 16 digest bytes become 32 hex characters.
            String id = hex(sha256(zip)).substring(0, 32);
            File root = root();
            if (!root.isDirectory() && !root.mkdirs()) {
                throw new IOException("cannot create " + root);
            }
            tmp = new File(root, "install-" + id);
            // Clears leftovers of an earlier interrupted install with the same id.
            M3dwGame.deleteTree(tmp);
            if (!tmp.mkdirs()) {
                throw new IOException("cannot create " + tmp);
            }
            copy(z.getInputStream(metaEntry), new File(tmp, META));
            File so = new File(tmp, meta.libraryName);
            copy(z.getInputStream(lib), so);
            so.setReadOnly();
            File dest = new File(root, id);
            // Removing an existing install with this id first lets the rename take its place.
            M3dwGame.deleteTree(dest);
            if (!tmp.renameTo(dest)) {
                throw new IOException("cannot install into " + dest);
            }
            // Set only after the rename, so finally leaves the installed folder alone.
            installed = true;
            String version = DriverChecks.stringField(metaText, "driverVersion");
            return new Driver(id, meta.name, version.isEmpty() ? meta.packageVersion : version);
        } catch (ZipException e) {
            throw new IOException(context.getString(R.string.driver_err_format));
        } finally {
            if (!installed && tmp != null) {
                M3dwGame.deleteTree(tmp);
            }
        }
    }

    /**
     * Counts '/' separators, e.g. "x/y/meta.json" gives 2.
     */
    private static int depth(String name) {
        int n = 0;
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) == '/') {
                n++;
            }
        }
        return n;
    }

    /**
     * Closes the given stream and aborts once more than MAX_LIB_BYTES are written, leaving a
     * partial file that the caller's cleanup removes.
     */
    private static void copy(InputStream in, File to) throws IOException {
        try (InputStream src = in; OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[64 * 1024];
            long total = 0;
            int n;
            while ((n = src.read(buf)) > 0) {
                total += n;
                if (total > MAX_LIB_BYTES) {
                    throw new IOException("the library is too big");
                }
                out.write(buf, 0, n);
            }
        }
    }

    /**
     * Buffers the whole stream in memory and closes it; a total of exactly limit bytes is
     * accepted, and one more throws.
     */
    private static byte[] readAll(InputStream in, int limit) throws IOException {
        try (InputStream src = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = src.read(buf)) > 0) {
                if (out.size() + n > limit) {
                    throw new IOException("file too big");
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks and returns the 32-byte digest.
     */
    private static byte[] sha256(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            // Every Android runtime carries SHA-256.
            throw new IOException(e);
        }
    }

    /**
     * Two lowercase hex digits per byte; masking with 0xff turns byte -1 into "ff" rather than a
     * sign-extended value.
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Summary of an installed driver: its id folder name, the meta name and the resolved version
     * string.
     */
    static final class Driver {
        final String id;
        final String name;
        final String version;

        Driver(String id, String name, String version) {
            this.id = id;
            this.name = name;
            this.version = version;
        }

        /** Name shown to the user, with the version appended unless the name
         * already contains it. */
        String label() {
            // Name "Driver" with version "v2" becomes "Driver v2", while name "Driver v2" with
            // version "v2" stays as is.
            return version.isEmpty() || name.contains(version) ? name : name + " " + version;
        }
    }
}
