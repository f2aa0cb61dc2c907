/*
 * Draws a frames-per-second readout over a FrameLayout parent: a pill with a level dot and a
 * number in compact mode, or a card of four label/value rows above a bar graph in full mode.
 * setMode shows or hides the view and starts or stops a daemon worker. Once a second the worker
 * reads the TextSource text and feeds it to FpsStats; when a sample settles it formats the display
 * strings and posts a redraw and a re-layout. The worker and the UI thread share the stats and the
 * strings under the stats lock. Sampling runs only while the view is attached and the mode is
 * non-zero. restorePosition and onTouchEvent need the FrameLayout.LayoutParams that params()
 * builds, and a drag or a tap feeds back into position or mode.
 */
package io.github.obleno.ds.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.FpsStats;
import io.github.obleno.ds.core.GameTheme;

import java.util.Locale;

/**
 * The FPS counter overlay. It has a compact and a full mode, toggled by a
 * tap; a drag moves it, and the dragged position is persisted in
 * SharedPreferences. Stats are polled once a second on a worker thread.
 */
public final class FpsOverlay extends View {

    /**
     * SharedPreferences key holding the last dragged position as "leftMargin,topMargin" in pixels.
     */
    private static final String POS = "fps_overlay_pos";

    /**
     * Called from the worker thread, never from the UI thread.
     */
    public interface TextSource {
        /** The raw stats text fed to {@link FpsStats#feed}. */
        String read();
    }

    /**
     * Receives the new mode (1 or 2) after a tap switches modes.
     */
    public interface OnMode {
        void onMode(int mode);
    }

    private int mode;              // 0 off · 1 compact · 2 full
    /**
     * Volatile so the worker loop sees stop() clearing it without taking a lock.
     */
    private volatile boolean running;
    private Thread worker;

    private final DsKit kit;
    private final TextSource source;
    /**
     * Must hold at least four entries: drawFull and rowW index 0 to 3, and index 0 is also the
     * unit text of the compact pill.
     */
    private final String[] labels;  // labels of the four rows
    private final OnMode onMode;
    private final SharedPreferences prefs;

    // The stats and their display strings are shared with the worker thread;
    // both sides lock on stats.
    private final FpsStats stats = new FpsStats();
    /**
     * Reused by drawFull on each frame as its row array, so drawing allocates no array.
     */
    private final String[] values = new String[4];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    /**
     * Shown as "--" until the first settled sample; format also resets low and gpu to "--" when
     * their source value is not positive.
     */
    private String number = "--", frame = "--", low = "--", gpu = "--";
    private int limit;   // the ceiling the level colors are judged against
    private int level;   // 0 ok · 1 warn · otherwise bad

    /**
     * Raw screen coordinates and the margins captured at ACTION_DOWN; later moves are offsets from
     * these.
     */
    private float downX, downY, startX, startY;
    private boolean dragging;

    public FpsOverlay(DsKit kit, TextSource source, String[] labels,
            String accessibility, OnMode onMode) {
        super(kit.context);
        this.kit = kit;
        this.source = source;
        this.labels = labels;
        this.onMode = onMode;
        this.prefs = kit.context.getSharedPreferences("ds_fps_overlay", Context.MODE_PRIVATE);
        setVisibility(GONE);
        setClickable(true);
        setFocusable(false);
        setContentDescription(accessibility);
    }

    // ── sampling ──────────────────────────────────────────────────────────

    public void setMode(int mode) {
        // Returning early on the same mode keeps a second call from restarting anything.
        if (mode == this.mode)
            return;
        this.mode = mode;
        setVisibility(mode == 0 ? GONE : VISIBLE);
        requestLayout();
        invalidate();
        // A non-zero mode set before attachment starts nothing here; onAttachedToWindow starts the
        // worker later.
        if (mode == 0)
            stop();
        else if (isAttachedToWindow())
            start();
    }

    /** The ceiling the level colors judge against. */
    public void setLimit(int limit) {
        this.limit = limit;
        // Re-formats at once so the level colour reflects the new ceiling without waiting for the
        // next sample.
        refreshTexts();
        invalidate();
    }

