package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Paint;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.GameTheme;

// A pill on/off switch: a rail that fills with the accent when on, with a circular knob that slides to
// the matching side. Custom-drawn (no platform Switch) so it matches the theme exactly.
public final class Toggle extends DsView {

    /**
     * Off by default. The only way to change it is setOn.
     */
    private boolean on;

    public Toggle(DsKit kit) { super(kit); }

    public void setOn(boolean v) {
        // The view is redrawn only when the state actually changes.
        if (on != v) { on = v; invalidate(); }
    }

    @Override protected void onMeasure(int ws, int hs) {
        // The fixed size ignores the parent's measure specs. The height comes from k.touch, and
        // the rail is drawn 3.0 tall inside it.
        setMeasuredDimension(Math.round(k.cq(DsMetrics.TOGGLE_W)), k.touch(DsMetrics.TOGGLE_H));
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth();
        float rh = k.cq(DsMetrics.TOGGLE_H);
        // This centers the rail vertically when the touch height is larger than the rail.
        float ry = (getHeight() - rh) / 2f;
        p.setStyle(Paint.Style.FILL);
        p.setColor(shade(on ? k.t.accent : k.t.surface2));
        k.rect(c, 0, ry, w, ry + rh, DsMetrics.PILL, p);
        float kd = k.cq(DsMetrics.TOGGLE_KNOB);
        float inset = k.cq(DsMetrics.TOGGLE_INSET);
        // The knob keeps the same inset from whichever end it rests against.
        float kx = on ? (w - inset - kd) : inset;
        p.setColor(shade(on ? k.t.accentFg : k.t.dim));
        c.drawCircle(kx + kd / 2f, ry + rh / 2f, kd / 2f, p);
        // The pressed highlight covers the whole rail, drawn on top of the knob.
        if (isPressed()) { p.setColor(GameTheme.PRESS); k.rect(c, 0, ry, w, ry + rh, DsMetrics.PILL, p); }
    }
}
