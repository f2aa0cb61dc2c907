/*
 * Runs the launcher. When the package name lacks "sm3dw" it passes straight to WwhdActivity;
 * otherwise it builds a five-item home screen and runs the game import. Importing goes askImport
 * dialog → document picker → onActivityResult, which starts a .wua at once, rejects archives, or
 * asks for key files and then calls startImport. GameImportService reports through a listener
 * registered in onResume and removed in onPause; render turns each status into the screen's bar,
 * progress and card and starts the game once an import is done. The picked image's URI and name
 * are kept across recreation through saved state.
 */
package org.lanvania.wwhd;

import android.Manifest;
import android.app.Activity;
import android.app.LocaleManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.LocaleList;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;

import com.android.support.Main;

import io.avm.r7.s;
import io.github.obleno.ds.android.DsDialog;
import io.github.obleno.ds.android.DsKit;
import io.github.obleno.ds.android.HomeScreen;
import io.github.obleno.ds.android.HomeUi;
import io.github.obleno.ds.android.Notice;
import io.github.obleno.ds.core.HomeSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Launcher home screen: imports the game through the import service and starts it. */
public class GameSetupActivity extends Activity {

    /**
     * Boolean intent extra; when true on a fresh start, the import dialog opens at once.
     */
    static final String EXTRA_REIMPORT = "reimport";

    /**
     * Request codes that tell the two document picks apart in onActivityResult.
     */
    private static final int PICK_IMAGE = 1,
            PICK_KEYS = 2;

    /**
     * activate maps a selected index to an action by position, so this order must match the
     * home.item calls in onCreate.
     */
    private static final String[] ITEMS = {
            "play", "import", "saves", "help", "quit"
    };

    private HomeUi ui;

    private HomeScreen screen;

    private Notice toast;

    private LauncherBackground background;

    /** The picked image, kept for the later key pick and saved across recreation. */
    private Uri image;

    /**
     * Display name of the picked image; its extension picks the import path, and it appears in the
     * key prompt.
     */
    private String imageName = "";

    /**
     * Set by startGame so the game is launched once; render also stops updating after it.
     */
    private boolean started;

    /**
     * Same one-step-per-push stick logic as the in-game menu, for the home list.
     */
    private int lastStick;

    /**
     * Held as one instance so unlisten in onPause removes the same listener that onResume added.
     */
    private final GameImportService.Listener listener = this::render;

