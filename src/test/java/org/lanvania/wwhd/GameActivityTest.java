/*
 * Drives the game activity under Robolectric almost entirely through key events. Back or Select
 * opens the pause menu, and D-pad, A and B move through menus, options tabs and dialogs.
 * Assertions read the visible text tree through shown(), along with shared preferences and the
 * engine's perf report. Driver packages are imported from a picked document and downloaded from a
 * catalog server process that runs for each test and is destroyed in @After. Diagnostics are saved
 * through a content URI registered on the shadow resolver. Work on other threads is awaited with
 * until(), which idles the main looper between short sleeps.
 */
package org.lanvania.wwhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Short names keep the long key sequences in the tests readable.
     */
    private static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN, LEFT = KeyEvent.KEYCODE_DPAD_LEFT, A = KeyEvent.KEYCODE_BUTTON_A, B = KeyEvent.KEYCODE_BUTTON_B;

    private final Application app = RuntimeEnvironment.getApplication();

    private static WwhdActivity start() {
        // setup() takes the activity through creation to a resumed, visible state, so the engine
        // session is already running when the test begins.
        return Robolectric.buildActivity(WwhdActivity.class).setup().get();
    }

    /** Presses each key (down and up) through the given window's dispatch. */
    private static void keys(Predicate<KeyEvent> to, int... codes) {
        for (int c : codes) {
            // Each key gets both a down and an up event, so handlers that act on either one see a
            // full press. The returned handled flag is ignored.
            to.test(new KeyEvent(KeyEvent.ACTION_DOWN, c));
            to.test(new KeyEvent(KeyEvent.ACTION_UP, c));
        }
    }

    /** Pause menu, then Options, then the tab at that index, then into its rows. */
    private static void options(Activity a, int tab) {
        // Back opens the pause menu on its first item. DOWN then A enters Options, the second item
        // in the menu order checked in gameStartsAndBackOpensThePauseMenu. For example, options(a,
        // 4) then presses DOWN four times from the first tab before A enters its rows.
        a.onBackPressed();
        keys(a::dispatchKeyEvent, DOWN, A);
        for (int i = 0; i < tab; i++)
            keys(a::dispatchKeyEvent, DOWN);
        keys(a::dispatchKeyEvent, A);
    }

    private static String shown(Activity a) {
        return shown(a.getWindow().getDecorView());
    }

    /** The visible texts and item labels under a view, each followed by "|". */
    private static String shown(View v) {
        // A hidden view hides its whole subtree, so closed menus add nothing to the text.
        if (v.getVisibility() != View.VISIBLE)
            return "";
        StringBuilder out = new StringBuilder();
        // A TextView gives its text and any other view gives its content description. Views are
        // read depth first, so neighbouring items run together as "a|b|", which lets one
        // contains() check two adjacent labels.
        if (v instanceof TextView || v.getContentDescription() != null)
            out.append(v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription()).append('|');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            out.append(shown(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    private static Dialog dialog() {
        // This is the most recently shown dialog, even after it has been dismissed. Tests
        // therefore check isShowing() where that matters.
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the choice at that index in the open dialog. */
    private static void choose(int index) {
        for (int i = 0; i < index; i++)
            keys(dialog()::dispatchKeyEvent, DOWN);
        keys(dialog()::dispatchKeyEvent, A);
    }

    /** Runs the main looper until the condition holds (work finishing on other threads). */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms each (about 5 s) are tried; the final assert fails if the
        // condition was never met.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void gameStartsAndBackOpensThePauseMenu() {
        // The test expects this manufacturer to show up in the engine report as device class 1.
        ShadowBuild.setManufacturer("AYANEO");
        WwhdActivity a = start();
        String engine = WwhdActivity.nativePerfReport();
        // The report shows a running session with an empty argument list.
        assertTrue(engine, engine.contains("session: running\narguments: \n"));
        assertTrue(engine, engine.contains("device class: 1\n"));

        a.onBackPressed();
        String menu = shown(a);
        for (int id : new int[] {R.string.menu_continue, R.string.menu_options, R.string.menu_touch_hide,
                R.string.menu_editor, R.string.menu_exit})
            assertTrue(menu, menu.contains(a.getString(id)));
        // Restart is missing from the menu until a change that needs a restart; compare the end of
        // the next test.
        assertFalse(menu, menu.contains(a.getString(R.string.menu_restart)));
        // The resolution and shadow summaries are adjacent texts, checked together through the "|"
        // separator.
        assertTrue(menu, menu.contains(a.getString(R.string.pause_res, "1×") + "|"
                + a.getString(R.string.pause_shadows, a.getString(R.string.ds_on))));
        // A second Back closes the menu.
        a.onBackPressed();
        assertFalse(shown(a).contains(a.getString(R.string.menu_continue)));
        // The controller's Select/View button opens it too, and B continues.
        keys(a::dispatchKeyEvent, KeyEvent.KEYCODE_BUTTON_SELECT);
        assertTrue(shown(a).contains(a.getString(R.string.menu_continue)));
        keys(a::dispatchKeyEvent, B);
        assertFalse(shown(a).contains(a.getString(R.string.menu_continue)));
    }

    @Test
    public void optionsWriteAProfileAndALanguageAsksForARestart() {
        WwhdActivity a = start();
        options(a, 0);
        // LEFT on the first row of the first tab lowers the resolution, and the whole profile is
        // then written, for example res=0.75. That change brings no restart banner.
        keys(a::dispatchKeyEvent, LEFT);
        assertEquals("{res=0.75, shadows=1, rt_mips=0, aniso=0, fxaa=0}", profile());
        assertFalse(shown(a).contains(a.getString(R.string.ds_restart_banner)));

        // This path leaves the rows and walks down to a language setting, and the A presses change
        // it. Unlike the resolution, that change raises the restart banner.
        keys(a::dispatchKeyEvent, B, DOWN, DOWN, DOWN, DOWN, DOWN, A, A);
        assertTrue(shown(a).contains(a.getString(R.string.ds_restart_banner)));
        keys(a::dispatchKeyEvent, B, B);
        // After leaving Options, the pause menu now offers Restart.
        assertTrue(shown(a).contains(a.getString(R.string.menu_restart)));
    }

    private String profile() {
        StringBuilder out = new StringBuilder("{");
        // Keys follow PROFILE_ROWS order. The separator is skipped only while the builder holds
        // just "{", and an unset key prints as "null".
        for (String k : MenuOptions.PROFILE_ROWS)
            out.append(out.length() > 1 ? ", " : "").append(k).append('=')
                    .append(app.getSharedPreferences(MenuOptions.PREFS, Context.MODE_PRIVATE).getString(k, null));
        return out.append('}').toString();
    }

    @Test
    public void touchItemFlipsTheSettingAndItsLabel() {
        WwhdActivity a = start();
        a.onBackPressed();
        // The third pause item is the touch toggle. Its stored default is true, so one press
        // writes false and turns the label to "show".
        keys(a::dispatchKeyEvent, DOWN, DOWN, A);
        assertFalse(app.getSharedPreferences("controls", Context.MODE_PRIVATE).getBoolean("touch_controls", true));
        assertTrue(shown(a).contains(a.getString(R.string.menu_touch_show)));
        // The engine receives the change at once. Size 100% and opacity 85% are the values used
        // when nothing is stored.
        assertTrue(WwhdActivity.nativePerfReport().contains("touch controls: shown 0, size 100%, opacity 85%"));
    }

    @Test
    public void storedTouchControlsReachTheEngineAtStart() {
        // apply() changes the in-memory preferences at once, so the values are there when start()
        // creates the activity and hands them to the engine.
        app.getSharedPreferences("controls", Context.MODE_PRIVATE).edit().putBoolean("touch_controls", false).apply();
        app.getSharedPreferences(MenuOptions.PREFS, Context.MODE_PRIVATE).edit().putString("touch_size", "120")
                .putString("touch_opacity", "35").apply();
        start();
        assertTrue(WwhdActivity.nativePerfReport().contains("touch controls: shown 0, size 120%, opacity 35%"));
    }

    @Test
    public void diagnosticsFailureOnADeviceWithoutFeaturesClosesTheWait() throws Exception {
        // Robolectric's default device answers null for its features: the report's build fails.
        WwhdActivity a = start();
        // On tab 5, the third row starts building the diagnostics report.
        options(a, 5);
        keys(a::dispatchKeyEvent, DOWN, DOWN, A);
        until(() -> shown(a).contains(a.getString(R.string.diag_failed)));
        // After the failure, the wait dialog is closed and no longer blocks the screen.
        assertFalse(dialog().isShowing());
    }

    @Test
    public void diagnosticsZipIsSavedToTheChosenDocument() throws Exception {
        // A device lists its features; Robolectric starts with none (and answers null).
        FeatureInfo vulkan = new FeatureInfo();
        vulkan.name = "android.hardware.vulkan.version";
        vulkan.version = 0x403000;
        // With one system feature registered, the package manager returns a list instead of null,
        // so the report can be built.
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(vulkan);
        WwhdActivity a = start();
        options(a, 5);
        keys(a::dispatchKeyEvent, DOWN, DOWN, A);
        until(() -> dialog() != null
                && shown(dialog().getWindow().getDecorView()).contains(a.getString(R.string.diag_message)));
        // A in the diagnostics dialog accepts saving, which starts a document-creation picker.
        keys(dialog()::dispatchKeyEvent, A);

        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertTrue(pick.getStringExtra(Intent.EXTRA_TITLE).startsWith("sm3dw-diagnostico-"));
        File doc = new File(app.getCacheDir(), "chosen.zip");
        Uri uri = Uri.parse("content://documents/chosen.zip");
        // Anything the app writes to this URI goes to the cache file, which is then opened as a
        // ZIP.
        shadowOf(app.getContentResolver()).registerOutputStream(uri, new FileOutputStream(doc));
        // The file is read right after, with no waiting, so writing the ZIP finishes within the
        // result handling.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        try (ZipFile z = new ZipFile(doc)) {
            String perf = new String(z.getInputStream(z.getEntry("perf_report.txt")).readAllBytes(),
                    StandardCharsets.UTF_8);
            // The perf_report.txt entry holds the engine's perf report text.
            assertTrue(perf, perf.startsWith("engine stand-in"));
        }
        assertTrue(shown(a).contains(a.getString(R.string.diag_saved)));
    }

    /** A driver package: meta.json and an aarch64 library. */
    private File driverZip(String name) throws Exception {
        File f = new File(app.getCacheDir(), name + ".zip");
        // This is the same header as in DriverStoreTest: a 64-bit little-endian aarch64 library.
        byte[] elf = new byte[64];
        elf[0] = 0x7f; elf[1] = 'E'; elf[2] = 'L'; elf[3] = 'F'; elf[4] = 2; elf[5] = 1; elf[18] = (byte) 183;
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            out.putNextEntry(new ZipEntry("meta.json"));
            out.write(("{\"name\": \"" + name + "\", \"driverVersion\": \"1\", \"libraryName\": \"vulkan.ad.so\","
                    + " \"minApi\": 30}").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("vulkan.ad.so"));
            out.write(elf);
        }
        return f;
    }

    /** A device that qualifies for custom drivers: a Qualcomm SoC and the hook library packaged. */
    private void qualify() throws Exception {
        // The custom-driver option needs both this SoC maker and a hook library in
        // nativeLibraryDir. That folder is pointed at the cache, where an empty file stands in
        // that place. createNewFile returns false if the file already exists, which fails the
        // assert.
        ShadowBuild.setSystemOnChipManufacturer("QTI");
        app.getApplicationInfo().nativeLibraryDir = app.getCacheDir().getPath();
        assertTrue(new File(app.getCacheDir(), "libmain_hook.so").createNewFile());
    }

    @Test
    public void driversImportAndDeleteButNotTheOneInUse() throws Exception {
        qualify();
        DriverStore drivers = new DriverStore(app);
        // The driver is imported and selected before the activity starts, so it is the one in use.
        DriverStore.Driver running = drivers.importFile(driverZip("Running"));
        drivers.select(running.id);
        WwhdActivity a = start();

        options(a, 4);
        // On the drivers tab (4), the third row opens a document picker for a package.
        keys(a::dispatchKeyEvent, DOWN, DOWN, A);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri uri = Uri.parse("content://documents/new.zip");
        // The picked URI reads from a freshly built package named "New".
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(driverZip("New")));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The import finishes on another thread and is reported on screen when done.
        until(() -> shown(a).contains(a.getString(R.string.say_driver_imported)));
        assertEquals(2, drivers.list().size());

        // The list order is not assumed; at is the running driver's position in the delete choice.
        int at = drivers.list().get(0).id.equals(running.id) ? 0 : 1;
        // DOWN then A moves to the delete row and opens the list of drivers. Choosing the running
        // driver only shows a refusal message.
        keys(a::dispatchKeyEvent, DOWN, A);
        choose(at);
        assertTrue(shown(a).contains(a.getString(R.string.driver_delete_running)));
        // A dismisses the message with focus still on the delete row, so the next A opens the list
        // again.
        keys(a::dispatchKeyEvent, A);
        choose(1 - at);
        // The confirmation starts on Cancel.
        keys(dialog()::dispatchKeyEvent, LEFT, A);
        assertEquals(1, drivers.list().size());
        assertEquals(running.id, drivers.list().get(0).id);
    }

    @Test
    public void reimportStartsTheLauncherAndLeavesTheGame() {
        WwhdActivity a = start();
        options(a, 5);
        // The second row of tab 5 asks to reimport the game, and A in the dialog confirms.
        keys(a::dispatchKeyEvent, DOWN, A);
        keys(dialog()::dispatchKeyEvent, A);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(GameSetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(GameSetupActivity.EXTRA_REIMPORT, false));
        // The game activity finishes once the launcher has been started.
        assertTrue(a.isFinishing());
    }

    private Process catalog;

    @After
    public void stopCatalog() {
        if (catalog != null)
            catalog.destroy();
    }

    /** Starts the catalog stand-in on a folder and points the app at it; gives the folder. */
    private File catalog() throws Exception {
        File folder = new File(app.getCacheDir(), "catalog");
        // The server needs python3 and a script path relative to the working directory. Its errors
        // go to the test's stderr.
        catalog = new ProcessBuilder("python3", "stubs/catalog/driver_catalog.py", folder.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readLine blocks until the server prints its first line, the API base address. That
        // address is then stored as catalog_api so the app asks this server.
        String api = new BufferedReader(new InputStreamReader(catalog.getInputStream())).readLine();
        app.getSharedPreferences(MenuOptions.PREFS, Context.MODE_PRIVATE).edit().putString("catalog_api", api).apply();
        return folder;
    }

    /** A release of a repository in the catalog's folder, with the ZIPs given. */
    private File release(File folder, String repo, String tag, File... zips) throws Exception {
        File dir = new File(folder, repo + "/" + tag);
        // mkdirs() returns false if the folder exists, so each repository and tag pair can be
        // released only once per folder.
        assertTrue(dir.mkdirs());
        for (File z : zips)
            Files.copy(z.toPath(), new File(dir, z.getName()).toPath());
        return dir;
    }

    private static String dialogText() {
        return shown(dialog().getWindow().getDecorView());
    }

    /** Presses the focused Download row, picks the source and waits until its list has loaded. */
    private static void fromCatalog(WwhdActivity a, int source) throws InterruptedException {
        // A on the focused Download row opens the source choice.
        keys(a::dispatchKeyEvent, A);
        assertTrue(dialogText().contains(a.getString(R.string.catalog_where)));
        choose(source);
        // The wait dialog is kept here, because dialog() later returns the list dialog that
        // replaces it.
        Dialog wait = dialog();
        assertTrue(dialogText().contains(a.getString(R.string.catalog_asking)));
        until(() -> !wait.isShowing());
    }

    @Test
    public void driverDownloadsFromTheCatalogAndIsListed() throws Exception {
        qualify();
        // The release is then listed as "v24 — Turnip.zip", the tag followed by the file name.
        release(catalog(), "K11MCH1/AdrenoToolsDrivers", "v24", driverZip("Turnip"));
        WwhdActivity a = start();
        options(a, 4);
        // DOWN moves from the first row to the Download row.
        keys(a::dispatchKeyEvent, DOWN);
        fromCatalog(a, 0);
        assertTrue(dialogText(), dialogText().contains("v24 — Turnip.zip"));
        choose(0);
        until(() -> shown(a).contains(a.getString(R.string.catalog_installed)));
        DriverStore drivers = new DriverStore(app);
        // The label joins the name and driverVersion from meta.json: "Turnip" and "1".
        assertEquals("Turnip 1", drivers.list().get(0).label());
        // The download itself is gone.
        assertEquals(0, app.getCacheDir().list((d, n) -> n.startsWith("catalog") && n.endsWith(".zip")).length);
        // The driver choice lists it, and it can be chosen.
        keys(a::dispatchKeyEvent, KeyEvent.KEYCODE_DPAD_UP, A);
        assertEquals(drivers.list().get(0).id, drivers.selected());
    }

    @Test
    public void catalogRefusesAChangedZipAnEmptySourceAnUnknownRepositoryAndNoAnswer() throws Exception {
        qualify();
        File folder = catalog();
        // The path of the served ZIP is kept so the file can be replaced after the list is read.
        File changed = new File(release(folder, "K11MCH1/AdrenoToolsDrivers", "v1", driverZip("Turnip")), "Turnip.zip");
        // This second repository has a release with no ZIP, which gives an empty list.
        release(folder, "MrPurple666/purple-turnip", "v1");
        WwhdActivity a = start();
        options(a, 4);
        keys(a::dispatchKeyEvent, DOWN);

        // The ZIP changes after the list was read: its digest no longer matches.
        fromCatalog(a, 0);
        // The file is replaced between reading the list and choosing the entry, so the download no
        // longer matches the listed digest.
        Files.copy(driverZip("Other").toPath(), changed.toPath(), StandardCopyOption.REPLACE_EXISTING);
        choose(0);
        until(() -> dialogText().contains(a.getString(R.string.catalog_err_checksum)));
        assertTrue(dialogText().contains(a.getString(R.string.catalog_failed)));
        assertTrue(new DriverStore(app).list().isEmpty());
        keys(dialog()::dispatchKeyEvent, A);

        fromCatalog(a, 1);
        // An empty list is reported in the activity, not in a dialog.
        assertTrue(shown(a).contains(a.getString(R.string.catalog_empty)));
        fromCatalog(a, 2);
        // The third source has no folder in the catalog, so the server answers 404.
        assertTrue(dialogText().contains(a.getString(R.string.catalog_err_http, 404)));
        keys(dialog()::dispatchKeyEvent, A);

        int closed;
        // Binding port 0 gets a port that is free right now. Closing the socket leaves that port
        // refusing connections, which gives the offline error.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        app.getSharedPreferences(MenuOptions.PREFS, Context.MODE_PRIVATE).edit()
                .putString("catalog_api", "http://127.0.0.1:" + closed).apply();
        fromCatalog(a, 3);
        assertTrue(dialogText().contains(a.getString(R.string.catalog_err_offline)));
    }
}