    private void start() {
        // The running flag guards against a second worker thread.
        if (running) return;
        running = true;
        worker = new Thread(() -> {
            while (running) {
                // Stats are read off the UI thread.
                String snapshot = source.read();
                boolean settled;
                synchronized (stats) {
                    // feed and format run inside one lock, so onDraw never sees strings that
                    // disagree with the stats.
                    settled = stats.feed(snapshot);
                    if (settled) format();
                }
                // postInvalidate, because this runs off the UI thread. The layout is requested too,
                // since a wider number (three digits) widens the overlay.
                if (settled) { postInvalidate(); post(this::requestLayout); }  // no repaint when nothing changed
                // stop() interrupts this sleep, so the loop exits at once instead of up to a
                // second later.
                try { Thread.sleep(1000); } catch (InterruptedException e) { break; }
            }
        }, "fps-counter");
        // A daemon thread does not keep the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    private void stop() {
        running = false;
        // Clearing running ends the loop at its next check, and the interrupt wakes a sleeping
        // worker; nulling the field lets a later start() create a fresh thread.
        if (worker != null) worker.interrupt();
        worker = null;
    }

    /** Re-format the display strings if stats are available. */
    private void refreshTexts() {
        // Until FpsStats reports has, the "--" placeholders stay.
        synchronized (stats) { if (stats.has) format(); }
    }