    /**
     * The early returns leave screen null. onResume, render, onActivityResult and the input
     * handlers all check for that and then do nothing.
     */
    @Override
    protected void onCreate(Bundle saved) {
        Main.Start(this);
        s.g(this);
        super.onCreate(saved);
        if (!getPackageName().contains("sm3dw")) {
            startGame();
            return;
        }
        // True only when a pt-BR app locale was just set and the current configuration is not yet
        // Portuguese; onCreate then stops without building any UI.
        if (portuguese())
            return;

        if (saved != null) {
            String u = saved.getString("image");
            if (u != null)
                image = Uri.parse(u);
            imageName = saved.getString("imageName", "");
        }

        M3dwGame.installDesign();
        ui = new HomeUi(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(ui.theme.bg);

        background = new LauncherBackground(this, ui);
        background.addTo(root, true);

        FrameLayout left = ui.stage(root);
        HomeSpec home = new HomeSpec();
        home.title = getString(R.string.menu_brand);
        home.logoAsset = "launcher/logo.png";
        home.menuRight = true;
        home.subtitle = getString(R.string.first_subtitle);
        home.version = getString(R.string.version_line, MenuOptions.versionName(this));
        home.hintSelect = getString(R.string.ds_hint_select);
        home.hintBack = getString(R.string.ds_hint_back);
        home.details = getString(R.string.ds_details);
        home.item("play", "play", getString(R.string.first_play), "")
                .item("import", "folder-open", getString(R.string.first_import), ".wux .wud .wua")
                .item("saves", "archive", getString(R.string.home_saves), "")
                .item("help", "info", getString(R.string.first_help), "")
                .item("quit", "log-out", getString(R.string.menu_exit), "");
        screen = new HomeScreen(ui, left, home, new HomeScreen.Listener() {
            @Override
            public void onItem(int index) {
                activate(index);
            }

            @Override
            public void onDetails() {
                showHelp();
            }

            @Override
            public void onPrimary() {
                primary();
            }
        });

        toast = new Notice(DsKit.of(ui), ui, Notice.Variant.INFO).compact();
        toast.setAlpha(0f);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        tp.bottomMargin = ui.gap.bottom + ui.px(2.5f);
        root.addView(toast, tp);

        setContentView(root);
        WindowInsetsController wic = root.getWindowInsetsController();
        if (wic != null) {
            wic.hide(WindowInsets.Type.systemBars());
            wic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
        // Preselects "play" (index 0) when the game is ready, otherwise "import" (index 1).
        screen.select(M3dwGame.ready(this) ? 0 : 1);
        // The saved == null check keeps a recreated activity from opening the dialog a second
        // time.
        if (saved == null && getIntent().getBooleanExtra(EXTRA_REIMPORT, false))
            askImport();
        // Asked on each start until the notification permission is granted.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (image != null)
            out.putString("image", image.toString());
        out.putString("imageName", imageName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a built home screen listens; after an early return in onCreate, nothing is
        // registered.
        if (screen != null)
            GameImportService.listen(listener);
        if (background != null)
            background.resume();
    }

    @Override
    protected void onPause() {
        GameImportService.unlisten(listener);
        if (background != null)
            background.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (background != null)
            background.release();
        super.onDestroy();
    }

    /**
     * Acts only when the app has no locale of its own, so it can set pt-BR once. On later starts,
     * getApplicationLocales is non-empty and this returns false.
     */
    private boolean portuguese() {
        LocaleManager lm = getSystemService(LocaleManager.class);
        if (lm == null || !lm.getApplicationLocales().isEmpty())
            return false;
        lm.setApplicationLocales(new LocaleList(Locale.forLanguageTag("pt-BR")));
        return !getResources().getConfiguration().getLocales().get(0).getLanguage().equals("pt");
    }

    /**
     * The started check blocks a second launch from render and activate. Finishing with no
     * transition hands off straight to the game screen.
     */
    private void startGame() {
        if (started)
            return;
        started = true;
        startActivity(new Intent(this, WwhdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * The play item is locked with a message whenever the game is not ready. RUNNING returns early
     * and keeps the card shown. DONE, FAILED and CANCELLED are acknowledged before anything else,
     * and DONE launches the game. Every other path clears the progress (-1) and picks one card: a
     * paused import comes first, then a missing game, else a ready bar with the expected build's
     * label.
     */
    private void render(GameImportService.Status s) {
        if (screen == null || started)
            return;
        boolean ready = M3dwGame.ready(this);
        screen.setLocked(0, ready ? null : getString(R.string.first_locked));
        switch (s.state) {
            case RUNNING:
                screen.setBar(Notice.Variant.BUSY, s.step, progressText(s), null);
                screen.setProgress(null, s.fraction());
                return;
            case DONE:
                GameImportService.acknowledge();
                say(getString(R.string.import_done));
                screen.setBar(Notice.Variant.OK, getString(R.string.import_done), "", null);
                startGame();
                return;
            case FAILED:
                GameImportService.acknowledge();
                DsDialog.with(this).icon("triangle-alert")
                        .title(getString(R.string.import_failed_title))
                        .message(s.error)
                        .button(getString(R.string.first_help), this::showHelp)
                        .button(getString(android.R.string.ok), null)
                        .show();
                break;
            case CANCELLED:
                GameImportService.acknowledge();
                say(getString(R.string.import_cancelled));
                break;
            default:
                break;
        }
        screen.setProgress(null, -1f);
        if (GameImportService.pending(this))
            screen.setCard("triangle-alert", Notice.Variant.WARN,
                    getString(R.string.first_paused_title),
                    getString(R.string.first_paused_text),
                    "play", getString(R.string.first_resume));
        else if (!ready)
            screen.setCard("archive", Notice.Variant.WARN,
                    getString(R.string.first_missing_title),
                    getString(R.string.first_missing_text),
                    "folder-open", getString(R.string.first_import));
        else {
            M3dwGame.Build built = M3dwGame.expected(this);
            screen.setBar(Notice.Variant.OK, getString(R.string.first_ready),
                    built != null ? built.label : "", null);
        }
    }

    /**
     * Locale.ROOT keeps a dot as the decimal point. Example: done 1.5e9 and total 3.0e9, with
     * fraction() at 0.5, gives "1.50 / 3.00 GB · 50%". A total of zero or less shows the wait text
     * instead.
     */
    private String progressText(GameImportService.Status s) {
        if (s.total <= 0)
            return getString(R.string.first_wait);
        return String.format(Locale.ROOT, "%.2f / %.2f GB \u00b7 %d%%",
                s.done / 1e9, s.total / 1e9, Math.round(s.fraction() * 100));
    }

    /**
     * index is taken as a position in ITEMS.
     */
    private void activate(int index) {
        switch (ITEMS[index]) {
            case "play":
                if (busy())
                    say(getString(R.string.first_busy));
                else if (!M3dwGame.ready(this))
                    say(getString(R.string.first_locked));
                else
                    startGame();
                break;
            case "import":
                askImport();
                break;
            case "saves":
                askSaves();
                break;
            case "help":
                showHelp();
                break;
            case "quit":
                finishAndRemoveTask();
                break;
        }
    }

    private boolean busy() {
        return GameImportService.status().state == GameImportService.State.RUNNING;
    }

    /**
     * Resumes a paused import if nothing is running. Otherwise it opens askImport, which offers to
     * cancel a running import.
     */
    private void primary() {
        if (GameImportService.pending(this) && !busy())
            GameImportService.resume(this);
        else
            askImport();
    }

    /**
     * While an import runs, this offers a destructive cancel instead of a new pick. The dialog
     * text changes when a game is already in place.
     */
    private void askImport() {
        if (busy()) {
            DsDialog.confirmDestructive(this, getString(R.string.import_cancel_title),
                    getString(R.string.import_cancel_text), getString(R.string.import_cancel),
                    () -> GameImportService.cancel(this));
            return;
        }
        String text = getString(M3dwGame.ready(this)
                ? R.string.first_pick_text_again : R.string.first_pick_text);
        DsDialog.with(this).icon("folder-open")
                .title(getString(R.string.first_pick_title))
                .message(text)
                .button("folder-open", getString(R.string.first_pick_button),
                        () -> pick(PICK_IMAGE, false))
                .button(getString(android.R.string.cancel), null)
                .show();
    }

    /**
     * Asks for any type with a persistable read grant, so keep can hold on to access. A device
     * with no document picker gets an alert.
     */
    private void pick(int request, boolean multiple) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        if (multiple)
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(i, request);
        } catch (ActivityNotFoundException e) {
            DsDialog.alert(this, getString(R.string.import_failed_title),
                    getString(R.string.first_no_picker), null);
        }
    }

    /**
     * Results that are cancelled or empty, or that arrive with no home screen, are ignored.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result != RESULT_OK || data == null || screen == null)
            return;
        if (request == PICK_IMAGE && data.getData() != null) {
            image = keep(data.getData());
            imageName = displayName(image);
            String n = imageName.toLowerCase(Locale.ROOT);
            // A .wua image is imported with an empty key list. .zip, .rar and .7z files are
            // refused. Any other file leads to a prompt to pick one or more key files.
            if (n.endsWith(".wua")) {
                startImport(new ArrayList<>());
                return;
            }
            if (n.endsWith(".zip") || n.endsWith(".rar") || n.endsWith(".7z")) {
                DsDialog.alert(this, getString(R.string.import_failed_title),
                        getString(R.string.import_err_packed), null);
                return;
            }
            DsDialog.with(this).icon("file-text")
                    .title(getString(R.string.first_keys_title))
                    .message(getString(R.string.first_keys_text, imageName))
                    .button("file-text", getString(R.string.first_keys_button),
                            () -> pick(PICK_KEYS, true))
                    .button(getString(android.R.string.cancel), null)
                    .show();
        } else if (request == PICK_KEYS && image != null) {
            // A multi-select result comes in ClipData, a single file in getData. If no key was
            // picked, nothing starts.
            List<Uri> keys = new ArrayList<>();
            if (data.getClipData() != null)
                for (int k = 0; k < data.getClipData().getItemCount(); k++)
                    keys.add(keep(data.getClipData().getItemAt(k).getUri()));
            else if (data.getData() != null)
                keys.add(keep(data.getData()));
            if (keys.isEmpty())
                return;
            startImport(keys);
        }
    }

    /**
     * A new import discards the paused one and its staging directory. It is done only here, so a
     * pick that is cancelled keeps the paused import.
     */
    private void startImport(List<Uri> keys) {
        if (GameImportService.pending(this)) {
            GameImportService.forget(this);
            M3dwGame.deleteTree(M3dwGame.stagingDir(this));
        }
        GameImportService.start(this, image, keys, imageName);
    }

    /**
     * A failed persist is ignored and the URI is still returned, so access then depends only on
     * the grant from this pick.
     */
    private Uri keep(Uri uri) {
        try {
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
        }
        return uri;
    }

    /**
     * Uses the provider's DISPLAY_NAME. If that fails, it falls back to the URI's last path
     * segment, and then to "".
     */
    private String displayName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0))
                return c.getString(0);
        } catch (RuntimeException ignored) {
        }
        String last = uri.getLastPathSegment();
        return last == null ? "" : last;
    }

