/*
 * Sizes a landscape stage to fit the screen minus display-cutout clearances, then hands out views
 * and layout params measured in design units that px() scales by the single factor u. The
 * constructor computes u, the stage size and the gap margins once. stage() places the stage frame
 * inside a root using those gaps, and callers then position children with at(), text(), padHint()
 * and the other helpers. All of these read the same u, so everything scales together. ProgressLine
 * is an inner class, so it uses the enclosing activity and theme.
 */
package io.github.obleno.ds.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.GameTheme;

import java.io.IOException;
import java.io.InputStream;

/** Design-space stage + widget kit for the home screen. All measurements are in
 *  design units converted to stage px through px(). */
public final class HomeUi {

    public final Activity activity;
    public final GameTheme theme;
    public final Typeface display;
    public final Typeface ui;
    /**
     * screenW and screenH always put the long side in the width, so they describe a landscape
     * screen whatever the current rotation.
     */
    public final int screenW, screenH, stageW, stageH;
    public final float u;                // stage px per unit
    /**
     * Margins around the stage in screen px. Left and right hold the cutout clearance plus the
     * centering gap; top and bottom hold only the cutout clearance.
     */
    public final Rect gap = new Rect();

    public HomeUi(Activity activity) {
        this.activity = activity;
        this.theme    = DsConfig.theme();
        this.display  = DsConfig.title(activity);
        this.ui       = DsConfig.body(activity);

        android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The long side becomes the width and the short side the height, with zero insets. These
        // values stand unless the window bounds below are themselves landscape.
        int rw = Math.max(dm.widthPixels, dm.heightPixels);
        int rh = Math.min(dm.widthPixels, dm.heightPixels);
        int insetL = 0, insetR = 0, insetT = 0, insetB = 0;

        // In landscape, take the window bounds and inset symmetrically for
        // display cutouts.
        android.view.WindowMetrics wm =
                activity.getWindowManager().getCurrentWindowMetrics();
        android.graphics.Rect b = wm.getBounds();
        if (b.width() >= b.height()) {
            rw = b.width(); rh = b.height();
            android.graphics.Insets ins = wm.getWindowInsets()
                    .getInsetsIgnoringVisibility(android.view.WindowInsets.Type.displayCutout());
            // Using the larger side on both edges keeps the stage centered even when only one side
            // has a cutout.
            insetL = insetR = Math.max(ins.left, ins.right);
            insetT = insetB = Math.max(ins.top, ins.bottom);
        }

        // Fit 100 x 46.15 units into the usable area and center the stage
        // horizontally between the cutout clearances; the right gap takes the
        // rounding remainder.
        this.screenW = rw;
        this.screenH = rh;
        int usableW = Math.max(1, screenW - insetL - insetR);
        int usableH = Math.max(1, screenH - insetT - insetB);
        this.u = Math.min(usableW / DsMetrics.STAGE_W, usableH / DsMetrics.STAGE_H);
        // Capped at usableW so that rounding u times the stage width can never push the stage past
        // the usable area.
        this.stageW = Math.min(usableW, Math.round(u * DsMetrics.STAGE_W));
        // The height is not scaled: the stage takes the full usable height, so any vertical space
        // beyond the design height belongs to the stage rather than to top and bottom gaps.
        this.stageH = usableH;
        int equalGapL = (usableW - stageW) / 2;
        // Example: screenW 2400 with a 100 px cutout clearance on each side and stageW 2001 gives
        // usableW 2200 and equalGapL 99. So gap.left is 199 and gap.right is 2400 - 2200 = 200.
        gap.set(insetL + equalGapL, insetT, screenW - (insetL + equalGapL + stageW), insetB);
    }

    /** The game stage, horizontally centered between the gaps. */
    public FrameLayout stage(FrameLayout root) {
        FrameLayout st = new FrameLayout(activity);
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(stageW, ViewGroup.LayoutParams.MATCH_PARENT);
        // Assumes root fills the screen. The left margin plus stageW covers the left gap and the
        // stage, and the height fills root less the top and bottom clearances.
        lp.leftMargin = gap.left; lp.topMargin = gap.top; lp.bottomMargin = gap.bottom;
        root.addView(st, lp);
        return st;
    }

    /** Design units → stage px. */
    public int px(float units) { return Math.round(u * units); }

    private static final float MIN_TOUCH_DP = 48;

