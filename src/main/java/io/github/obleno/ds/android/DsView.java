package io.github.obleno.ds.android;

import android.graphics.Paint;
import android.view.View;

/**
 * The base for every design-system drawing object: it keeps the {@link DsKit}
 * and owns the state all of them carry — muted rendering and press feedback.
 */
public abstract class DsView extends View {

    public final DsKit k;

    /**
     * One paint is shared by all drawing in a view. Each use sets its own style, colour and size
     * first.
     */
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean muted;

    public DsView(DsKit kit) {
        super(kit.context);
        this.k = kit;
        setClickable(true);
        setFocusable(false);
        setDefaultFocusHighlightEnabled(false);
    }

    // ── muted ─────────────────────────────────────────────────────────────

    /** Muted rendering: applied as an alpha over our own colours rather than
     *  view.setAlpha(). */
    public void setMuted(boolean muted) {
        if (this.muted != muted) {
            this.muted = muted;
            invalidate();
        }
    }

    public boolean muted() {
        return muted;
    }

    /** Apply the muted alpha to a colour (identity otherwise). */
    public int shade(int argb) {
        // The alpha is replaced, not multiplied: a colour at alpha 0x40 becomes 0x72 when muted.
        return muted ? DsKit.alpha(argb, 0.45f) : argb;
    }

    // ── press feedback ──────────────────────────────────────────────────────

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Pressed state picks the fill colour in onDraw, so a change must repaint.
        invalidate();
    }
}