    /**
     * Refused while an import runs. Export is offered only when SaveFiles.hasSave reports a save,
     * while import is always offered.
     */
    private void askSaves() {
        if (busy()) {
            say(getString(R.string.first_busy));
            return;
        }
        boolean has = SaveFiles.hasSave(this);
        DsDialog.Builder d = DsDialog.with(this).icon("archive")
                .title(getString(R.string.home_saves))
                .message(getString(has ? R.string.home_saves_text : R.string.home_saves_none));
        if (has)
            d.button("upload", getString(R.string.save_export),
                    () -> startActivity(new Intent(this, ExportSaveActivity.class)));
        d.button("download", getString(R.string.save_import),
                        () -> startActivity(new Intent(this, ImportSaveActivity.class)))
                .button(getString(android.R.string.cancel), null)
                .show();
    }

    /**
     * Shows "?" when no expected build is known, along with the game directory path.
     */
    private void showHelp() {
        M3dwGame.Build built = M3dwGame.expected(this);
        DsDialog.with(this).icon("info").title(getString(R.string.first_help_title)).wide()
                .scrollText(getString(R.string.first_help_text,
                        built != null ? built.label : "?",
                        M3dwGame.gameDir(this).getPath()))
                .button(getString(android.R.string.ok), null)
                .show();
    }

