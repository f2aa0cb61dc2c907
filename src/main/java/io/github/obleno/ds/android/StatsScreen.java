/*
 * Builds a hidden full-screen statistics panel and refills it from a Data snapshot each time it
 * opens. The constructor lays out a header row of action buttons and a scrolling body of two
 * columns; show(Data) calls set() to clear and rebuild every card, then resets button focus and
 * scroll before making the panel visible. The parallel buttons and actions lists and the focus
 * index link the header buttons to keyboard and gamepad input, which arrives through onKey() and
 * onMotion(). onMotion() turns stick and hat movement into the same D-pad codes onKey() handles.
 * FPS values are coloured by FpsStats levels against Data.limit, both in the cards and in the
 * inner Graph bars.
 */
package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.FpsStats;
import io.github.obleno.ds.core.GameTheme;
import io.github.obleno.ds.core.SessionStats;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// The Statistics page: the latest session's FPS figures with a mini graph, the device card, the session
// history and its totals, plus a footnote, all rendered in the in-game look. Read-only: it just shapes the
// recorded counters into cards in two columns, with header actions (copy / share / save / report / close).
//
//  * Transient: a full-screen panel over the page; close with B.
//  * Gamepad: the header action buttons are focusable via left/right; D-pad/stick up-down scrolls, B closes.
public final class StatsScreen extends FrameLayout {

    /**
     * Callbacks for the header actions; onClosed is reached only through close(), and only when
     * the panel was actually visible.
     */
    public interface Host {
        void onCopyReport();
        void onShare();
        void onSave();
        void onReport();
        void onClosed();
    }

    /**
     * Input to set(): history entry 0 is treated as the latest session, and only the first eight
     * entries appear in the history card. When hasTotals is false, both totals rows show the none
     * placeholder.
     */
    public static final class Data {
        public List<SessionStats.Session> history = new ArrayList<>();
        public long sessions;
        public long playTime;
        public Map<String, String> device;
        public boolean hasTotals;
        public int limit;                        // fps cap (for level colors)
    }

    private final HomeUi ui;
    private final DsKit k;
    private final Host host;
    private final ScrollView scroll;
    private final LinearLayout left;
    private final LinearLayout right;

    /**
     * Parallel lists filled together by addButton, so index i in both refers to the same header
     * button. focus indexes them both, and -1 means no button is highlighted.
     */
    private final List<GhostButton> buttons = new ArrayList<>();
    private final List<Runnable> actions = new ArrayList<>();
    private int focus = -1;

