/*
 * Robolectric tests of the save export and import activities and of the launcher's Saves entry.
 * Each activity asks for a document with startActivityForResult; pick answers that request through
 * the shadow. The tests then read the result dialog with said and press its keys with press.
 * Export must zip the save directory under save/, and import must restore it into an emptied
 * directory. Import must refuse zips with no save/ entries or with names that climb out of the
 * directory.
 */
package org.lanvania.wwhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import io.github.obleno.ds.android.GhostButton;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SavesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Directory that export zips and import restores.
     */
    private final File save = SaveFiles.dir(app);

    private static void put(File f, String text) throws Exception {
        // Creates missing parent directories before writing.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    /** Answers the activity's document pick with uri (null: cancelled) and returns the pick. */
    private static Intent pick(Activity a, Uri uri) {
        // Takes the pending request and delivers OK with uri as data, or CANCELED when uri is
        // null. The data intent is sent in both cases.
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(i, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().setData(uri));
        return i;
    }

    private static Intent importFrom(File zip) {
        // Builds a new import activity, so every call is a separate import.
        return pick(Robolectric.buildActivity(ImportSaveActivity.class).setup().get(),
                zip == null ? null : Uri.fromFile(zip));
    }

    /** The message of the dialog on screen. */
    private static String said() {
        // The latest dialog, whichever activity opened it.
        return Start.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new StringBuilder()).toString();
    }

    private static void press(int key) {
        // Dispatches to the dialog itself, so the dialog's own key handling decides what A and
        // BACK do.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    /**
     * Collects GhostButton content descriptions depth first, in child order, which gives the order
     * the launcher test compares.
     */
    private static List<String> buttons(View v, List<String> out) {
        if (v instanceof GhostButton)
            out.add(v.getContentDescription().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                buttons(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private File zip(String... entries) throws Exception {
        // Every named entry holds one byte. Names are written as given, so a name that climbs with
        // ../ can be built.
        File f = File.createTempFile("other", ".zip", app.getCacheDir());
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (String e : entries) {
                z.putNextEntry(new ZipEntry(e));
                z.write(1);
            }
        }
        return f;
    }

    @Test
    public void exportedZipImportsBackIntoAnEmptiedSave() throws Exception {
        put(new File(save, "slot0.sav"), "one");
        put(new File(save, "user/slot1.sav"), "two");
        // The picked document is served by the content resolver: a file:// output stream's close
        // needs JVM internals that the test JVM does not open.
        File doc = new File(app.getCacheDir(), "picked.zip");
        Uri picked = Uri.parse("content://documents/picked.zip");
        // The stream is registered before the export starts, so the bytes the activity writes land
        // in doc.
        shadowOf(app.getContentResolver()).registerOutputStream(picked, new FileOutputStream(doc));
        ExportSaveActivity export = Robolectric.buildActivity(ExportSaveActivity.class).setup().get();
        Intent asked = pick(export, picked);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
        assertEquals("application/zip", asked.getType());
        // The suggested name is fixed apart from an eight-digit field and a four-digit field.
        assertTrue(asked.getStringExtra(Intent.EXTRA_TITLE).matches("sm3dw-save-\\d{8}-\\d{4}\\.zip"));
        assertTrue(said().contains(app.getString(R.string.save_exported)));
        // A on the result dialog finishes the export activity.
        press(KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(export.isFinishing());
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(doc)) {
            z.stream().forEach(e -> names.add(e.getName()));
        }
        // Entry order is not part of the contract, so names are sorted before the comparison. Each
        // file sits under save/ with its relative path.
        Collections.sort(names);
        assertEquals(List.of("save/slot0.sav", "save/user/slot1.sav"), names);

        // Once the save directory is gone, hasSave is false, so the import has to recreate both
        // files with their contents.
        M3dwGame.deleteTree(save);
        assertFalse(SaveFiles.hasSave(app));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, importFrom(doc).getAction());
        assertTrue(said().contains(app.getString(R.string.save_imported)));
        assertEquals("one", Files.readString(new File(save, "slot0.sav").toPath()));
        assertEquals("two", Files.readString(new File(save, "user/slot1.sav").toPath()));
    }

    @Test
    public void zipWithoutSaveEntriesOrWithUnsafeNamesIsRefused() throws Exception {
        put(new File(save, "slot0.sav"), "mine");
        // The first zip has no save/ entry. The second mixes a valid entry with a ../ entry and
        // must be refused whole, leaving "mine" in place.
        for (File z : new File[] {zip("other/slot0.sav"), zip("save/slot0.sav", "save/../slot0.sav")}) {
            importFrom(z);
            assertTrue(said().contains(app.getString(R.string.save_not_a_save)));
        }
        assertEquals("mine", Files.readString(new File(save, "slot0.sav").toPath()));
        // Nothing was written to the parent of the save directory.
        assertFalse(new File(save.getParentFile(), "slot0.sav").exists());
        // A document that cannot be read fails with the reason; a cancelled pick just finishes.
        importFrom(new File(app.getCacheDir(), "gone.zip"));
        assertTrue(said().contains("gone.zip"));
        ImportSaveActivity cancelled = Robolectric.buildActivity(ImportSaveActivity.class).setup().get();
        pick(cancelled, null);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void withoutASaveExportSaysSoAndTheLauncherOffersImportOnly() {
        ExportSaveActivity export = Robolectric.buildActivity(ExportSaveActivity.class).setup().get();
        // With no save, export starts no document pick and shows save_none at once. BACK then
        // finishes the activity.
        assertNull(shadowOf(export).getNextStartedActivityForResult());
        assertTrue(said().contains(app.getString(R.string.save_none)));
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(export.isFinishing());

        // recreate repeats the restart that a first start goes through.
        ActivityController<GameSetupActivity> launcher = Robolectric.buildActivity(GameSetupActivity.class).setup().recreate();
        GameSetupActivity home = launcher.get();
        // Import is selected at start; Saves is the next item.
        home.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        home.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(said().contains(home.getString(R.string.home_saves_none)));
        // With no save, the Saves dialog offers only import and cancel, in that order. A activates
        // import and starts ImportSaveActivity.
        assertEquals(List.of(home.getString(R.string.save_import), home.getString(android.R.string.cancel)),
                buttons(d.getWindow().getDecorView(), new ArrayList<>()));
        press(KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(ImportSaveActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        launcher.pause(); // no longer an import listener for later tests
    }
}
