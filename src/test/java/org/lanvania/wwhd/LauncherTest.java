/*
 * Robolectric tests drive the launcher activity with key presses and read back what it shows as
 * text. They also check the home-screen widget and its menu. open() reproduces a first start,
 * which sets the app locale and recreates the activity, while launch() builds the activity from a
 * given intent. Every controller is kept in opened, so close() can pause them all after each test.
 * Screen and dialog contents come from Start.lines and Start.texts walking the view tree.
 */
package org.lanvania.wwhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.LocaleManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.LocaleList;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller built by launch, kept for close().
     */
    private final List<ActivityController<GameSetupActivity>> opened = new ArrayList<>();

    /** A resumed launcher stays an import listener: pause each, so later tests' imports are theirs. */
    @After
    public void close() {
        for (ActivityController<GameSetupActivity> c : opened)
            c.pause();
    }

    private GameSetupActivity launch(Intent intent) {
        // setup() creates, starts and resumes the activity. A null intent gives a default launch.
        opened.add(Robolectric.buildActivity(GameSetupActivity.class, intent).setup());
        return opened.get(opened.size() - 1).get();
    }

    /** Starts the launcher as the system does on a first start: create, locale switch, recreate. */
    private GameSetupActivity open() {
        launch(null);
        // recreate() returns the same controller, which now holds the new instance that the test
        // uses.
        return opened.get(opened.size() - 1).recreate().get();
    }

    private static String shown(View v) {
        // Flattens a view tree into one string. The tests count its "item: " markers and search it
        // for strings.
        return Start.lines(v, new StringBuilder()).toString();
    }

    private static void key(GameSetupActivity a, int code) {
        // Calls onKeyDown directly rather than dispatching through the window, so only the
        // activity's own key handling runs.
        a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private String dialogText() {
        // Fails if the latest dialog is not on screen.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return Start.texts(d.getWindow().getDecorView(), new StringBuilder()).toString();
    }

    @Test
    public void opensOnImportWithTheMissingCardAndLocksPlay() {
        GameSetupActivity a = open();
        // The first start must leave pt-BR as the app locale. Expected strings come from
        // a.getString, so they follow that locale.
        assertEquals("pt-BR", app.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());
        String home = shown(a.getWindow().getDecorView());
        // A limit of -1 keeps trailing pieces, so the piece count minus one equals the number of
        // "item: " markers: five menu items.
        assertEquals(5, home.split("item: ", -1).length - 1);
        assertTrue(home, home.contains(a.getString(R.string.first_missing_title)));
        // Import is selected; up selects Play, and A says it is locked.
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        key(a, KeyEvent.KEYCODE_BUTTON_A);
        // Pressing A on a locked Play shows a message instead of launching, so the activity stays
        // open.
        assertTrue(shown(a.getWindow().getDecorView()).contains(a.getString(R.string.first_locked)));
        assertFalse(a.isFinishing());
    }

    @Test
    public void readyGameShowsTheBarAndPlayStartsIt() throws Exception {
        File game = M3dwGame.gameDir(app);
        // Writes one-byte files under the code, meta and content folders so that the game
        // directory reads as ready.
        for (String f : new String[]{"code/" + M3dwGame.RPX, "meta/meta.xml", "content/a.bin"}) {
            new File(game, f).getParentFile().mkdirs();
            Files.write(new File(game, f).toPath(), new byte[]{1});
        }
        GameSetupActivity a = open();
        assertTrue(shown(a.getWindow().getDecorView()).contains(a.getString(R.string.first_ready)));
        // With the game ready, A on the initial selection starts WwhdActivity and finishes the
        // launcher.
        key(a, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(WwhdActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void padMovesTheSelectionToHelpAndQuit() {
        GameSetupActivity a = open();
        // Two downs from Import reach Help. After the help dialog is dismissed, one more down
        // reaches Quit, and A finishes the activity.
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(dialogText().contains(a.getString(R.string.first_help_title)));
        ShadowDialog.getLatestDialog().dismiss();
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(a.isFinishing());
    }

    @Test
    public void reimportOpensThePick() {
        // The game starts the launcher again with the extra, after a first start set the locale.
        app.getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.forLanguageTags("pt-BR"));
        // The locale is already set, so the test skips the recreate that open() performs; the
        // reimport extra alone must open the pick dialog.
        GameSetupActivity a = launch(new Intent(app, GameSetupActivity.class).putExtra(GameSetupActivity.EXTRA_REIMPORT, true));
        assertTrue(dialogText().contains(a.getString(R.string.first_pick_title)));
    }

    @Test
    public void widgetMenuOpensSavesAndSetup() {
        // Menu item i must start opened[i], and only the setup item carries SHOW_SETUP true. Each
        // pass builds a fresh menu activity.
        Class<?>[] opened = {ExportSaveActivity.class, ImportSaveActivity.class, GameSetupActivity.class};
        for (int i = 0; i < opened.length; i++) {
            GameWidgetMenu m = Robolectric.buildActivity(GameWidgetMenu.class).setup().get();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(d).clickOnItem(i);
            // Runs the work the click posted on the main looper before the started intent is read.
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(m).getNextStartedActivity();
            assertEquals(opened[i].getName(), started.getComponent().getClassName());
            assertEquals(i == 2, started.getBooleanExtra("org.lanvania.wwhd.SHOW_SETUP", false));
        }
    }

    @Test
    public void widgetTapOpensTheMenu() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Creates a widget from the GameWidget provider and clicks its root view. The tap must
        // start GameWidgetMenu carrying that widget's id.
        int id = shadowOf(manager).createWidget(GameWidget.class, R.layout.game_widget);
        shadowOf(manager).getViewFor(id).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GameWidgetMenu.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }
}
