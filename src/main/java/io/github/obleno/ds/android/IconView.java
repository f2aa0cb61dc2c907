/*
 * Shows one named icon, sized to the smaller of the view's width and height and anchored at the
 * top-left corner.
 */
package io.github.obleno.ds.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Single stroke icon rendered through {@link Icons}. */
public final class IconView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String name;
    private int color;

    public IconView(Context context, String name, int color) {
        super(context);
        this.name = name;
        this.color = color;
    }

    /** Swaps icon and/or color, redrawing only when something changed. */
    public void set(String name, int color) {
        // Comparing before assigning skips the redraw when a caller repeats the same name and
        // color.
        if (!name.equals(this.name) || color != this.color) {
            this.name = name;
            this.color = color;
            invalidate();
        }
    }

    @Override protected void onDraw(Canvas c) {
        // The box is square and starts at 0,0, so in a non-square view the icon hugs the top-left
        // instead of centering.
        Icons.draw(c, name, 0, 0, Math.min(getWidth(), getHeight()), color, paint);
    }
}
