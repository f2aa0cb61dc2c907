/*
 * Draws a row of text segments on a rounded sunken plate and reports taps by index. set supplies
 * the labels and the highlighted index. onMeasure sums the natural width and, when the parent
 * offers less, stores one scale that onDraw and onTouchEvent reuse for text, padding, inset and
 * gaps. Touch recomputes segment widths with the same geometry as drawing, so hit spans line up
 * with the drawn segments. A pick does not move the highlight, which changes only through set.
 */
package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import io.github.obleno.ds.core.DsMetrics;

import java.util.ArrayList;
import java.util.List;

/** Segmented control: touch resolves the tapped segment from its own label geometry, the selection is set via {@link #set}. */
public final class Segmented extends DsView {

    /** A tap picked a segment. */
    public interface OnPick { void pick(int index); }

    private final List<String> labels = new ArrayList<>();
    /**
     * An index outside the labels highlights nothing, because onDraw only tests each segment for
     * equality with it.
     */
    private int selected;
    private OnPick listener;
    /** Shrink-to-fit factor (1 = natural): when squeezed, the whole control scales
     *  as one — label gaps included. */
    private float scale = 1f;

    public Segmented(DsKit kit) { super(kit); }

    public void setOnPick(OnPick l) { listener = l; }

    /** Keep declared order. */
    public void set(List<String> items, int selected) {
        // Labels are compared by value, so an unchanged list skips a new layout; invalidate still
        // runs so a new selection repaints.
        if (!items.equals(labels)) { labels.clear(); labels.addAll(items); requestLayout(); }
        if (this.selected != selected) this.selected = selected;
        invalidate();
    }

    /**
     * Sets the shared paint to the scaled text size as a side effect, then returns the label width
     * plus padding on both sides.
     */
    private float segW(int i) {
        k.text(p, k.body, DsMetrics.T_DESC * scale, k.t.fg);
        return p.measureText(labels.get(i)) + 2 * k.cq(DsMetrics.SEG_PAD) * scale;
    }

    /**
     * Resets scale to 1 first, so each measure pass starts from the unshrunk width; with no labels
     * the result is just the two insets.
     */
    private float natural() {
        scale = 1f;
        float w = 2 * k.cq(DsMetrics.SEG_INSET) + Math.max(0, labels.size() - 1) * k.cq(DsMetrics.SEG_GAP);
        for (int i = 0; i < labels.size(); i++) w += segW(i);
        return w;
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        float w = natural();
        int wm = MeasureSpec.getMode(wSpec);
        int avail = MeasureSpec.getSize(wSpec);
        // Example: a natural width of 300 px in a 240 px slot gives scale 0.8 and a measured width
        // of 240. An UNSPECIFIED or zero size keeps the natural width.
        if (wm != MeasureSpec.UNSPECIFIED && w > avail && avail > 0) {
            scale = avail / w; // shrink-to-fit only — the control never grows wider
            w = avail;         // than its natural size when a wide column offers more
        }
        setMeasuredDimension(Math.round(w), k.touch(DsMetrics.CONTROL_H));
    }

    /**
     * The measured height is the touch height, so the plate is capped at the control height and
     * centered in it.
     */
    private float plateH() { return Math.min(getHeight(), k.cq(DsMetrics.CONTROL_H)); }

    @Override
    protected void onDraw(Canvas c) {
        float w = getWidth();
        float h = plateH();
        float top = (getHeight() - h) / 2f;

        // Sunken plate.
        p.setStyle(Paint.Style.FILL);
        p.setColor(shade(k.t.surface));
        k.rect(c, 0, top, w, top + h, k.t.rMd, p);

        float x = k.cq(DsMetrics.SEG_INSET) * scale;
        float gap = k.cq(DsMetrics.SEG_GAP) * scale, in = k.cq(DsMetrics.SEG_INSET);
        for (int i = 0; i < labels.size(); i++) {
            float sw = segW(i);
            boolean sel = i == selected;

            if (sel) { // Active = Accent + accent-foreground text.
                p.setColor(shade(k.t.accent));
                k.rect(c, x, top + in, x + sw, top + h - in, k.t.rSm, p);
            }
            k.text(p, k.body, DsMetrics.T_DESC * scale, shade(sel ? k.t.accentFg : k.t.dim));
            c.drawText(labels.get(i), x + (sw - p.measureText(labels.get(i))) / 2f, DsKit.baseline(p, top + h / 2f), p);
            x += sw + gap;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // super runs first so normal press and click handling still happen, and its result is
        // returned unchanged.
        boolean r = super.onTouchEvent(e);
        if (e.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
            float x = k.cq(DsMetrics.SEG_INSET) * scale;
            float ex = e.getX();
            for (int i = 0; i < labels.size(); i++) {
                float sw = segW(i);
                // Each segment claims taps up to its right edge plus the scaled hit slack. Taps
                // left of the first segment pick index 0, and the last segment takes anything past
                // the earlier ones.
                if (ex < x + sw + k.cq(DsMetrics.SEG_HIT) * scale || i == labels.size() - 1) { listener.pick(i); break; }
                x += sw + k.cq(DsMetrics.SEG_GAP) * scale;
            }
        }
        return r;
    }
}
