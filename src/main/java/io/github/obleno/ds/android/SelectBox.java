package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Paint;

import io.github.obleno.ds.core.DsMetrics;

/** Option-row dropdown button: padded box (surface, small radius) holding the current value, an optional leading icon, and a trailing chevron-down. Highlights while pressed. */
public final class SelectBox extends DsView {

    private String icon; // leading icon name, null for plain value selects
    private String value = "";

    public SelectBox(DsKit kit) { super(kit); }

    /** Leading option icon painted inside the plate. null = none. */
    public void setIcon(String name) { icon = name; requestLayout(); invalidate(); }

    /**
     * Layout is requested only when the text changes, since the width follows it. A redraw is
     * requested every time.
     */
    public void setValue(String v) { if (!v.equals(value)) { value = v; requestLayout(); } invalidate(); }

    private float textW() {
        k.text(p, k.body, DsMetrics.T_BODY, k.t.fg);
        // The fake bold must match onDraw so the measured width equals the painted width. It is
        // cleared after measuring because the paint is shared.
        p.setFakeBoldText(true);
        float w = p.measureText(value);
        p.setFakeBoldText(false);
        return w;
    }

    /** Width fits padding, icon, bold value and chevron (at least 16 units); height is the touch height of a control row. */
    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        float w = k.cq(DsMetrics.SELECT_PAD) * 2 + textW() + k.cq(DsMetrics.SELECT_ARROW_GAP)
                + k.cq(DsMetrics.SELECT_ARROW) + (icon != null ? k.cq(DsMetrics.SELECT_LEAD) + k.cq(DsMetrics.SELECT_LEAD_GAP) : 0);
        // Rounded up plus one pixel so the bold text and chevron are not clipped by rounding. The
        // width is never under 16 units.
        setMeasuredDimension((int) Math.ceil(Math.max(w, k.cq(DsMetrics.SELECT_MIN_W))) + 1, k.touch(DsMetrics.CONTROL_H));
    }

    @Override
    protected void onDraw(Canvas c) {
        float w = getWidth();
        float h = Math.min(getHeight(), k.cq(DsMetrics.CONTROL_H)); // the plate stops at the control height
        float top = (getHeight() - h) / 2f; // ... and sits vertically centered
        p.setStyle(Paint.Style.FILL);
        p.setColor(isPressed() ? k.t.surface2 : k.t.surface);
        // A muted box keeps its colour at 0.6 alpha.
        if (muted()) p.setColor(DsKit.alpha(p.getColor(), 0.6f));
        k.rect(c, 0, top, w, top + h, k.t.rSm, p);

        float x = k.cq(DsMetrics.SELECT_PAD);
        float ic = k.cq(DsMetrics.SELECT_ARROW);
        if (icon != null) {
            float lead = k.cq(DsMetrics.SELECT_LEAD);
            Icons.draw(c, icon, x, top + (h - lead) / 2f, lead, shade(k.t.dim), p);
            x += k.cq(DsMetrics.SELECT_LEAD_GAP) + lead;
        }
        k.text(p, k.body, DsMetrics.T_BODY, shade(k.t.fg));
        p.setFakeBoldText(true);
        c.drawText(value, x, DsKit.baseline(p, top + h / 2f), p);
        p.setFakeBoldText(false);

        // The chevron is right-aligned with the same 1.2-unit inset as the left padding.
        Icons.draw(c, "chevron-down", w - k.cq(DsMetrics.SELECT_PAD) - ic, top + (h - ic) / 2f, ic, shade(k.t.dim), p);
    }
}
