/*
 * Runs the game on SDLActivity and lays a pause menu and a fading notice over the engine's layout.
 * onCreate puts the launch options into the environment before super.onCreate starts the engine,
 * then sends the stored touch settings and builds the views. The activity serves as the menu's
 * Host and turns its callbacks into native calls, option writes, restarts and dialogs. While the
 * menu is open, it gets key, motion and Back events first. Driver imports, catalog downloads and
 * diagnostics run on worker threads and report back through runOnUiThread, and document pickers
 * answer in onActivityResult by request code.
 */
package org.lanvania.wwhd;

import android.content.ComponentName;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import io.github.obleno.ds.android.DsDialog;
import io.github.obleno.ds.android.DsKit;
import io.github.obleno.ds.android.HomeUi;
import io.github.obleno.ds.android.Notice;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.libsdl.app.SDLActivity;

/** The game: the engine (SDL) with the pause menu over it, and the signals the engine is given. */
public class WwhdActivity extends SDLActivity implements GameMenu.Host {

    /**
     * Request codes that let onActivityResult tell an imported driver ZIP from the target document
     * for the diagnostics zip.
     */
    private static final int PICK_DRIVER = 1,
            SAVE_DIAG = 2;

    /** Option values in force since launch (lang, driver). */
    private Map<String, String> launch;

    /**
     * Option values read and written by key ("touch", "touch_size", "touch_opacity"), and the
     * holder of the driver store used by the driver actions.
     */
    private MenuOptions.Store store;

    /**
     * Started in onResume, stopped in onPause, and given every onTrimMemory level, so it is active
     * only while the game is in the foreground.
     */
    private MemoryPressure memory;

    /**
     * Its claim call decides whether the controller hint is shown. Both onCreate and every newly
     * added input device ask it.
     */
    private final ControllerHintPolicy hint = new ControllerHintPolicy(false);

    private GameMenu menu;

    private Notice toast;

    /** The diagnostics zip waiting for its document. */
    private File diagZip;

    /**
     * Only an added device matters, because it may be the first gamepad. Removals and changes are
     * ignored.
     */
    private final InputManager.InputDeviceListener devices = new InputManager.InputDeviceListener() {
        @Override
        public void onInputDeviceAdded(int id) {
            hintController();
        }

        @Override
        public void onInputDeviceRemoved(int id) {
        }

        @Override
        public void onInputDeviceChanged(int id) {
        }
    };

    /**
     * Returns the folder that AndroidUserDirectories.config derives from the app-specific external
     * files directory.
     */
    File shaderUserDirectory() {
        return AndroidUserDirectories.config(getExternalFilesDir(null));
    }

    /** Whether the engine's session outlives a recreation of this activity. */
    protected boolean retainNativeSessionOnRecreation() {
        // Returning true means a configuration-change recreation does not send nativeSendQuit. A
        // subclass that returns false makes every destroy end the engine session.
        return true;
    }

