package io.github.obleno.ds.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import io.github.obleno.ds.core.GameTheme;

import java.util.Locale;

/**
 * Shared drawing context for design-system views: the context, the live theme,
 * the scale unit, the two type faces and the safe-area insets.
 */
public final class DsKit {

    /** Minimum touch target size in dp. */
    public static final int TOUCH_DP = 48;

    public final Context context;
    public final GameTheme t;
    /** Pixels per DsMetrics unit. */
    public final float u;
    /** Display font. */
    public final Typeface title;
    /** Body font. */
    public final Typeface body;
    /** Raw device density. */
    public final float density;
    /** Safe-area insets. */
    public final Rect gap = new Rect();

    /**
     * Scratch rectangle reused by every rect() call, so drawing allocates nothing.
     */
    private final RectF box = new RectF();

    public DsKit(Context context, GameTheme theme, float unit,
                 Typeface title, Typeface body) {
        this.context = context;
        this.t = theme;
        this.u = unit;
        this.title = title;
        this.body = body;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /** The kit for an overlay, built from its HomeUi. */
    public static DsKit of(HomeUi ui) {
        DsKit kit = new DsKit(ui.activity, ui.theme, ui.u, ui.display, ui.ui);
        // Rect.set copies the four insets, so later changes to ui.gap do not reach this kit.
        kit.gap.set(ui.gap);
        return kit;
    }

    /** DsMetrics units → pixels. */
    public float cq(float units) {
        return u * units;
    }

    /** The rendered size of an interactive slot: the resolved height, floored at
     *  TOUCH_DP. */
    public int touch(float units) {
        // Example: u=10 and 4 units give 40px. At density 2.625 the floor is 126px, so 126 is
        // returned.
        return Math.max(Math.round(u * units), Math.round(density * TOUCH_DP));
    }

    /** Fill a rounded rectangle. Radius is in DsMetrics units, clamped so it
     *  can never exceed half the side. */
    public void rect(Canvas canvas, float left, float top, float right, float bottom,
            float radius, Paint paint) {
        // Example: u=10 and radius 1.5 units give 15px. On a 40×20 box this is clamped to 10,
        // drawing a pill.
        radius = Math.min(cq(radius), Math.min(right - left, bottom - top) / 2f);
        box.set(left, top, right, bottom);
        canvas.drawRoundRect(box, radius, radius, paint);
    }

    /** The baseline y that vertically centres text at a given center. */
    public static float baseline(Paint paint, float centerY) {
        // Ascent is negative and descent positive. With ascent -20 and descent 6, the baseline
        // sits 7px below centerY.
        return centerY - (paint.descent() + paint.ascent()) / 2f;
    }

    /** Set up a paint for text: fill style, resolved face/size/color. Returns
     *  the paint so it chains into measureText and drawText. */
    public Paint text(Paint paint, Typeface face, float sizeUnits, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(face);
        paint.setTextSize(cq(sizeUnits));
        paint.setColor(color);
        return paint;
    }

    /** A body-face TextView sized in DsMetrics units. */
    public TextView label(String text, float sizeUnits, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        // cq already yields pixels, so the size is passed as PX to avoid a second density scaling.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, cq(sizeUnits));
        view.setTextColor(color);
        view.setTypeface(body);
        view.setIncludeFontPadding(false);  // positioning is ours, not the font's
        return view;
    }

    /** A display-face label, with the theme's case and tracking applied. */
    public TextView titleLabel(String text, float sizeUnits, int color) {
        // Locale.ROOT keeps upper-casing independent of the device language.
        TextView view = label(t.upperTitle ? text.toUpperCase(Locale.ROOT) : text,
                sizeUnits, color);
        view.setTypeface(title);
        view.setLetterSpacing(t.titleSpacing);
        return view;
    }

    /** ARGB with its alpha replaced by a (0..1). */
    public static int alpha(int argb, float a) {
        // a is not clamped, so keep it in 0..1. The product is truncated, so 0.5 gives 0x7F. The
        // shift pair clears the old alpha byte and keeps RGB.
        return ((int) (0xff * a) << 24) | (argb << 8 >>> 8);
    }

}
