/*
 * Tests the game import from the launcher's picks through GameImportService. Every status the
 * service publishes is collected through a listener registered in setUp and removed in tearDown.
 * Images are small tar files built here, each holding a program, a meta.xml with a title id and a
 * content file. settle() joins the worker thread named "game-import", then idles the main looper
 * to deliver what it posted. The tests check the intents the launcher sends, the error texts for a
 * wrong title or build, a non-image, an oversized key and too little space, and an import that
 * pauses when its service is destroyed, resumes from the launcher card and is then cancelled.
 */
package org.lanvania.wwhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.LocaleManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.LocaleList;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GameImportTest {

    private static final String EUR = "0005000010145D00", USA = "0005000010145C00";
    /**
     * These bytes are not a valid program, so an image with an accepted title still fails the
     * build check.
     */
    private static final byte[] RPX = "not the game".getBytes(StandardCharsets.UTF_8);

    private Application app;
    private File staging;
    private ActivityController<GameSetupActivity> launcher;
    /**
     * seen keeps every status in the order the service published it; the tests read it for step
     * totals and the final state.
     */
    private final List<GameImportService.Status> seen = new ArrayList<>();
    private final GameImportService.Listener record = seen::add;
    /**
     * gate holds back the key file's stream until the test releases it.
     */
    private CountDownLatch gate;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        staging = M3dwGame.stagingDir(app);
        // With Robolectric's 4096-byte blocks, 1 << 20 free blocks make 4 GiB, enough to pass the
        // space check unless a test registers less.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 << 20, 1 << 20, 1 << 20);
        GameImportService.listen(record);
    }

    @After
    public void tearDown() {
        GameImportService.unlisten(record);
        // The launcher is paused only if this test built one.
        if (launcher != null) launcher.pause();
    }

    @Test
    public void launcherPickStartsTheImportOrRefusesPackedArchives() {
        GameSetupActivity a = launcher();
        ShadowActivity sa = shadowOf(a);

        // A .wua goes straight to the service, without keys.
        pickImage(a, Uri.parse("content://docs/game.wua"));
        // The launcher sends an image with no key files as an empty EXTRA_KEYS string.
        Intent s = shadowOf(app).getNextStartedService();
        assertEquals(GameImportService.ACTION_START, s.getAction());
        assertEquals("content://docs/game.wua", s.getStringExtra(GameImportService.EXTRA_IMAGE));
        assertEquals("", s.getStringExtra(GameImportService.EXTRA_KEYS));

        // A .wud asks for its key files first; the pick starts the import with them.
        pickImage(a, Uri.parse("content://docs/game.wud"));
        // For a .wud, no service starts yet. A in the dialog opens a multi-select key picker.
        assertNull(shadowOf(app).getNextStartedService());
        pressA(ShadowDialog.getLatestDialog());
        ShadowActivity.IntentForResult keys = sa.getNextStartedActivityForResult();
        assertTrue(keys.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri("keys", Uri.parse("content://docs/disc.key"));
        clip.addItem(new ClipData.Item(Uri.parse("content://docs/common.key")));
        Intent picked = new Intent();
        picked.setClipData(clip);
        sa.receiveResult(keys.intent, GameSetupActivity.RESULT_OK, picked);
        s = shadowOf(app).getNextStartedService();
        assertEquals("content://docs/game.wud", s.getStringExtra(GameImportService.EXTRA_IMAGE));
        // Key URIs are joined in pick order, each followed by a newline.
        assertEquals("content://docs/disc.key\ncontent://docs/common.key\n",
                s.getStringExtra(GameImportService.EXTRA_KEYS));

        // A packed archive is refused.
        pickImage(a, Uri.parse("content://docs/game.zip"));
        assertNull(shadowOf(app).getNextStartedService());
        ArrayList<View> message = new ArrayList<>();
        // The refusal text is found by its text in the latest dialog.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(message,
                a.getString(R.string.import_err_packed), View.FIND_VIEWS_WITH_TEXT);
        assertFalse(message.isEmpty());
    }

    @Test
    public void madeUpImagesFailAtTheTitleOrBuildCheck() throws Exception {
        File files = app.getExternalFilesDir(null);
        // The EUR title is refused with both known labels in the message, and nothing is left
        // under files/game or in staging.
        assertEquals(app.getString(R.string.import_err_title,
                        M3dwGame.KNOWN[0].label, M3dwGame.KNOWN[1].label),
                failure(image("eur.wua", EUR, RPX)));
        assertFalse(new File(files, "game").exists() || staging.exists());

        // The USA title gets as far as the program, which alone is extracted before the check.
        seen.clear();
        assertEquals(app.getString(R.string.import_err_build), failure(image("usa.wua", USA, RPX)));
        boolean program = false;
        for (GameImportService.Status s : seen) {
            assertNotEquals(app.getString(R.string.import_step_extract), s.step);
            // For the USA image, the program step must report a total equal to the program's size.
            // No status may carry the extract step, because the build check comes first.
            if (s.step.equals(app.getString(R.string.import_step_code)) && s.done > 0) {
                assertEquals(RPX.length, s.total);
                program = true;
            }
        }
        assertTrue(program);
        // After a failure, the staging folder is gone and no import is pending.
        assertFalse(staging.exists() || GameImportService.pending(app));
    }

    @Test
    public void refusesNonImagesOversizedKeysAndLackOfSpace() throws Exception {
        assertEquals(app.getString(R.string.import_err_format),
                failure(file("notes.wua", "hello".getBytes(StandardCharsets.UTF_8))));
        // The key file is (4 << 20) + 1 = 4,194,305 bytes, one byte over 4 MiB.
        File key = file("disc.key", new byte[(4 << 20) + 1]);
        assertEquals(app.getString(R.string.import_err_keyfile),
                failure(image("game.wud", USA, RPX), Uri.fromFile(key)));

        // 4 MB free against the 128 MiB margin: refused, and the staged copy is kept.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000, 1000, 1000);
        // 1000 blocks of 4096 bytes give 4,096,000 bytes free, shown as "0.0 GB". The need, a
        // small image plus 128 MiB, rounds to "0.1 GB".
        assertEquals(app.getString(R.string.import_err_space, "0.1 GB", "0.0 GB"),
                failure(image("game.wua", USA, RPX)));
        // The staged .source copy stays behind, so the import can be tried again.
        assertTrue(new File(staging, ".source").isFile());
    }

    @Test
    public void tornDownImportPausesAndResumesFromTheLauncherThenCancels() throws Exception {
        // The key file is held back so the import is certainly still running when it is stopped.
        Uri key = Uri.parse("content://docs/disc.key");
        // Each read of the key URI blocks in heldKey until the gate opens.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(key, this::heldKey);
        File image = image("game.wud", USA, RPX);
        gate = new CountDownLatch(1);
        ServiceController<GameImportService> first = start(image, key);
        awaitRunning();
        // The service is destroyed while the worker waits on the key. Only then is the gate
        // opened, so the worker ends in the paused state with the staging folder kept.
        first.destroy();
        gate.countDown();
        settle();
        assertEquals(GameImportService.State.IDLE, GameImportService.status().state);
        assertTrue(GameImportService.pending(app) && staging.isDirectory());

        // The launcher shows the paused card. Opening the import item and cancelling the pick
        // keeps the paused import; the card's primary action resumes the saved request.
        GameSetupActivity a = launcher();
        // A opens the import item, and pressA opens the image picker. Cancelling that pick must
        // leave the paused import untouched.
        a.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        pressA(ShadowDialog.getLatestDialog());
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, GameSetupActivity.RESULT_CANCELED, null);
        assertTrue(GameImportService.pending(app) && staging.isDirectory());
        gate = new CountDownLatch(1);
        // The resume button is found by its content description, and its click sends a start
        // intent.
        find(a.getWindow().getDecorView(), a.getString(R.string.first_resume)).performClick();
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(Uri.fromFile(image).toString(), again.getStringExtra(GameImportService.EXTRA_IMAGE));
        // The saved request sends back the same image URI and the key, with its trailing newline.
        assertEquals(key + "\n", again.getStringExtra(GameImportService.EXTRA_KEYS));
        ServiceController<GameImportService> second =
                Robolectric.buildService(GameImportService.class, again).create().startCommand(0, 1);
        awaitRunning();

        // While it runs, the import item offers to cancel it.
        a.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                a.getString(R.string.import_cancel)).performClick();
        // The cancel click sends another intent, which reaches the running service as a second
        // start command.
        second.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        gate.countDown();
        settle();
        // Opening the gate lets the worker notice the cancel. The last status then reads
        // CANCELLED, and staging and the pending request are cleared.
        assertEquals(GameImportService.State.CANCELLED, seen.get(seen.size() - 1).state);
        assertFalse(staging.exists() || GameImportService.pending(app));
    }

    private GameSetupActivity launcher() {
        // A locale already chosen: the first-start switch to pt-BR is not what is tested here.
        app.getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.forLanguageTags("pt-BR"));
        launcher = Robolectric.buildActivity(GameSetupActivity.class).setup();
        return launcher.get();
    }

    /** The import item, its pick button, and the document the picker returns. */
    private static void pickImage(GameSetupActivity a, Uri uri) {
        a.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        pressA(ShadowDialog.getLatestDialog());
        ShadowActivity sa = shadowOf(a);
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, GameSetupActivity.RESULT_OK,
                new Intent().setData(uri));
    }

    private static void pressA(Dialog d) {
        // Only a down event is sent; the dialog acts on it.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
    }

    private static View find(View root, String caption) {
        ArrayList<View> found = new ArrayList<>();
        // The search matches content descriptions, not plain text. It takes the first match and
        // throws if there is none.
        root.findViewsWithText(found, caption, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /** Starts an import as the launcher does, and the service on the intent it sent. */
    private ServiceController<GameImportService> start(File image, Uri... keys) {
        GameImportService.start(app, Uri.fromFile(image), Arrays.asList(keys), image.getName());
        // The service is built from the very intent GameImportService.start sent, so the test runs
        // the real request the launcher would send.
        return Robolectric.buildService(GameImportService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private String failure(File image, Uri... keys) throws InterruptedException {
        start(image, keys);
        settle();
        assertEquals(GameImportService.State.FAILED, GameImportService.status().state);
        // Every failing case must leave the service FAILED; the error text is returned for
        // comparison.
        return GameImportService.status().error;
    }

    /** Waits for the import's worker, then delivers what it posted to the main thread. */
    private static void settle() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Every thread named "game-import" is joined for up to 10 s each, then the main looper
            // delivers what it posted.
            if (t.getName().equals("game-import")) t.join(10_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitRunning() throws InterruptedException {
        // This polls up to 1000 times, 10 ms apart, and returns without asserting.
        for (int i = 0; i < 1000 && GameImportService.status().state != GameImportService.State.RUNNING; i++) {
            Thread.sleep(10);
        }
    }

    private InputStream heldKey() {
        try {
            // The wait lasts at most 10 s, even if the gate never opens; then a 16-byte stream is
            // returned.
            gate.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return new ByteArrayInputStream(new byte[16]);
    }

    /** A plain tar of a game tree, as the extractor stand-in reads it. */
    private File image(String name, String title, byte[] rpx) throws IOException {
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            // The program, meta.xml and a 3000-byte content file are written as entries. The 1024
            // zero bytes are the two empty 512-byte blocks that end a tar archive.
            entry(o, "code/" + M3dwGame.RPX, rpx);
            entry(o, "meta/meta.xml", ("<menu><title_id type=\"hexBinary\" length=\"8\">" + title
                    + "</title_id></menu>").getBytes(StandardCharsets.UTF_8));
            entry(o, "content/Stage.pack", new byte[3000]);
            o.write(new byte[1024]);
        }
        return f;
    }

    private static void entry(FileOutputStream o, String name, byte[] data) throws IOException {
        byte[] h = new byte[512];
        // The ustar header sets the name at 0, the mode at 100 and the size at 124 as 11 octal
        // digits. Type '0' at 156 marks a regular file, and "ustar" at 257 is the format magic.
        put(h, 0, name);
        put(h, 100, "0000644");
        put(h, 124, String.format("%011o", data.length));
        h[156] = '0';
        put(h, 257, "ustar");
        o.write(h);
        o.write(data);
        // Data is padded to a 512-byte boundary. For 3000 bytes, 3000 % 512 = 440, so 72 zero
        // bytes follow. The outer % 512 makes aligned data get no padding instead of a whole
        // block.
        o.write(new byte[(512 - data.length % 512) % 512]);
    }

    private static void put(byte[] h, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        // Each string goes into its field as ASCII. Callers keep it within the field, because the
        // copy uses the string's length, not the field width.
        System.arraycopy(b, 0, h, at, b.length);
    }

    private File file(String name, byte[] data) throws IOException {
        // This writes a plain file, used for data that is not a tar image, such as the text file
        // and the oversized key.
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
        return f;
    }
}
