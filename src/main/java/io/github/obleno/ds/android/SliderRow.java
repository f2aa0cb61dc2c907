/*
 * A horizontal slider with a value chip: the track runs from left() to right(), is filled with
 * accent up to the knob, and the chip after it shows a caller-supplied string. progress stays
 * within 0..max and maps linearly to the knob's x; touches map x back to progress and notify
 * OnChange only when it changes. Measured width is the full track plus gap plus chip, capped by
 * the parent's limit.
 */
package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import io.github.obleno.ds.core.DsMetrics;

/**
 * Непрерывный слайдер + значение справа чипом в {@code surface}. Дорожка
 * {@code surface2}(целая), заливка до порта — {@code accent}; порт — кружок
 * {@code fg} на целевом уровне. Значение печатает вызывающий ({@link #setValue}).
 */
public final class SliderRow extends DsView {

    public interface OnChange {
        void changed(int value);
    }

    private OnChange listener;
    /**
     * setMax keeps max at least 1, so the divisions by max never divide by zero.
     */
    private int max = 100, progress;
    private String value = "";

    public SliderRow(DsKit kit) { super(kit); }

    public void setOnChange(OnChange l) { listener = l; }

    public void setMax(int m) { max = Math.max(1, m); invalidate(); }

    /**
     * Clamped into 0..max and does not call the listener; only touches do.
     */
    public void setProgress(int v) { progress = Math.max(0, Math.min(max, v)); invalidate(); }

    public void setValue(String v) {
        // Repaints only when the text actually changes; v must not be null.
        if (!v.equals(value)) { value = v; invalidate(); }
    }

    private float chipW() {
        k.text(p, k.body, DsMetrics.T_DESC, k.t.fg);
        p.setFakeBoldText(true);
        float v = p.measureText(value.isEmpty() ? "000%" : value);
        p.setFakeBoldText(false);
        // At least as wide as "000%" in bold, so the chip keeps its width for short values.
        return Math.max(v, p.measureText("000%")) + k.cq(DsMetrics.SLIDER_CHIP_PAD) * 2;
    }

    private float left() { return k.cq(DsMetrics.SLIDER_PAD); }

    private float right() {
        // Рельса тянется до начала чипа, но не шире 28 cq.
        float rail = getWidth() - chipW() - k.cq(DsMetrics.SLIDER_CHIP_GAP);
        // The end never comes closer to left() than SLIDER_MIN, so a narrow view still shows a
        // short track.
        return Math.max(left() + k.cq(DsMetrics.SLIDER_MIN), Math.min(k.cq(DsMetrics.SLIDER_TRACK_W), rail) - k.cq(DsMetrics.SLIDER_PAD));
    }

    @Override
    protected void onMeasure(int wms, int hms) {
        float w = k.cq(DsMetrics.SLIDER_TRACK_W) + k.cq(DsMetrics.SLIDER_CHIP_GAP) + chipW(); // дорожка (≤28cq) + gap + чип
        int avail = MeasureSpec.getSize(wms);
        if (MeasureSpec.getMode(wms) != MeasureSpec.UNSPECIFIED && avail > 0) {
            w = Math.min(w, avail);
        }
        setMeasuredDimension(Math.round(w), k.touch(DsMetrics.CONTROL_H));
    }

    @Override
    protected void onDraw(Canvas c) {
        float cy = getHeight() / 2f;
        float l = left(), r = right(), tr = k.cq(DsMetrics.SLIDER_TRACK_H), kr = k.cq(DsMetrics.SLIDER_KNOB) / 2;
        // For example, l = 10, r = 110, progress 25 and max 100 put the knob at 35.
        float kx = l + (r - l) * progress / max;
        p.setStyle(Paint.Style.FILL);
        p.setColor(shade(k.t.surface2));
        k.rect(c, l, cy - tr / 2, r, cy + tr / 2, DsMetrics.PILL, p);
        p.setColor(shade(k.t.accent));
        // The fill reaches at least l + tr, so at progress 0 a short rounded stub is still drawn.
        k.rect(c, l, cy - tr / 2, Math.max(l + tr, kx), cy + tr / 2, DsMetrics.PILL, p);
        p.setColor(shade(k.t.fg));
        c.drawCircle(kx, cy, kr, p);
        float cw = chipW(), ch = k.cq(DsMetrics.SLIDER_CHIP_H);
        // Чип сразу за концом рельсы, но не дальше правого края.
        float cl = Math.min(getWidth() - cw, r + k.cq(DsMetrics.SLIDER_PAD) + k.cq(DsMetrics.SLIDER_CHIP_GAP));
        p.setColor(shade(k.t.surface));
        k.rect(c, cl, cy - ch / 2, cl + cw, cy + ch / 2, k.t.rSm, p);
        k.text(p, k.body, DsMetrics.T_DESC, shade(k.t.fg));
        p.setFakeBoldText(true);
        // The value is centred horizontally in the chip.
        c.drawText(value, cl + (cw - p.measureText(value)) / 2, DsKit.baseline(p, cy), p);
        p.setFakeBoldText(false);
    }

    /** Касание сразу ставит уровень, перетаскивание его ведёт. */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // While muted() is true touches are consumed without changing progress.
        if (muted()) {
            return true;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Stops the parent, such as a scrolling container, from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                // Up, cancel and other actions are consumed without updating progress.
                return true;
        }
        float l = left();
        float w = Math.max(1, right() - l);
        // With l = 10, w = 100 and max 100, x = 60 gives 0.5 * 100 = 50; x beyond either end
        // clamps to 0 or max.
        int v = Math.round(Math.max(0, Math.min(1, (e.getX() - l) / w)) * max);
        if (v != progress) {
            progress = v;
            invalidate();
            if (listener != null) {
                listener.changed(v);
            }
        }
        return true;
    }
}