    /** Design units → px for interactive targets: at least 48dp. */
    public int touch(float units) {
        int raw = px(units);
        // 48dp converted with the screen density, e.g. density 2.75 gives 132 px. A smaller design
        // size grows to this floor; a larger one is kept.
        int floor = Math.round(activity.getResources().getDisplayMetrics().density * MIN_TOUCH_DP);
        return Math.max(raw, floor);
    }

    /** Top-left margin-positioned layout params in design units; negative sizes
     *  are passed through as layout constants. */
    public FrameLayout.LayoutParams at(float x, float y, float w, float h) {
        // Negative sizes are cast straight to int, so -1 and -2 give MATCH_PARENT and
        // WRAP_CONTENT. For example, at(10, 5, -2, -2) wraps its content and sits px(10), px(5)
        // from the top-left.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                w < 0 ? (int) w : px(w), h < 0 ? (int) h : px(h),
                Gravity.START | Gravity.TOP);
        lp.leftMargin = px(x); lp.topMargin = px(y);
        return lp;
    }

    public TextView text(String s, float units, int color, Typeface tf) {
        TextView t = new TextView(activity);
        t.setText(s);
        // Pixel units tie the text size to the stage scale u instead of the user's font-size
        // setting.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, u * units);
        t.setTextColor(color);
        t.setTypeface(tf);
        // Dropping font padding makes the text box hug the glyphs, so unit-based y positions line
        // up with the visible text.
        t.setIncludeFontPadding(false);
        // Shadow blur and offset scale with u, so the shadow keeps its proportions on every
        // screen.
        t.setShadowLayer(u * DsMetrics.SHADOW, 0, u * DsMetrics.SHADOW_DY, GameTheme.TEXT_SHADOW);
        return t;
    }

    /** Rounded, slightly translucent surface backdrop. */
    public Drawable plate() {
        GradientDrawable g = new GradientDrawable();
        g.setColor(DsKit.alpha(theme.surface, 0.94f));
        g.setCornerRadius(u * theme.rLg);
        return g;
    }

    /** Controller-glyph + label hint. */
    public View padHint(String glyph, String label, int glyphBg) {
        LinearLayout r = new LinearLayout(activity);
        r.setGravity(Gravity.CENTER_VERTICAL);
        TextView g = text(glyph, 1.15f, GameTheme.WHITE, ui);
        g.setGravity(Gravity.CENTER);
        // A zero radius removes the shadow that text() added, so the glyph sits flat on its
        // colored circle.
        g.setShadowLayer(0, 0, 0, 0);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(glyphBg);
        g.setBackground(circle);
        // The glyph view is a PAD_BADGE square, which the OVAL shape turns into a circle.
        r.addView(g, new LinearLayout.LayoutParams(px(DsMetrics.PAD_BADGE), px(DsMetrics.PAD_BADGE)));
        TextView l = text(label, 1.15f, theme.fg, ui);
        // Padding separates the label from the badge on the left and from whatever follows on the
        // right.
        l.setPadding(px(DsMetrics.PAD_GAP), 0, px(DsMetrics.PAD_RIGHT), 0);
        r.addView(l);
        return r;
    }

    /**
     * Returns null when the asset can't be opened. decodeStream also yields null for data it
     * cannot decode, so callers must handle null in both cases.
     */
    public Bitmap loadAsset(String path) {
        try (InputStream in = activity.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) { return null; }
    }

    /** Rounded progress bar; hidden while the value is negative. */
    public final class ProgressLine extends View {
        float value = -1;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        ProgressLine() { super(activity); }

        /**
         * GONE removes the bar from layout as well as hiding it; invalidate then redraws with the
         * new value.
         */
        public void set(float v) {
            value = v;
            setVisibility(v < 0 ? View.GONE : View.VISIBLE);
            invalidate();
        }
        @Override protected void onDraw(Canvas c) {
            // The corner radius is half the height, so both ends of the track are semicircles.
            float h = getHeight(), r = h / 2;
            p.setColor(GameTheme.TRACK);
            c.drawRoundRect(0, 0, getWidth(), h, r, r, p);
            // The fill is never narrower than its height so the rounded ends stay intact.
            p.setShader(new LinearGradient(0, 0, 0, h, theme.selB, theme.selA, Shader.TileMode.CLAMP));
            // Values above 1 are clamped to full width. Example: width 200, height 10 and value
            // 0.02 give 4 px, which is raised to 10 so the fill stays a full pill.
            c.drawRoundRect(0, 0, Math.max(h, getWidth() * Math.min(1f, value)), h, r, r, p);
            // Clearing the shader lets the next onDraw paint the track in its solid color.
            p.setShader(null);
        }
    }

}
