/*
 * Robolectric tests for the DS kit views, each run against a freshly built Activity. They cover
 * @-token lookup through TextBundle, the stats page when empty and when filled, taps and drags on
 * FpsOverlay and its saved position, scrolling to a selected choice in a dialog, and a Segmented
 * control squeezed below its natural width. Helpers walk the view tree: first finds a view of a
 * given type, texts joins every TextView's text between bars so assertions can match whole cells,
 * and touch sends one synthetic event. The @After hook uninstalls the bundle so one test's entries
 * do not reach the next.
 */
package io.github.obleno.ds.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.github.obleno.ds.core.GameTheme;
import io.github.obleno.ds.core.SessionStats;
import io.github.obleno.ds.core.TextBundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanvania.wwhd.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KitViewsTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own set-up Activity.
     */
    private final Activity a = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void clearBundle() {
        TextBundle.install(null);
    }

    @Test
    public void tokenPrefersTheBundlesDsEntry() {
        TextBundle b = new TextBundle();
        b.put("ds_greet", "en", "Hi $1");
        b.put("greet", "en", "Hello");
        b.put("bye", "en", "Bye");
        TextBundle.install(b);
        // @greet takes the ds_greet entry over plain greet, and $1 is left as is. @bye has only a
        // plain entry, @stats_none falls back to the app's string resource, and the unknown
        // @nothing_here becomes empty, leaving ", .".
        assertEquals("Hi $1, Bye, " + a.getString(R.string.ds_stats_none) + ", .",
                DsText.token(a, "@greet, @bye, @stats_none, @nothing_here."));
    }

    @Test
    public void statsPageEmptyAndWithSessions() {
        StatsScreen page = new StatsScreen(new HomeUi(a), new StatsScreen.Host() {
            public void onCopyReport() {}
            public void onShare() {}
            public void onSave() {}
            public void onReport() {}
            public void onClosed() {}
        }, false);
        // An empty Data shows the empty message, with the none string in place of each value.
        StatsScreen.Data d = new StatsScreen.Data();
        page.set(d);
        String none = a.getString(R.string.ds_stats_none);
        String empty = texts(page);
        assertTrue(empty.contains(a.getString(R.string.ds_stats_empty)));
        assertTrue(empty.contains("||" + none + "|"));
        assertTrue(empty.contains("|" + a.getString(R.string.ds_stats_playtime) + "|" + none + "|"));

        List<float[]> w = new ArrayList<>();
        // Four windows whose first values are 40, 45, 50 and 55. Their mean, 47.5, is the average
        // shown on the page.
        for (int i = 0; i < 4; i++) w.add(new float[] {40 + 5 * i, 20, 30, 25, 10, 0.75f});
        SessionStats.Session s = SessionStats.summarize(w, 0, 125);
        for (int i = 0; i < 9; i++) d.history.add(s);
        d.hasTotals = true;
        d.sessions = 9;
        // 3725 s is 1 h 2 min 5 s, and the totals show it as "1 h 02 min" without the seconds.
        d.playTime = 3725;
        page.set(d);
        String full = texts(page);
        assertTrue(full, full.contains("|47.5|" + a.getString(R.string.ds_stats_avg) + "|40.0|"));
        assertTrue(full.contains("|10.0 "));
        assertTrue(full.contains("|75%|"));
        assertTrue(full.contains("|1 h 02 min|"));
        assertFalse(full.contains(a.getString(R.string.ds_stats_empty)));
        // Only the first 8 sessions are listed.
        String row = "|2 min 05 s · 47.5 fps · 1% 40.0|";
        // Removing every row shortens the text by exactly eight row lengths, so eight of the nine
        // sessions are listed.
        assertEquals(8 * row.length(), full.length() - full.replace(row, "").length());
    }

    @Test
    public void overlayTapSwitchesModeAndDragPersists() {
        DsKit kit = new DsKit(a, GameTheme.dmc(), 10, null, null);
        FrameLayout parent = new FrameLayout(a);
        List<Integer> modes = new ArrayList<>();
        FpsOverlay o = new FpsOverlay(kit, () -> "", new String[] {"FPS", "Frame", "1% low", "GPU"}, "FPS", modes::add);
        parent.addView(o, FpsOverlay.params());
        o.restorePosition();
        o.setMode(1);
        parent.measure(exactly(1000), exactly(500));
        parent.layout(0, 0, 1000, 500);
        // A 3 px by 2 px wobble still counts as a tap, and so does the plain tap after it. The
        // listener sees 2 and then 1.
        touch(o, MotionEvent.ACTION_DOWN, 50, 50);
        touch(o, MotionEvent.ACTION_MOVE, 53, 52);
        touch(o, MotionEvent.ACTION_UP, 53, 52);
        touch(o, MotionEvent.ACTION_DOWN, 50, 50);
        touch(o, MotionEvent.ACTION_UP, 50, 50);
        assertEquals(Arrays.asList(2, 1), modes);
        // A drag moves the overlay and a new one comes back where it was left.
        touch(o, MotionEvent.ACTION_DOWN, 50, 50);
        // The drag of 200 px by 100 px moves the margins to 225 and 125, and the listener receives
        // no mode change.
        touch(o, MotionEvent.ACTION_MOVE, 250, 150);
        touch(o, MotionEvent.ACTION_UP, 250, 150);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) o.getLayoutParams();
        assertEquals(225, lp.leftMargin);
        assertEquals(125, lp.topMargin);
        assertEquals(Arrays.asList(2, 1), modes);
        // A second overlay with blank labels and a null listener reads back the position the drag
        // stored.
        FpsOverlay next = new FpsOverlay(kit, () -> "", new String[4], "FPS", null);
        new FrameLayout(a).addView(next, FpsOverlay.params());
        next.restorePosition();
        lp = (FrameLayout.LayoutParams) next.getLayoutParams();
        assertEquals(225, lp.leftMargin);
        assertEquals(125, lp.topMargin);
    }

    @Test
    public void choiceDialogScrollsToTheSelectedChoiceBelowTheFold() {
        String[] values = new String[40];
        for (int i = 0; i < values.length; i++) values[i] = "Choice " + i;
        DsDialog.choose(a, "Pick", values, 35, i -> {});
        // Idling the main looper lets the dialog lay out and apply its scroll.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ScrollView scroll = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ScrollView.class);
        assertTrue(scroll.getHeight() > 0 && scroll.getHeight() < scroll.getChildAt(0).getHeight());
        // The path is the scroll's content, then the list inside it, then choice 35.
        View chosen = ((ViewGroup) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0)).getChildAt(35);
        assertTrue(scroll.getScrollY() > 0);
        // The chosen row lies wholly inside the visible window of the scroll.
        assertTrue(chosen.getTop() >= scroll.getScrollY() && chosen.getBottom() <= scroll.getScrollY() + scroll.getHeight());
    }

    @Test
    public void squeezedSegmentedDrawsAndPicksInsideItsWidth() {
        Segmented sg = new Segmented(new DsKit(a, GameTheme.dmc(), 10, null, null));
        List<Integer> picks = new ArrayList<>();
        sg.setOnPick(picks::add);
        sg.set(Arrays.asList("S", "M", "L"), 2);
        // An unspecified width gives the natural width. The second pass allows only 3/5 of it, so
        // a natural 200 px becomes at most 120 px.
        sg.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), exactly(40));
        int natural = sg.getMeasuredWidth();
        sg.measure(View.MeasureSpec.makeMeasureSpec(natural * 3 / 5, View.MeasureSpec.AT_MOST), exactly(40));
        sg.layout(0, 0, sg.getMeasuredWidth(), 40);
        List<RectF> plates = new ArrayList<>();
        // The canvas records every rounded rectangle: the first is the plate, the second the
        // selected segment.
        sg.draw(new Canvas() {
            @Override public void drawRoundRect(RectF r, float rx, float ry, Paint paint) { plates.add(new RectF(r)); }
        });
        // The plate, then the selected (last) segment, which ends inside the measured width.
        RectF last = plates.get(1);
        assertTrue(last.right + " > " + sg.getWidth(), last.right <= sg.getWidth());
        // A tap 1 px inside the left edge of the last segment picks index 2.
        touch(sg, MotionEvent.ACTION_DOWN, last.left + 1, 20);
        touch(sg, MotionEvent.ACTION_UP, last.left + 1, 20);
        assertEquals(Arrays.asList(2), picks);
    }

    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        // Searches depth first in preorder, returning the first match or null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static int exactly(int px) {
        return View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY);
    }

    private static void touch(View v, int action, float x, float y) {
        // The event has down time and event time 0 and no meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** The visible texts under a view, each between bars. */
    private static String texts(View v) {
        StringBuilder out = new StringBuilder("|");
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
