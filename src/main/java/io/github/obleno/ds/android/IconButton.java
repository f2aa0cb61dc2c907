/*
 * Draws a square icon button: a rounded plate that changes color while pressed, a centered stroke
 * icon, and a focus ring that shows only after setFocusedLook(true).
 */
package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Paint;

import io.github.obleno.ds.core.DsMetrics;

public final class IconButton extends DsView {
    private final String icon;
    private boolean focused;

    public IconButton(DsKit kit, String icon, String description) {
        super(kit);
        this.icon = icon;
        setContentDescription(description);
    }

    public void setFocusedLook(boolean focused) {
        // Redraws only when the flag actually changes, so repeated calls with the same value cost
        // nothing.
        if (this.focused != focused) { this.focused = focused; invalidate(); }
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = k.touch(DsMetrics.M.h);
        // Ignores the parent's measure specs and always reports a square.
        setMeasuredDimension(size, size);
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        // The plate is centered and never larger than the smaller view side, so it stays square
        // even if the parent stretches the view.
        float size = Math.min(Math.min(w, h), k.cq(DsMetrics.M.h));
        float left = (w - size) / 2f, top = (h - size) / 2f;
        p.setStyle(Paint.Style.FILL);
        p.setColor(isPressed() ? k.t.surface2 : k.t.surface);
        k.rect(c, left, top, left + size, top + size, k.t.rMd, p);
        float isz = k.cq(DsMetrics.M.icon);
        Icons.draw(c, icon, (w - isz) / 2f, (h - isz) / 2f, isz, k.t.fg, p);
        if (focused) {
            p.setStyle(Paint.Style.STROKE);
            // The ring is never thinner than 2 px.
            p.setStrokeWidth(Math.max(2f, k.cq(DsMetrics.RING)));
            p.setColor(k.t.focus);
            // Strokes are centered on their path, so insetting by half the stroke keeps the whole
            // ring inside the plate.
            float inset = p.getStrokeWidth() / 2f;
            k.rect(c, left + inset, top + inset, left + size - inset, top + size - inset,
                    k.t.rMd, p);
            p.setStyle(Paint.Style.FILL);
        }
    }
}