    @Override
    protected void onCreate(Bundle state) {
        // The engine reads the options from its environment when it starts, in super.onCreate.
        MenuOptions.applyLaunchEnv(this);
        // The snapshot is taken before the engine starts, so it records what the engine actually
        // loaded. deleteDriver compares against it.
        launch = MenuOptions.launchSnapshot(this);
        store = new MenuOptions.Store(this, MenuOptions.defaults(MenuOptions.tabs()));
        memory = new MemoryPressure(this);
        // SDLActivity sets up mLayout and the engine here. The menu and notice below are added to
        // mLayout after this call, so they draw above the engine surface.
        super.onCreate(state);
        // The engine has started: it is told the stored touch controls.
        touch();

        M3dwGame.installDesign();
        HomeUi ui = new HomeUi(this);
        menu = new GameMenu(ui, launch, this);
        // The menu fills the whole layout, and it stays invisible until the user opens it.
        mLayout.addView(menu, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        toast = new Notice(DsKit.of(ui), ui, Notice.Variant.INFO).compact();
        // The notice starts fully transparent, and only say makes it visible.
        toast.setAlpha(0f);
        RelativeLayout.LayoutParams tp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Places the notice 2.5 units, as scaled by ui.px, above the bottom gap of the HomeUi.
        tp.bottomMargin = ui.gap.bottom + ui.px(2.5f);
        mLayout.addView(toast, tp);

        // A null handler delivers the callbacks on the calling thread's looper, which here is the
        // main thread. onDestroy undoes this registration.
        getSystemService(InputManager.class).registerInputDeviceListener(devices, null);
        // Covers gamepads that were already connected before the listener existed.
        hintController();
    }

    @Override
    public void loadLibraries() {
        super.loadLibraries();
        // After the native libraries load, the device's manufacturer, brand and model are handed
        // to HeatGuardDevice.
        HeatGuardDevice.publish(Build.MANUFACTURER, Build.BRAND, Build.MODEL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        memory.start();
    }

    @Override
    protected void onPause() {
        memory.stop();
        super.onPause();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        memory.onTrimMemory(level);
    }

    @Override
    protected void onDestroy() {
        getSystemService(InputManager.class).unregisterInputDeviceListener(devices);
        // Only a recreation keeps the session, and only when it is retained.
        if (!isChangingConfigurations() || !retainNativeSessionOnRecreation())
            nativeSendQuit();
        super.onDestroy();
    }

    /** Says the controller hint once per start, when a gamepad is connected. */
    private void hintController() {
        // The loop ends with pad true if any listed device supports the gamepad source. A device
        // that getDevice no longer returns, as null, is skipped.
        boolean pad = false;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            pad |= d != null && d.supportsSource(InputDevice.SOURCE_GAMEPAD);
        }
        if (hint.claim(pad))
            say(getString(R.string.controller_settings_hint));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // While the menu is open every key but Back goes to it; Back reaches onBackPressed.
        if (menu.isOpen() && e.getKeyCode() != KeyEvent.KEYCODE_BACK)
            return menu.onKey(e);
        // Select/View opens the menu: the engine leaves that button alone (WWHD_VIEW_BUTTON=0).
        if (e.getKeyCode() == KeyEvent.KEYCODE_BUTTON_SELECT) {
            // Only the press opens the menu. The release is also consumed, so the engine never
            // sees either half.
            if (e.getAction() == KeyEvent.ACTION_DOWN)
                menu.open();
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent e) {
        // Because && binds tighter than ||, an open menu tries the event first and passes it to
        // the engine only when it does not handle it. A closed menu always passes the event on.
        return menu.isOpen() && menu.onMotion(e) || super.dispatchGenericMotionEvent(e);
    }

    @Override
    public void onBackPressed() {
        // Back steps back inside an open menu and opens a closed one, so Back never leaves the
        // game directly.
        if (menu.isOpen())
            menu.back();
        else
            menu.open();
    }

    @Override
    public void onContinue() {
        menu.close();
    }

    @Override
    public boolean touchShown() {
        // Touch controls count as shown only when the stored value is exactly "1". A missing or
        // different value hides them.
        return "1".equals(store.get("touch"));
    }

    @Override
    public void onTouchToggle() {
        store.set("touch", touchShown() ? "0" : "1");
        touch();
    }

    private void touch() {
        // Size and opacity are sent as percentages, with 100 and 85 as the defaults passed to
        // MenuOptions.parse.
        nativeSetTouchControls(touchShown(), MenuOptions.parse(store.get("touch_size"), 100),
                MenuOptions.parse(store.get("touch_opacity"), 85));
    }

    @Override
    public void onEditor() {
        // The menu closes before the engine's own touch editor opens.
        menu.close();
        nativeOpenTouchEditor();
    }

    @Override
    public void onLiveChanged(String id) {
        // Every live change is exported to the environment again. Only options whose id starts
        // with "touch" also need a fresh native call.
        MenuOptions.applyLaunchEnv(this);
        if (id.startsWith("touch"))
            touch();
    }

    @Override
    public void onRestartGame() {
        // The task restarts on the game; the system starts it in a new process once this one ends.
        startActivity(Intent.makeRestartActivityTask(new ComponentName(this, WwhdActivity.class)));
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onExit() {
        // Ends the activity and also removes its task from the recent apps list.
        finishAndRemoveTask();
    }

    @Override
    public void say(String text) {
        // As in the launcher: full opacity at once, then a 0.3 s fade after 1.8 s.
        toast.set(text, "");
        toast.bringToFront();
        // Cancelling the running fade lets a quick second message restart the full 1.8 s hold
        // instead of fading out early.
        toast.animate().cancel();
        toast.setAlpha(1f);
        toast.animate().alpha(0f).setStartDelay(1800).setDuration(300).start();
    }

    @Override
    public void onDriverAction(String id) {
        if (id.equals("driver_import")) {
            // The chosen ZIP comes back in onActivityResult under PICK_DRIVER.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip"), PICK_DRIVER);
        } else if (id.equals("driver_delete")) {
            List<DriverStore.Driver> list = store.drivers.list();
            String[] names = new String[list.size()];
            for (int i = 0; i < names.length; i++)
                names[i] = list.get(i).label();
            // The dialog opens with no choice preselected (-1). The tapped index maps back into
            // the same list that built the names.
            DsDialog.choose(this, getString(R.string.opt_driver_delete), names, -1,
                    i -> deleteDriver(list.get(i)));
        } else if (id.equals("driver_download")) {
            DriverCatalog catalog = new DriverCatalog(this, store.drivers);
            String[] sources = new String[DriverCatalog.REPOS.length];
            for (int i = 0; i < sources.length; i++)
                sources[i] = DriverCatalog.REPOS[i] + " — " + getString(DriverCatalog.NOTES[i]);
            DsDialog.with(this).small().title(getString(R.string.catalog_title))
                    .note(getString(R.string.catalog_where))
                    .choices(sources, -1, i -> pickFromCatalog(catalog, DriverCatalog.REPOS[i]))
                    .show();
        }
    }

    /** Loads the source's list off the main thread, then offers its ZIPs. */
    private void pickFromCatalog(DriverCatalog catalog, String repo) {
        DsDialog.Handle wait = DsDialog.progress(this, getString(R.string.catalog_title),
                getString(R.string.catalog_asking));
        // The bar has no fraction yet, so it gets -1 while the list loads.
        wait.setProgress(-1f);
        new Thread(() -> {
            try {
                List<DriverCatalog.Asset> zips = catalog.list(repo);
                runOnUiThread(() -> {
                    wait.dismiss();
                    // An empty list gives a notice instead of an empty choice dialog.
                    if (zips.isEmpty()) {
                        say(getString(R.string.catalog_empty));
                        return;
                    }
                    String[] names = new String[zips.size()];
                    for (int i = 0; i < names.length; i++)
                        names[i] = zips.get(i).label();
                    DsDialog.choose(this, getString(R.string.catalog_pick), names, -1,
                            i -> downloadDriver(catalog, zips.get(i)));
                });
            } catch (IOException e) {
                catalogFailed(wait, e);
            }
        }).start();
    }

    /** Downloads and installs the ZIP off the main thread, the bar following the bytes. */
    private void downloadDriver(DriverCatalog catalog, DriverCatalog.Asset zip) {
        DsDialog.Handle bar = DsDialog.progress(this, getString(R.string.catalog_title),
                getString(R.string.catalog_downloading));
        // A known size starts the bar at 0 and lets the callback move it. An unknown size, 0 or
        // less, gets -1 and the bar is never moved.
        bar.setProgress(zip.size > 0 ? 0f : -1f);
        new Thread(() -> {
            try {
                catalog.download(zip, done -> {
                    if (zip.size > 0)
                        runOnUiThread(() -> bar.setProgress(Math.min(1f, (float) done / zip.size)));
                });
                runOnUiThread(() -> {
                    bar.dismiss();
                    say(getString(R.string.catalog_installed));
                    // Refreshing the options makes the new driver appear in the menu.
                    menu.refreshOptions();
                });
            } catch (IOException e) {
                catalogFailed(bar, e);
            }
        }).start();
    }

    /**
     * Workers call this method, so both the dismiss and the alert with the exception's message run
     * on the UI thread.
     */
    private void catalogFailed(DsDialog.Handle wait, IOException e) {
        runOnUiThread(() -> {
            wait.dismiss();
            DsDialog.alert(this, getString(R.string.catalog_failed), e.getMessage(), null);
        });
    }

    private void deleteDriver(DriverStore.Driver d) {
        // The engine loaded this driver at launch; it stays until the game restarts.
        if (d.id.equals(launch.get("driver"))) {
            say(getString(R.string.driver_delete_running));
            return;
        }
        // Deletion happens only after confirmation. An I/O failure is reported through say, and
        // the options are refreshed either way.
        DsDialog.confirmDestructive(this, d.label(), getString(R.string.confirm_driver_delete),
                getString(R.string.ds_cap_delete), () -> {
                    try {
                        store.drivers.delete(d.id);
                    } catch (IOException e) {
                        say(e.getMessage());
                    }
                    menu.refreshOptions();
                });
    }

    @Override
    public void onDiagnostics() {
        DsDialog.Handle wait = DsDialog.progress(this, getString(R.string.diag_title),
                getString(R.string.diag_building));
        wait.setProgress(-1f);
        // The report is read on the main thread before the worker starts. The worker only builds
        // the zip inside the cache folder "diagnostics".
        String report = nativePerfReport();
        new Thread(() -> {
            try {
                File zip = Diagnostics.build(this, new File(getCacheDir(), "diagnostics"), report);
                runOnUiThread(() -> {
                    wait.dismiss();
                    offer(zip);
                });
            } catch (Exception e) {
                // Any failure of the build (an I/O error, or a device that answers null) ends here.
                runOnUiThread(() -> {
                    wait.dismiss();
                    say(getString(R.string.diag_failed));
                });
            }
        }).start();
    }

    private void offer(File zip) {
        // The zip is kept because the save picker answers later, in onActivityResult under
        // SAVE_DIAG.
        diagZip = zip;
        DsDialog.with(this).icon("archive").title(getString(R.string.diag_title))
                .message(getString(R.string.diag_message))
                .button("save", getString(R.string.diag_save), () -> startActivityForResult(
                        new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("application/zip")
                                .putExtra(Intent.EXTRA_TITLE, Diagnostics.fileName(new Date())),
                        SAVE_DIAG))
                .button(getString(android.R.string.cancel), null)
                .show();
    }

    @Override
    public void onReimport() {
        DsDialog.confirm(this, getString(R.string.reimport_title), getString(R.string.reimport_text),
                getString(R.string.ds_cap_import), () -> {
                    // The setup screen opens in reimport mode, and this activity finishes. That
                    // finish is not a configuration change, so onDestroy sends nativeSendQuit.
                    startActivity(new Intent(this, GameSetupActivity.class)
                            .putExtra(GameSetupActivity.EXTRA_REIMPORT, true));
                    finish();
                });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker, or one that returned no Uri, ends here for both request codes.
        if (result != RESULT_OK || data == null || data.getData() == null)
            return;
        Uri uri = data.getData();
        if (request == PICK_DRIVER) {
            // The import runs on a worker thread. Success refreshes the options, and failure shows
            // an alert with the exception's message.
            new Thread(() -> {
                try {
                    store.drivers.importZip(uri);
                    runOnUiThread(() -> {
                        say(getString(R.string.say_driver_imported));
                        menu.refreshOptions();
                    });
                } catch (IOException e) {
                    runOnUiThread(() -> DsDialog.alert(this, e.getMessage()));
                }
            }).start();
        } else if (request == SAVE_DIAG) {
            // Unlike the import, the copy into the chosen document runs on the main thread.
            try {
                Diagnostics.copy(this, diagZip, uri);
                say(getString(R.string.diag_saved));
            } catch (IOException e) {
                say(getString(R.string.diag_failed));
            }
        }
    }

    /**
     * Shows or hides the engine's touch controls, with size and opacity given in percent.
     */
    private static native void nativeSetTouchControls(boolean shown, int sizePercent, int opacityPercent);

    private static native void nativeOpenTouchEditor();

    /** The engine's performance report (read by diagnostics and the start). */
    static native String nativePerfReport();
}