    private void format() {
        // Locale.US keeps a dot as the decimal separator: fps 59.6 becomes "60" and avgMs 16.666
        // becomes "16.7 ms".
        number = String.format(Locale.US, "%.0f", stats.fps);
        frame = String.format(Locale.US, "%.1f ms", stats.avgMs);
        low = stats.p99Ms > 0 ? String.format(Locale.US, "%.0f", stats.low()) : "--";
        gpu = stats.gpuMs > 0 ? String.format(Locale.US, "%.1f ms", stats.gpuMs) : "--";
        // The level picks the dot colour and is judged against limit, which stays 0 until setLimit
        // is called.
        level = FpsStats.level(stats.fps, limit);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mode != 0)
            start();
    }

    @Override protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    // ── drawing ───────────────────────────────────────────────────────────

    private int levelColor() {
        // GOOD maps to the theme's ok colour, FAIR to caution, and any other level to critical.
        return level == FpsStats.GOOD ? kit.t.ok
                : level == FpsStats.FAIR ? GameTheme.CAUTION : GameTheme.CRITICAL;
    }

    /** Width of the widest label plus the widest value, with the gap between them. */
    private float rowW() {
        kit.text(paint, kit.body, DsMetrics.T_DESC, kit.t.fg);
        paint.setFakeBoldText(true);
        // The value column is sized from the frame and gpu strings, floored at the width of "00.0
        // ms", and measured bold to match how values are drawn.
        float valueW = Math.max(Math.max(paint.measureText("00.0 ms"), paint.measureText(frame)),
                paint.measureText(gpu));
        paint.setFakeBoldText(false);
        kit.text(paint, kit.body, DsMetrics.T_DESC, kit.t.dim);
        float labelW = Math.max(Math.max(paint.measureText(labels[0]), paint.measureText(labels[1])),
                Math.max(paint.measureText(labels[2]), paint.measureText(labels[3])));
        // Labels sit at the left, values are right-aligned, and the label gap separates them.
        return kit.cq(DsMetrics.FPS_LABEL_GAP) + labelW + valueW;
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int w, h;
        if (mode == 2) {
            float padX = kit.cq(DsMetrics.FPS_CARD_PAD), rowH = kit.cq(DsMetrics.FPS_ROW_H);
            float graphGap = kit.cq(DsMetrics.FPS_GRAPH_GAP), graphH = kit.cq(DsMetrics.FPS_GRAPH_H), padY = kit.cq(DsMetrics.FPS_CARD_TOP);
            // Width is the widest row, measured, but never below the minimum.
            w = (int) Math.ceil(Math.max(kit.cq(DsMetrics.FPS_CARD_MIN_W), rowW()) + 2 * padX);
            // Four rows, the gap above the graph, the graph itself, and padding above and below.
            h = (int) Math.ceil(4 * rowH + graphGap + graphH + 2 * padY);
        } else {
            kit.text(paint, kit.body, DsMetrics.T_BODY, kit.t.fg);
            paint.setFakeBoldText(true);
            // The "00" floor keeps a one-digit count such as "9" from shrinking the pill.
            float digitsW = Math.max(paint.measureText(number), paint.measureText("00"));
            paint.setFakeBoldText(false);
            kit.text(paint, kit.body, DsMetrics.T_DESC, kit.t.dim);
            float labelW = paint.measureText(labels[0]);
            // Padding, dot diameter, dot gap, digits, unit gap and label, plus a small trailing
            // margin.
            w = (int) Math.ceil(kit.cq(DsMetrics.FPS_PAD) + 2 * kit.cq(DsMetrics.FPS_DOT) + kit.cq(DsMetrics.FPS_DOT_GAP)
                    + digitsW + kit.cq(DsMetrics.FPS_UNIT_GAP) + labelW + kit.cq(1.2f));
            h = (int) Math.ceil(kit.cq(DsMetrics.FPS_PILL_H));
        }
        setMeasuredDimension(w, h);
    }

    @Override protected void onDraw(Canvas canvas) {
        synchronized (stats) {  // stats are shared with the worker thread
        float w = getWidth(), h = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(GameTheme.SHADE);  // ~50% black
        box.set(0, 0, w, h);
        // Clamping the corner to half the height makes a short pill fully round-ended.
        float corner = Math.min(kit.cq(mode == 2 ? kit.t.rMd : kit.t.rSm), h / 2);
        canvas.drawRoundRect(box, corner, corner, paint);

        // The lock is held for the whole draw, so the strings and the history come from one
        // sample.
        if (mode == 2) drawFull(canvas, w, h); else drawSimple(canvas, w, h);
        }
    }

    private void drawSimple(Canvas canvas, float w, float h) {
        float cy = h / 2;
        float x = kit.cq(DsMetrics.FPS_PAD);
        float dot = kit.cq(DsMetrics.FPS_DOT);
        paint.setColor(levelColor());
        // The dot is centred one radius in from x, so it spans 2 * dot horizontally.
        canvas.drawCircle(x + dot, cy, dot, paint);
        x += 2 * dot + kit.cq(DsMetrics.FPS_DOT_GAP);
        kit.text(paint, kit.body, DsMetrics.T_BODY, kit.t.fg);
        paint.setFakeBoldText(true);
        canvas.drawText(number, x, DsKit.baseline(paint, cy), paint);
        // Advancing by the drawn number's width, not the reserved "00" width, keeps the label
        // right after the digits.
        x += paint.measureText(number) + kit.cq(DsMetrics.FPS_UNIT_GAP);
        paint.setFakeBoldText(false);
        kit.text(paint, kit.body, DsMetrics.T_DESC, kit.t.dim);
        canvas.drawText(labels[0], x, DsKit.baseline(paint, cy), paint);
    }

    /** Four label/value rows over a bar graph of the recent samples. */
    private void drawFull(Canvas canvas, float w, float h) {
        float padX = kit.cq(DsMetrics.FPS_CARD_PAD);
        float rowH = kit.cq(DsMetrics.FPS_ROW_H);
        float graphGap = kit.cq(DsMetrics.FPS_GRAPH_GAP);   // gap above the graph
        float graphH = kit.cq(DsMetrics.FPS_GRAPH_H);
        float labelSize = DsMetrics.T_DESC, valueSize = DsMetrics.T_DESC;

        float y = kit.cq(DsMetrics.FPS_CARD_TOP);

        // rows aliases values; its entries are overwritten every frame.
        String[] rows = values;
        rows[0] = number;
        rows[1] = frame;
        rows[2] = low;
        rows[3] = gpu;

        for (int i = 0; i < 4; i++) {
            float midY = y + rowH / 2;
            // Labels are dimmed; the value is what is read.
            kit.text(paint, kit.body, labelSize, kit.t.dim);
            if (i == 0) {
                // The first row carries the level dot.
                paint.setColor(levelColor());
                float rr = kit.cq(DsMetrics.FPS_DOT);
                canvas.drawCircle(padX + rr, midY, rr, paint);
                kit.text(paint, kit.body, labelSize, kit.t.dim);
                // The first label is upper-cased and indented past the level dot.
                canvas.drawText(labels[0].toUpperCase(Locale.ROOT),
                        padX + kit.cq(DsMetrics.FPS_LABEL_INDENT), DsKit.baseline(paint, midY), paint);
            } else {
                canvas.drawText(labels[i], padX, DsKit.baseline(paint, midY), paint);
            }

            kit.text(paint, kit.body, valueSize, kit.t.fg);
            paint.setFakeBoldText(true);
            // Right-aligned: the value ends exactly padX from the right edge.
            canvas.drawText(rows[i], w - padX - paint.measureText(rows[i]),
                    DsKit.baseline(paint, midY), paint);
            paint.setFakeBoldText(false);

            y += rowH;
        }

        // Bar graph of the recent samples, scaled to the larger of 60 and the
        // highest sample; each bar is coloured by its own level.
        float gTop = y + graphGap;
        float gw = w - 2 * padX;
        // The scale never drops below 60: if the highest sample is 90, a 90 bar fills graphH; if
        // all samples are under 60, a 60 sample would fill it.
        float cap = 60;
        for (int i = 0; i < stats.count; i++)
            cap = Math.max(cap, stats.at(i));
        // Bar width comes from HISTORY slots, not from count, so a partial history leaves the left
        // empty. Sample i lands in slot HISTORY - count + i, putting the last sample at the far
        // right.
        float bar = gw / FpsStats.HISTORY;
        // The gap between bars is capped at a third of a bar, so narrow bars stay visible.
        float gap = Math.min(kit.cq(DsMetrics.FPS_BAR_GAP), bar / 3);
        for (int i = 0; i < stats.count; i++) {
            float v = stats.at(i);
            int lvl = FpsStats.level(v, limit);
            paint.setColor(DsKit.alpha(lvl == FpsStats.GOOD ? kit.t.ok
                    : lvl == FpsStats.FAIR ? GameTheme.CAUTION : GameTheme.CRITICAL, 0.85f));
            // The minimum height keeps a zero-fps sample visible as a sliver.
            float bh = Math.max(kit.cq(DsMetrics.FPS_BAR_MIN), Math.min(1f, v / cap) * graphH);
            float x = padX + (FpsStats.HISTORY - stats.count + i) * bar;
            canvas.drawRect(x, gTop + graphH - bh, x + bar - gap, gTop + graphH, paint);
        }
    }

    // ── drag (position persisted) ─────────────────────────────────────────

    private FrameLayout.LayoutParams lp() {
        return (FrameLayout.LayoutParams) getLayoutParams();
    }

    /** Apply the saved position, or a default just inside the safe area. */
    public void restorePosition() {
        FrameLayout.LayoutParams lp = lp();
        lp.gravity = Gravity.START | Gravity.TOP;
        String saved = prefs.getString(POS, "");
        // The default sits 2.5 units inside the safe-area insets, at the top-left.
        int x = kit.gap.left + Math.round(kit.cq(2.5f)), y = kit.gap.top + Math.round(kit.cq(2.5f));
        // The empty default has no comma, so a missing preference keeps the default position.
        if (saved != null && saved.contains(",")) {
            try {
                String[] xy = saved.split(",");
                // If only y fails to parse, the parsed x is kept with the default y.
                x = Integer.parseInt(xy[0]);
                y = Integer.parseInt(xy[1]);
            } catch (NumberFormatException ignored) {
            }
        }
        lp.leftMargin = x;
        lp.topMargin = y;
        // Re-applying the params makes the parent lay the view out at the new margins.
        setLayoutParams(lp);
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        FrameLayout.LayoutParams lp = lp();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                startX = lp.leftMargin;
                startY = lp.topMargin;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                // Raw coordinates are used because the view itself moves under the finger;
                // view-local coordinates would shift with it.
                float dx = ev.getRawX() - downX, dy = ev.getRawY() - downY;
                float slop = kit.cq(DsMetrics.FPS_SLOP);
                // Movement within the slop on both axes still counts as a tap.
                if (!dragging && (Math.abs(dx) > slop || Math.abs(dy) > slop))
                    dragging = true;
                if (dragging) {  // kept inside the parent
                    View parent = (View) getParent();
                    // The clamps keep the view inside the parent; the max with 0 pins it at the
                    // origin when the view is larger than the parent.
                    int maxX = Math.max(0, parent.getWidth() - getWidth());
                    int maxY = Math.max(0, parent.getHeight() - getHeight());
                    lp.leftMargin = Math.max(0, Math.min(maxX, Math.round(startX + dx)));
                    lp.topMargin = Math.max(0, Math.min(maxY, Math.round(startY + dy)));
                    setLayoutParams(lp);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                // The position is saved only on release, so a drag writes once; apply() writes
                // asynchronously.
                if (dragging)
                    prefs.edit().putString(POS, lp.leftMargin + "," + lp.topMargin).apply();
                else {
                    // A tap switches from 1 to 2 and from 2 to 1.
                    setMode(mode == 1 ? 2 : 1);  // tap toggles compact ↔ full
                    if (onMode != null) onMode.onMode(mode);
                }
                dragging = false;
                return true;
        }
        return true;
    }

    /**
     * Overlays must be added with these params so the cast in lp() succeeds and the margins
     * measure from the top-left.
     */
    public static ViewGroup.LayoutParams params() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP);
    }
}
