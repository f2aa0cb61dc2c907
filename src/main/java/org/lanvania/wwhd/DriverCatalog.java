/*
 * Lists the ZIP assets of a few fixed repositories through a release API and installs a chosen
 * one. list fetches one repository's releases as JSON, parses them with MiniJson and keeps every
 * asset whose name ends in .zip. download streams one asset to a temporary cache file under a size
 * cap, compares its SHA-256 with the listed digest when there is one, and hands the file to
 * DriverStore.importFile. Both go through open, which turns connection failures and non-200
 * answers into IOExceptions with a localized message.
 */
package org.lanvania.wwhd;

import android.content.Context;

import io.github.obleno.ds.core.MiniJson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.LongConsumer;

/**
 * The driver catalog: public repositories whose releases carry driver ZIPs, read through their
 * host's release API ({@code <api>/repos/<owner>/<repo>/releases}). A download is checked and then
 * installed through {@link DriverStore#importFile}.
 */
final class DriverCatalog {
    /** Repositories, in the order of {@link #NOTES}. */
    static final String[] REPOS = {
        "K11MCH1/AdrenoToolsDrivers",
        "MrPurple666/purple-turnip",
        "Weab-chan/freedreno_turnip-CI",
        "whitebelyash/freedreno_turnip-CI",
    };

    /**
     * NOTES[k] is the note string for REPOS[k], so both arrays must keep the same length and
     * order.
     */
    static final int[] NOTES = {
        R.string.catalog_note_kimchi, R.string.catalog_note_purple, R.string.catalog_note_weab, R.string.catalog_note_white,
    };

    /** The release API used unless the "menu" preferences hold another under "catalog_api". */
    static final String API = "https://api.github.com";

    /** A ZIP attached to a release. */
    static final class Asset {
        /**
         * digest is "" when the release lists none, and size is -1 when absent; -1 passes the size
         * check in download and leaves only the streaming cap.
         */
        final String release, name, url, digest;
        final long size;

        Asset(String release, String name, String url, String digest, long size) {
            this.release = release;
            this.name = name;
            this.url = url;
            this.digest = digest;
            this.size = size;
        }

        /** Release and file name, as the choice shows them. */
        String label() {
            return release + " — " + name;
        }
    }

    private final Context context;
    private final DriverStore store;

    DriverCatalog(Context context, DriverStore store) {
        this.context = context;
        this.store = store;
    }

    /** Every ZIP of the repository's releases, newest release first. */
    List<Asset> list(String repo) throws IOException {
        // The API base is read from the menu preferences on every call, so a changed "catalog_api"
        // applies to the next listing without a new instance.
        String api = context.getSharedPreferences(MenuOptions.PREFS, Context.MODE_PRIVATE).getString("catalog_api", API);
        HttpURLConnection c = open(api + "/repos/" + repo + "/releases");
        String text;
        try (InputStream in = c.getInputStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
        List<Asset> out = new ArrayList<>();
        try {
            for (Object r : (List<?>) MiniJson.parse(text)) {
                Map<String, Object> release = cast(r);
                String title = MiniJson.str(release, "name", "");
                // A release with an empty or missing name is labelled by its tag instead; with
                // neither, the label starts with an empty release part.
                if (title.isEmpty()) title = MiniJson.str(release, "tag_name", "");
                // A release without an "assets" list, or an asset without a name, throws
                // NullPointerException here, which the catch below reports as a format error.
                for (Object a : (List<?>) release.get("assets")) {
                    Map<String, Object> asset = cast(a);
                    String name = (String) asset.get("name");
                    if (name.endsWith(".zip"))
                        out.add(new Asset(title, name, (String) asset.get("browser_download_url"),
                                MiniJson.str(asset, "digest", ""), (long) MiniJson.num(asset, "size", -1)));
                }
            }
        } catch (RuntimeException e) {
            // Malformed JSON, or JSON that is not a list of releases with their assets.
            throw new IOException(context.getString(R.string.catalog_err_format), e);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    /** Downloads the ZIP into the cache folder, reporting the bytes read, checks it and installs it. */
    DriverStore.Driver download(Asset asset, LongConsumer progress) throws IOException {
        // The listed size is checked first, so an oversized asset fails before any file is created
        // or any byte fetched.
        if (asset.size > DriverStore.MAX_ZIP_BYTES) throw new IOException(context.getString(R.string.catalog_err_limit));
        // The temporary file is removed in the outer finally after importFile returns or throws,
        // and on every earlier failure too.
        File zip = File.createTempFile("catalog", ".zip", context.getCacheDir());
        try {
            HttpURLConnection c = open(asset.url);
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
                byte[] buf = new byte[64 * 1024];
                long total = 0;
                int n;
                // The loop ends when read returns -1 at end of stream.
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // As in DriverStore.importZip, the limit is checked before the write.
                    if (total > DriverStore.MAX_ZIP_BYTES) throw new IOException(context.getString(R.string.catalog_err_limit));
                    out.write(buf, 0, n);
                    // progress receives the running byte total, not the increment, after each
                    // block is written, and it runs on the thread that called download.
                    progress.accept(total);
                }
            } finally {
                c.disconnect();
            }
            // The host gives the digest as "sha256:<hex>", when it has one.
            if (asset.digest.startsWith("sha256:") && !asset.digest.substring(7).equalsIgnoreCase(M3dwGame.sha256(zip)))
                throw new IOException(context.getString(R.string.catalog_err_checksum));
            return store.importFile(zip);
        } finally {
            zip.delete();
        }
    }

    /** Connects and checks that the host answers 200. */
    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c;
        int code;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            // getResponseCode makes the connection and sends the request, so offline, unknown-host
            // and timeout failures all surface here under one message.
            code = c.getResponseCode();
        } catch (IOException e) {
            throw new IOException(context.getString(R.string.catalog_err_offline), e);
        }
        // A non-200 connection is disconnected here because the caller never receives it.
        if (code != 200) {
            c.disconnect();
            throw new IOException(context.getString(R.string.catalog_err_http, code));
        }
        return c;
    }
}
