/*
 * Builds three scenes: the launcher, the UI kit on a plain activity, and the game started from the
 * launcher's Play. Each scene passes its activity to show(), which lays the window out at the
 * configured size and saves a PNG. The helpers lines() and texts() then walk the visible view tree
 * to print what a user would read. All three helpers only read views, so they can be called in any
 * order after an activity is set up.
 */
package org.lanvania.wwhd;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.github.obleno.ds.android.DsKit;
import io.github.obleno.ds.android.FpsOverlay;
import io.github.obleno.ds.android.HomeItem;
import io.github.obleno.ds.android.HomeUi;
import io.github.obleno.ds.android.Notice;
import io.github.obleno.ds.android.StatsScreen;
import io.github.obleno.ds.core.FpsStats;
import io.github.obleno.ds.core.SessionStats;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app's screens under Robolectric (the Android host here), prints what they
 * show and writes a picture of each to target/start/. Not a test (surefire's default names skip it):
 * mvn -q test -Dtest=Start#launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h360dp-land-xhdpi")
public class Start {

    @Test
    public void launcher() throws Exception {
        // As the system does: the first create switches the app to pt-BR, then the activity is
        // recreated with it.
        ActivityController<GameSetupActivity> c = Robolectric.buildActivity(GameSetupActivity.class).setup();
        c.recreate();
        Activity a = c.get();
        View root = show(a, "launcher");
        // lines() ends every entry with a newline, so splitting yields one entry per line plus
        // empty leftovers, which are dropped.
        for (String line : lines(root, new StringBuilder()).toString().split("\n"))
            if (!line.isEmpty())
                System.out.println(line);
    }

    @Test
    public void kit() throws Exception {
        // The UI kit as a library on a plain activity: the FPS overlay reads the game's log once a
        // second through its text source, and the host folds the same readings into a session.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(a);
        a.setContentView(root);
        HomeUi ui = new HomeUi(a);
        // Four canned log reads, one per overlay poll; after these the source returns an empty
        // string.
        Iterator<String> log = Arrays.asList(
                "[perf] 58.2 fps (avg 17.2 ms, worst 24.1 ms; gpu scene 8.0 / frame 11.4 ms, scale 0.75)",
                "[perf] 52.9 fps (avg 18.9 ms, worst 33.0 ms)\n[pace] p99 29.5 ms, GPU 12.2 ms",
                "[perf] 41.7 fps (avg 24.0 ms, worst 48.3 ms)\n[pace] p99 40.2 ms, GPU 14.8 ms",
                "[perf] 59.8 fps (avg 16.7 ms, worst 19.9 ms; scale 0.75)\n[pace] p99 18.6 ms, GPU 10.3 ms").iterator();
        FpsStats readings = new FpsStats();
        List<float[]> windows = new ArrayList<>();
        // Counts five reads: the four log lines and one more, which proves the overlay has already
        // handled the fourth.
        CountDownLatch reads = new CountDownLatch(5);
        // Each poll takes the next log line and feeds the same text to the session readings; a
        // window snapshot is kept only when feed reports a reading, so the empty fifth read adds
        // none.
        FpsOverlay fps = new FpsOverlay(DsKit.of(ui), () -> {
            String raw = log.hasNext() ? log.next() : "";
            if (readings.feed(raw))
                windows.add(SessionStats.window(readings));
            reads.countDown();
            return raw;
        }, new String[] {"FPS", "Frame", "1% low", "GPU"}, "FPS", null);
        // Bottom right, clear of the page's header.
        FrameLayout.LayoutParams corner = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
        // The margins are given in the kit's own units through ui.px, so they scale with the
        // density.
        corner.setMargins(0, 0, ui.px(2.5f), ui.px(1.5f));
        root.addView(fps, corner);
        fps.setMode(2);
        // The fifth read comes after the overlay has taken in the last line.
        reads.await(10, TimeUnit.SECONDS);

        // The history is kept as JSON between runs: read it, push this session, write it back.
        String stored = "[{\"start\":1765800000000,\"seconds\":1830,\"windows\":1800,"
                + "\"avg\":57.4,\"low\":44.1,\"worst\":31.0,\"gpu\":11.8,\"scale\":0.75}]";
        // The session starts four seconds back, matching four reads at one a second.
        SessionStats.Session now = SessionStats.summarize(windows, System.currentTimeMillis() - 4000, 4);
        StatsScreen.Data d = new StatsScreen.Data();
        // The history goes through the same parse, push, JSON and parse steps as between runs, so
        // the page sees what a later run would load: the stored session plus this one.
        d.history = SessionStats.parseHistory(
                SessionStats.historyJson(SessionStats.push(SessionStats.parseHistory(stored), now)));
        // The play time sums the seconds of every session, the stored 1830 included.
        for (SessionStats.Session s : d.history)
            d.playTime += s.seconds;
        d.sessions = d.history.size();
        d.hasTotals = true;
        d.limit = 60;
        // The page's buttons are wired to empty handlers, since only the layout and the texts are
        // wanted.
        StatsScreen page = new StatsScreen(ui, new StatsScreen.Host() {
            public void onCopyReport() {}
            public void onShare() {}
            public void onSave() {}
            public void onReport() {}
            public void onClosed() {}
        }, false);
        root.addView(page, new FrameLayout.LayoutParams(-1, -1));
        page.show(d);
        // The page was added after the overlay, so the overlay is raised to be drawn on top in the
        // picture.
        fps.bringToFront();
        show(a, "kit");
        // The overlay is switched back after the picture, before the page's texts are printed.
        fps.setMode(0);
        System.out.println("stats:" + texts(page, new StringBuilder()));
    }

    @Test
    public void game() throws Exception {
        // A game tree in place (the way in reads no file's contents), then the launcher's Play.
        File game = M3dwGame.gameDir(org.robolectric.RuntimeEnvironment.getApplication());
        // Empty files are enough, because only their presence is checked on the way in.
        for (String f : new String[] {"code/" + M3dwGame.RPX, "meta/meta.xml", "content/content.dat"}) {
            new File(game, f).getParentFile().mkdirs();
            new File(game, f).createNewFile();
        }
        ActivityController<GameSetupActivity> c = Robolectric.buildActivity(GameSetupActivity.class).setup();
        c.recreate();
        android.view.KeyEvent play = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
                android.view.KeyEvent.KEYCODE_BUTTON_A);
        // Pressing A on the launcher stands in for Play, which should start the game activity.
        c.get().onKeyDown(play.getKeyCode(), play);
        // The intent that the launcher started is reused to build the game activity, so it carries
        // the launcher's extras.
        Activity a = Robolectric.buildActivity(WwhdActivity.class,
                org.robolectric.Shadows.shadowOf(c.get()).getNextStartedActivity()).setup().get();
        a.onBackPressed();
        // The engine report shows how the engine was started from the launcher's intent.
        System.out.print(WwhdActivity.nativePerfReport());
        View root = show(a, "game");
        for (String line : lines(root, new StringBuilder()).toString().split("\n"))
            if (!line.isEmpty())
                System.out.println(line);
    }

    /** Lays the activity's window out at the configured screen size and writes it as a PNG. */
    static View show(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        // The qualifiers w800dp-h360dp-land-xhdpi at 2x density give 1600 by 720 pixels here.
        int w = a.getResources().getDisplayMetrics().widthPixels;
        int h = a.getResources().getDisplayMetrics().heightPixels;
        // Exact specs force the decor view to fill the screen whatever its children ask for.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The class's NATIVE graphics mode is what makes this draw real pixels into the bitmap.
        root.draw(new Canvas(shot));
        File out = new File("target/start/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 is ignored.
            shot.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println(name + ": " + out.getAbsolutePath());
        return root;
    }

    /** The home's items and the texts of the visible status card or bar, a line each. */
    static StringBuilder lines(View v, StringBuilder out) {
        // Both invisible and gone views are skipped with their whole subtree.
        if (v.getVisibility() != View.VISIBLE)
            return out;
        // A home item is printed by its content description, and its children are not walked, so
        // its inner texts are not repeated.
        if (v instanceof HomeItem)
            return out.append("item: ").append(v.getContentDescription()).append('\n');
        // A notice prints its texts on one line prefixed "status:", and nothing at all when it has
        // no visible text. Like a home item, its subtree is not walked again.
        if (v instanceof Notice) {
            String texts = texts(v, new StringBuilder()).toString();
            return texts.isEmpty() ? out : out.append("status:").append(texts).append('\n');
        }
        // Only plain groups are descended; the two cases above return first.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                lines(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** The visible texts under a view, each after a space. */
    static StringBuilder texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE)
            return out;
        // Buttons are TextViews too, so their labels are collected; empty texts are skipped to
        // avoid stray spaces, giving for example " Play Settings".
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(' ').append(((TextView) v).getText());
        // The walk continues into children even after a text was taken, for any view that is both
        // a TextView and a group.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }
}