    /**
     * canReport decides whether the report button exists, which shifts the index of the close
     * button that follows it. The panel starts GONE and is made clickable so touches on its
     * background stop here instead of reaching views underneath.
     */
    public StatsScreen(HomeUi ui, Host host, boolean canReport) {
        super(ui.activity);
        this.ui = ui;
        this.k = DsKit.of(ui);
        this.host = host;
        setBackgroundColor(k.t.bg);
        setClickable(true);
        setVisibility(GONE);

        // Header and scroll body are added to the frame returned by ui.stage(this), not to this
        // view directly.
        FrameLayout stage = ui.stage(this);

        LinearLayout head = new LinearLayout(ui.activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(new IconView(ui.activity, "activity", k.t.accent),
                new LinearLayout.LayoutParams(ui.px(DsMetrics.ICON_L), ui.px(DsMetrics.ICON_L)));
        TextView title = k.titleLabel(str("ds_stats_title"), DsMetrics.T_TITLE, k.t.fg);
        title.setPadding(ui.px(1.2f), 0, 0, 0);
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addButton(head, "copy", str("ds_stats_copy"), host::onCopyReport, false);
        addButton(head, "share-2", str("ds_stats_share"), host::onShare, false);
        addButton(head, "download", str("ds_stats_save"), host::onSave, false);
        if (canReport) addButton(head, "heart", str("ds_stats_report"), host::onReport, false);
        addButton(head, "x", str("ds_close"), this::close, true);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.px(DsMetrics.STATS_HEAD_H), Gravity.TOP);
        hp.leftMargin = hp.rightMargin = ui.px(2.5f);
        hp.topMargin = ui.px(1.0f);
        stage.addView(head, hp);

        // body: two columns of cards (filled by set()), inside a vertical scroll
        scroll = new ScrollView(ui.activity);
        scroll.setVerticalScrollBarEnabled(false);
        // Stretches the columns to the full scroll height when the cards are shorter than the
        // screen.
        scroll.setFillViewport(true);
        LinearLayout cols = new LinearLayout(ui.activity);
        left = column();
        right = column();
        // Left column has a fixed width; the right column gets width 0 and weight 1, so it takes
        // whatever width remains.
        cols.addView(left, new LinearLayout.LayoutParams(ui.px(DsMetrics.STATS_LEFT_W), ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        rp.leftMargin = ui.px(1.5f);
        cols.addView(right, rp);
        scroll.addView(cols, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        sp.topMargin = ui.px(9.4f);
        sp.leftMargin = sp.rightMargin = ui.px(2.5f);
        sp.bottomMargin = ui.px(1.5f);
        stage.addView(scroll, sp);
    }

    private String str(String name) { return DsText.get(ui.activity, name); }

    /**
     * Adds the button to the row and to both lists at the same index, so a tap and gamepad A on
     * the focused button run the same Runnable.
     */
    private void addButton(LinearLayout row, String icon, String label, Runnable run, boolean last) {
        GhostButton b = new GhostButton(k, DsMetrics.S, false);
        b.set(icon, label);
        b.setOnClickListener(v -> run.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = ui.px(1.0f);
        row.addView(b, lp);
        buttons.add(b);
        actions.add(run);
    }

    private LinearLayout column() {
        LinearLayout c = new LinearLayout(ui.activity);
        c.setOrientation(LinearLayout.VERTICAL);
        return c;
    }

    // A themed card: rounded surface with a bottom-aligned title + subtle subtext row.
    private LinearLayout card(LinearLayout parent, String title, String sub) {
        LinearLayout c = column();
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(k.t.surface);
        bg.setCornerRadius(k.cq(k.t.rMd));
        bg.setStroke(Math.max(1, Math.round(k.cq(DsMetrics.HAIRLINE))), k.t.line);
        c.setBackground(bg);
        int pad = ui.px(1.5f);
        c.setPadding(pad, pad, pad, pad);

        LinearLayout head = new LinearLayout(ui.activity);
        head.setGravity(Gravity.BOTTOM);
        head.addView(k.titleLabel(title, DsMetrics.T_ITEM, k.t.fg));
        if (sub != null && !sub.isEmpty()) {
            TextView s = k.label(sub, DsMetrics.T_DESC, k.t.dim);
            s.setPadding(ui.px(1.0f), 0, 0, 0);
            head.addView(s, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        c.addView(head);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = ui.px(1.5f);
        parent.addView(c, lp);
        return c;
    }

    // A two-column stat row: dim left, colored right.
    private void row(LinearLayout card, String left, String right, int color) {
        LinearLayout r = new LinearLayout(ui.activity);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, ui.px(0.5f), 0, ui.px(0.5f));
        TextView l = k.label(left, DsMetrics.T_DESC, k.t.dim);
        r.addView(l, new LinearLayout.LayoutParams(ui.px(13f), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView v = k.label(right, DsMetrics.T_DESC, color);
        r.addView(v, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = ui.px(0.5f);
        card.addView(r, lp);
    }

    // A stat tile: big colored value over a small dim label, centered.
    private View tile(String value, String label, int color) {
        LinearLayout t = column();
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView v = k.titleLabel(value, DsMetrics.STATS_VALUE, color);
        v.setGravity(Gravity.CENTER);
        t.addView(v);
        TextView l = k.label(label, DsMetrics.T_DESC, k.t.dim);
        l.setGravity(Gravity.CENTER);
        l.setPadding(0, ui.px(0.5f), 0, 0);
        t.addView(l);
        return t;
    }

    /**
     * Zero width plus weight 1 gives siblings equal shares. A new instance is built per call
     * because each child needs its own params.
     */
    private static LinearLayout.LayoutParams share() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    /**
     * Locale.US keeps the decimal separator a dot whatever the device locale is.
     */
    private static String f1(float v) { return String.format(Locale.US, "%.1f", v); }

    // -------------------------------------------------------------- data
    public void set(Data d) {
        left.removeAllViews();
        right.removeAllViews();
        GameTheme t = k.t;
        DateFormat when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        String none = str("ds_stats_none");

        // ---- Session card (latest recorded session's metrics + mini graph) ----
        SessionStats.Session s = d.history.isEmpty() ? null : d.history.get(0);
        LinearLayout sess = card(left, str("ds_stats_session"),
                s == null ? "" : when.format(new Date(s.startMs)) + " · " + SessionStats.duration(s.seconds));
        // Tiles and graph appear only for a session with frames; otherwise the card shows the
        // empty message.
        if (s != null && s.hasFrames()) {
            LinearLayout tiles = new LinearLayout(ui.activity);
            tiles.setPadding(0, ui.px(1.5f), 0, ui.px(1.0f));
            int ac = levelColor(FpsStats.level(s.avg, d.limit));
            tiles.addView(tile(f1(s.avg), str("ds_stats_avg"), ac), share());
            // low, gpu and scale show the none placeholder when not above 0, while avg and worst
            // are always formatted. Example: scale 0.75 gives Math.round(75.0) = 75, shown as
            // "75%".
            tiles.addView(tile(s.low > 0 ? f1(s.low) : none, str("ds_stats_low"),
                    levelColor(FpsStats.level(s.low, d.limit))), share());
            tiles.addView(tile(f1(s.worst), str("ds_stats_worst"),
                    levelColor(FpsStats.level(s.worst, d.limit))), share());
            tiles.addView(tile(s.gpu > 0 ? String.format(Locale.US, "%.1f ms", s.gpu) : none,
                    str("ds_stats_gpu"), t.fg), share());
            tiles.addView(tile(s.scale > 0 ? Math.round(s.scale * 100) + "%" : none,
                    str("ds_stats_scale"), t.fg), share());
            sess.addView(tiles);
            Graph g = new Graph(s.graph, d.limit);
            sess.addView(g, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.px(DsMetrics.STATS_GRAPH_H)));
            // Uses String.format without a locale, so the window count follows the default locale.
            TextView n = k.label(String.format(str("ds_stats_graph_note"), s.windows), 1.15f, t.dim);
            n.setPadding(0, ui.px(1.0f), 0, 0);
            sess.addView(n);
        } else {
            TextView e = k.label(str("ds_stats_empty"), DsMetrics.T_BODY, t.dim);
            e.setPadding(0, ui.px(1.0f), 0, 0);
            sess.addView(e);
        }

        // ---- Device card (only when there is device info) ----
        if (d.device != null && !d.device.isEmpty()) {
            LinearLayout dev = card(left, str("ds_stats_device"), "");
            for (Map.Entry<String, String> e : d.device.entrySet())
                row(dev, e.getKey(), e.getValue(), t.fg);
        }

        // History and Total cards in the right column
        LinearLayout h = card(right, str("ds_stats_history"), "");
        // With no history, a single placeholder row keeps the card from being blank.
        if (d.history.isEmpty()) row(h, "", none, t.dim);
        // At most eight rows: with 12 sessions only entries 0 to 7 are listed.
        for (int i = 0; i < Math.min(8, d.history.size()); i++) {
            SessionStats.Session x = d.history.get(i);
            // "%%" in the pattern prints a literal percent sign, so the text reads, for example, "
            // · 58.3 fps · 1% 41.0".
            String v = SessionStats.duration(x.seconds)
                    + (x.hasFrames() ? String.format(Locale.US, " · %.1f fps · 1%% %.1f", x.avg, x.low) : " · " + none);
            row(h, DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(x.startMs)) + " "
                    + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(x.startMs)),
                    v, x.hasFrames() ? levelColor(FpsStats.level(x.avg, d.limit)) : t.dim);
        }
        LinearLayout tot = card(right, str("ds_stats_total"), "");
        // Both totals depend on the same hasTotals flag.
        row(tot, str("ds_stats_playtime"), d.hasTotals ? SessionStats.duration(d.playTime) : none, t.fg);
        row(tot, str("ds_stats_sessions"), d.hasTotals ? String.valueOf(d.sessions) : none, t.fg);

        // footnote under the first column
        TextView note = k.label(str("ds_stats_note"), 1.15f, t.dim);
        left.addView(note);
    }

    /**
     * GOOD maps to the theme's ok colour and FAIR to CAUTION; any other level falls through to
     * CRITICAL.
     */
    private int levelColor(int level) {
        return level == FpsStats.GOOD ? k.t.ok : level == FpsStats.FAIR ? GameTheme.CAUTION : GameTheme.CRITICAL; // ok / warn / bad
    }

    // -------------------------------------------------------------- lifecycle
    public boolean isOpen() { return getVisibility() == VISIBLE; }

    /**
     * set() runs before the panel becomes visible, so stale cards are never shown. Resetting focus
     * to -1 and calling mark() clears any highlight left from the last visit. bringToFront lifts
     * the panel above its siblings.
     */
    public void show(Data d) {
        set(d);
        focus = -1;
        mark();
        scroll.scrollTo(0, 0);
        setVisibility(VISIBLE);
        bringToFront();
    }

    /**
     * The guard makes repeat calls harmless, so onClosed fires once per open.
     */
    public void close() {
        if (!isOpen()) return;
        setVisibility(GONE);
        host.onClosed();
    }

    /**
     * Highlights only the button at focus; with focus -1 every button is switched off.
     */
    private void mark() { for (int i = 0; i < buttons.size(); i++) buttons.get(i).setOn(i == focus); }

    /**
     * Returns true for every code, so all keys are consumed whenever this is called. Left from -1
     * or 0 lands on 0, and right from -1 also lands on 0. Right clamps at the last button: with 5
     * buttons and focus 4, right leaves focus at 4. A, Enter and Center do nothing while focus is
     * -1.
     */
    public boolean onKey(int code) {
        if (code == KeyEvent.KEYCODE_BUTTON_B || code == KeyEvent.KEYCODE_ESCAPE
                || code == KeyEvent.KEYCODE_BACK) { close(); return true; }
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                focus = focus > 0 ? focus - 1 : 0; mark(); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                focus = Math.min(buttons.size() - 1, focus + 1); mark(); return true;
            case KeyEvent.KEYCODE_DPAD_UP: scroll.smoothScrollBy(0, -ui.px(6f)); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: scroll.smoothScrollBy(0, ui.px(6f)); return true;
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (focus >= 0 && focus < actions.size()) actions.get(focus).run();
                return true;
        }
        return true; // swallow all other keys
    }

    /**
     * Direction from the previous motion event, so a held stick triggers one step until it centres
     * or changes direction.
     */
    private int lastStick = 0;

    /**
     * Non-move events return false; every move event returns true. Horizontal directions are
     * checked first, so a diagonal counts as left or right. The stick threshold is 0.6 and the hat
     * threshold is 0.5.
     */
    public boolean onMotion(android.view.MotionEvent e) {
        if (e.getAction() != android.view.MotionEvent.ACTION_MOVE) return false;
        float lx = e.getAxisValue(android.view.MotionEvent.AXIS_X);
        float hx = e.getAxisValue(android.view.MotionEvent.AXIS_HAT_X);
        float ly = e.getAxisValue(android.view.MotionEvent.AXIS_Y);
        float hy = e.getAxisValue(android.view.MotionEvent.AXIS_HAT_Y);
        int dir = 0;
        if (lx < -0.6f || hx < -0.5f) dir = 1;
        else if (lx > 0.6f || hx > 0.5f) dir = 2;
        else if (ly < -0.6f || hy < -0.5f) dir = 3;
        else if (ly > 0.6f || hy > 0.5f) dir = 4;
        if (dir != lastStick && dir != 0) {
            onKey(dir == 1 ? KeyEvent.KEYCODE_DPAD_LEFT : dir == 2 ? KeyEvent.KEYCODE_DPAD_RIGHT
                    : dir == 3 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN);
        }
        // Stored even when dir is 0, so returning to centre re-arms the same direction.
        lastStick = dir;
        return true;
    }

    // ---- mini FPS graph: one bar per window, colored by how smooth that window was
    private final class Graph extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float[] v;
        private final int limit;
        Graph(float[] values, int limit) { super(ui.activity); v = values; this.limit = limit; }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            // The scale never drops below 60, so the 60 reference line always fits. A maximum of
            // 45 gives top 60, and a 45 bar fills 75% of the height; a maximum of 90 makes top 90.
            float top = 60f;
            for (float x : v) if (x > top) top = x;
            p.setColor(GameTheme.TRACK);
            k.rect(c, 0, 0, w, h, k.t.rSm, p);
            // At least 30 slots, so short series don't stretch. Ten values at width 300 get 10 px
            // slots and fill only the left third.
            int n = Math.max(v.length, 30);
            // The gap is capped at a third of the slot, so narrow slots still leave visible bars.
            float slot = w / n, gap = Math.min(k.cq(DsMetrics.FPS_BAR_GAP), slot / 3f);
            for (int i = 0; i < v.length; i++) {
                // A minimum height keeps windows with a value of 0 visible as a sliver.
                float bh = Math.max(k.cq(DsMetrics.FPS_BAR_MIN), v[i] * h / top);
                p.setColor(levelColor(FpsStats.level(v[i], limit)));
                c.drawRect(i * slot, h - bh, i * slot + slot - gap, h, p);
            }
            p.setColor(GameTheme.GLINT); // 60 / 30 fps reference lines
            for (float ref : new float[]{60f, 30f}) {
                // The y position scales like the bars: with top 60, the 60 line sits at y = 0 and
                // the 30 line at mid-height.
                float y = h - h * ref / top;
                c.drawRect(0, y, w, y + Math.max(1f, k.cq(DsMetrics.HAIRLINE)), p);
            }
        }
    }
}
