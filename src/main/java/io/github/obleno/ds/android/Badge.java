/*
 * Draws a single-line badge: an icon square at the left edge, then a gap, then the label
 * upper-cased with Locale.ROOT, both in one color and centered vertically. setup() prepares the
 * shared paint before both measuring and drawing, so the measured width matches the drawn text.
 */
package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import io.github.obleno.ds.core.DsMetrics;

import java.util.Locale;

/** An icon followed by an upper-cased, bold label. */
public final class Badge extends View {

    private final DsKit kit;
    private final String icon;
    private final String text;
    private final int color;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Badge(DsKit kit, String icon, String text, int color) {
        super(kit.context);
        this.kit = kit;
        this.icon = icon;
        this.text = text.toUpperCase(Locale.ROOT);
        this.color = color;
        // The accessibility description uses the text as passed in, not the upper-cased copy.
        setContentDescription(text);
    }

    private void setup() {
        kit.text(paint, kit.body, DsMetrics.T_BADGE, color);
        paint.setFakeBoldText(true);
        paint.setLetterSpacing(DsMetrics.BADGE_SPACING);
    }

    @Override
    protected void onMeasure(int w, int h) {
        setup();
        float ic = kit.cq(DsMetrics.BADGE_ICON);
        // Width is gap plus icon plus label width plus one pixel; the measure specs are ignored,
        // so the view always asks for this natural size.
        float content = kit.cq(DsMetrics.BADGE_GAP) + ic + paint.measureText(text) + 1f;
        setMeasuredDimension(Math.round(content), Math.round(kit.cq(DsMetrics.BADGE_H)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        setup();
        float ic = kit.cq(DsMetrics.BADGE_ICON);
        float cy = getHeight() / 2f;
        Icons.draw(canvas, icon, 0, cy - ic / 2f, ic, color, paint);
        // The text settings are applied again after the paint has been passed to Icons.draw, so
        // the label is drawn with the badge's text settings.
        setup();
        canvas.drawText(text, kit.cq(DsMetrics.BADGE_GAP) + ic, DsKit.baseline(paint, cy), paint);
    }
}