    /**
     * Cancelling the running fade lets a new message restart the cycle: fully shown for 1800 ms,
     * then faded out over 300 ms.
     */
    private void say(String text) {
        toast.set(text, "");
        toast.bringToFront();
        toast.animate().cancel();
        toast.setAlpha(1f);
        toast.animate().alpha(0f).setStartDelay(1800).setDuration(300).start();
    }

    /**
     * Up and down move the selection by one. A, centre and Enter activate it, and B finishes the
     * activity. Other keys, or any key before the home screen exists, go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (screen == null)
            return super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                screen.select(screen.selected() - 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                screen.select(screen.selected() + 1);
                return true;
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                activate(screen.selected());
                return true;
            case KeyEvent.KEYCODE_BUTTON_B:
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Non-joystick or non-move events, or any event before the home screen exists, go to the
     * default handler. Otherwise AXIS_Y beyond ±0.6 or the hat beyond ±0.5 moves the selection one
     * step per push, as in the in-game menu.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent e) {
        if (screen == null || (e.getSource() & InputDevice.SOURCE_JOYSTICK) == 0
                || e.getAction() != MotionEvent.ACTION_MOVE)
            return super.onGenericMotionEvent(e);
        float y = e.getAxisValue(MotionEvent.AXIS_Y);
        float hat = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        int d = (y < -0.6f || hat < -0.5f) ? -1 : (y > 0.6f || hat > 0.5f) ? 1 : 0;
        if (d != lastStick && d != 0)
            screen.select(screen.selected() + d);
        lastStick = d;
        return true;
    }
}
