package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Paint;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.GameTheme;

/**
 * Icon + caption button with a filled rounded background, sized by a
 * {@link DsMetrics.Size}.
 */
public final class GhostButton extends DsView {

    private String caption = "";
    private String icon;
    private DsMetrics.Size size = DsMetrics.S;
    private boolean primary;
    private boolean raised;
    private boolean focused;

    public GhostButton(DsKit kit) {
        super(kit);
    }

    public GhostButton(DsKit kit, DsMetrics.Size size, boolean primary) {
        super(kit);
        this.size = size;
        this.primary = primary;
    }

    /** Set the icon name (may be null) and caption. */
    public void set(String icon, String caption) {
        // Unchanged content only needs a redraw, not a re-layout.
        if (caption.equals(this.caption) && (icon == null ? this.icon == null : icon.equals(this.icon))) {
            invalidate();
            return;
        }
        // caption must not be null, because the check above calls equals on it; icon may be null.
        this.icon = icon;
        this.caption = caption;
        // The caption is also the accessible name.
        setContentDescription(caption);
        requestLayout();  // the caption width or icon presence just changed
        invalidate();
    }

    /** Use the raised fill (surface2, line while pressed). */
    public GhostButton raised() {
        raised = true;
        return this;
    }

    /** Focused state: a stronger fill and a focus ring. */
    public void setOn(boolean on) {
        if (focused != on) {
            focused = on;
            invalidate();
        }
    }

    private float textW() {
        k.text(p, k.body, size.font, k.t.fg);
        p.setFakeBoldText(true);
        float w = p.measureText(caption);
        p.setFakeBoldText(false);
        return w;
    }

    /** The control's own content width, coerced up to the size's minimum width. */
    public float contentWidth() {
        // Example at u=10, padX 2 and a 60px caption with no icon: 2×20 + 60 = 100px before the
        // minimum-width floor. An icon adds its size plus 1.2 units.
        float w = k.cq(size.padX) * 2 + textW()
                + (icon != null ? k.cq(size.icon) + k.cq(DsMetrics.ICON_GAP) : 0);
        // The result is the ceiling plus one pixel.
        return (float) Math.ceil(Math.max(w, k.cq(size.minW))) + 1;
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int w;
        if (MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY) {
            // Laid out at an exact width; fill it.
            w = MeasureSpec.getSize(widthSpec);
        } else {
            // Otherwise use the natural content width.
            w = (int) contentWidth();
        }
        // The height is floored at the touch target, so the view can be taller than the drawn
        // fill.
        setMeasuredDimension(w, k.touch(size.h));
    }

    @Override protected void onDraw(Canvas canvas) {
        GameTheme t = k.t;
        float w = getWidth();
        // Never draw taller than the resolved height, and center vertically
        // within the view.
        float h = Math.min(getHeight(), k.cq(size.h));
        // Example: 4 units at u=10 is 40px drawn in a 126px view, so top = 43.
        float top = (getHeight() - h) / 2;
        p.setStyle(Paint.Style.FILL);
        int fill;
        if (primary)
            fill = isPressed() ? DsKit.alpha(t.accent, 0.8f) : t.accent;
        else if (raised)
            fill = isPressed() ? t.line : t.surface2;
        else
            fill = (focused || isPressed()) ? t.surface2 : t.surface;
        // Muted replaces the fill alpha with 0.6, which also overrides the 0.8 of a pressed
        // primary.
        p.setColor(muted() ? DsKit.alpha(fill, 0.6f) : fill);

        float radius = t.radius(size);
        k.rect(canvas, 0, top, w, top + h, radius, p);
        if (focused) {
            // Focus ring in the theme's focus color.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(k.cq(DsMetrics.RING));
            p.setColor(t.focus);
            // Half the stroke width, so the ring stays inside the fill.
            float inset = k.cq(0.125f);
            k.rect(canvas, inset, top + inset, w - inset, top + h - inset, radius, p);
            // The icon and text below draw with this same paint, so fill style and zero stroke are
            // restored here.
            p.setStyle(Paint.Style.FILL);
            p.setStrokeWidth(0);
        }

        float ic = icon != null ? k.cq(size.icon) : 0;
        float gapW = icon != null ? k.cq(DsMetrics.ICON_GAP) : 0;
        float tw = textW();
        // Icon, gap and caption are centred as one group. When the group is wider than the view, x
        // goes negative and content overflows evenly on both sides.
        float x = (w - (ic + gapW + tw)) / 2;

        // Foreground.
        int content;
        if (primary)
            content = t.accentFg;
        else
            content = t.fg;
        if (icon != null) {
            // Only primary icons take the content colour; the others use dim.
            Icons.draw(canvas, icon, x, top + (h - ic) / 2,
                    ic, shade(primary ? content : t.dim), p);
            x += ic + gapW;
        }
        k.text(p, k.body, size.font, shade(content));
        p.setFakeBoldText(true);
        canvas.drawText(caption, x, DsKit.baseline(p, top + h / 2), p);
        p.setFakeBoldText(false);
    }
}
