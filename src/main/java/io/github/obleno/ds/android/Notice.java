package io.github.obleno.ds.android;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;

/** {@code ds-notice} — a status message: tone icon, title, body, optional actions and a
    progress strip. Width is capped at {@link #maxWidthUnits(float)} units; set* repitches
    the same view in place.

    Variants set tone + icon only. */
public final class Notice extends LinearLayout {

  /** Tone × icon. */
  public enum Variant { INFO, OK, WARN, ERROR, BUSY }

  private final DsKit k;
  private final IconView icon;
  private final LinearLayout column;
  private final TextView title, text;
  private final LinearLayout actions;
  private final HomeUi.ProgressLine progress;

  private Variant variant;
  private String iconOverride;
  private float maxUnits = DsMetrics.NOTICE_MAX_W;

  public Notice(DsKit kit, HomeUi ui, Variant v) {
    super(kit.context);
    k = kit;
    setOrientation(VERTICAL);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(DsKit.alpha(k.t.surface, .94f));
    bg.setCornerRadius(k.cq(k.t.radius(DsMetrics.M)));
    setBackground(bg);
    int p = Math.round(k.cq(DsMetrics.NOTICE_PAD_X));
    setPadding(p, Math.round(k.cq(DsMetrics.NOTICE_PAD_Y)), p, Math.round(k.cq(DsMetrics.NOTICE_PAD_Y)));
    setMinimumHeight(Math.round(k.cq(DsMetrics.NOTICE_MIN_H)));

    // Top row: [icon] [column] [actions] — the column takes the remaining width.
    LinearLayout row = new LinearLayout(kit.context);
    row.setGravity(Gravity.CENTER_VERTICAL);
    icon = new IconView(kit.context, "info", k.t.fg);
    row.addView(icon, new LayoutParams(Math.round(k.cq(DsMetrics.NOTICE_ICON)),
        Math.round(k.cq(DsMetrics.NOTICE_ICON))));

    column = new LinearLayout(kit.context);
    column.setOrientation(VERTICAL);
    title = k.label("", DsMetrics.T_BODY, k.t.fg);
    title.getPaint().setFakeBoldText(true);
    text = k.label("", DsMetrics.T_DESC, k.t.dim);
    text.setLineSpacing(0, 1.12f);
    column.addView(title, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    LayoutParams tp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    tp.topMargin = Math.round(k.cq(.25f));
    column.addView(text, tp);
    LayoutParams cp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    cp.leftMargin = Math.round(k.cq(DsMetrics.ICON_GAP));
    row.addView(column, cp);

    actions = new LinearLayout(kit.context);
    actions.setGravity(Gravity.CENTER_VERTICAL);
    LayoutParams ap = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    ap.leftMargin = Math.round(k.cq(1.5f));
    row.addView(actions, ap);
    addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // Progress strip on the bottom edge: hidden until set with a fraction.
    progress = ui.new ProgressLine();
    // The strip is at least 2 px tall, even when 0.4 units rounds to less.
    LayoutParams pp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(2, Math.round(k.cq(0.4f))));
    pp.topMargin = Math.round(k.cq(1f));
    addView(progress, pp);
    progress.set(-1f);

    // Runs last because it writes to icon and title, which are only assigned above; calling it
    // earlier would dereference null final fields.
    setVariant(v);
  }

  public Notice setVariant(Variant v) {
    variant = v;
    // BUSY and INFO share the focus color.
    int c = v == Variant.OK ? k.t.ok : v == Variant.WARN ? k.t.warn
          : v == Variant.ERROR ? k.t.danger : k.t.focus;
    // A non-null override wins over every variant's default icon; only the color still follows the
    // variant.
    String ic = iconOverride != null ? iconOverride
        : v == Variant.OK ? "circle-check" : v == Variant.WARN ? "triangle-alert"
        : v == Variant.ERROR ? "circle-x" : v == Variant.BUSY ? "refresh-cw" : "info";
    icon.set(ic, c);
    // Title takes the tone color for WARN/ERROR; INFO/OK/BUSY keep the foreground color.
    title.setTextColor(v == Variant.OK || v == Variant.BUSY || v == Variant.INFO ? k.t.fg : c);
    return this;
  }

  public Variant variant() { return variant; }

  /** Current title text. */
  public String titleText() { return title.getText().toString(); }

  /** Override the tone icon. */
  public Notice icon(String iconName) { iconOverride = iconName; setVariant(variant); return this; }

  /** Repitch in place. Either part may be empty, in which case it is hidden. */
  public Notice set(String title, String body) {
    this.title.setText(title);
    // A GONE part takes no space, so a body-only notice has no empty title line above it.
    this.title.setVisibility(title == null || title.isEmpty() ? GONE : VISIBLE);
    this.text.setText(body);
    this.text.setVisibility(body == null || body.isEmpty() ? GONE : VISIBLE);
    return this;
  }

  /** Single-line mode: title and body sit on one row, actions stay right. */
  public Notice compact() {
    // One-way: nothing in this class switches the column back to vertical.
    column.setOrientation(HORIZONTAL); column.setGravity(Gravity.CENTER_VERTICAL);
    LayoutParams tp = (LayoutParams) text.getLayoutParams();
    // With title and body side by side, the gap moves from above the body to its left.
    tp.topMargin = 0; tp.leftMargin = Math.round(k.cq(1.5f));
    return this;
  }

  /** Stack actions below the column. */
  public Notice stackActions() {
    ViewGroup row = (ViewGroup) actions.getParent();
    row.removeView(actions);
    LayoutParams ap = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    ap.topMargin = Math.round(k.cq(1.5f));
    // Icon width plus the column's 1.2-unit margin, so the stacked actions start flush with the
    // text column.
    ap.leftMargin = Math.round(k.cq(DsMetrics.NOTICE_ICON + DsMetrics.ICON_GAP));
    // Index 1 places the actions between the top row (index 0) and the progress strip.
    addView(actions, 1, ap);
    return this;
  }

  /** Width cap in units (default 60). */
  public Notice maxWidthUnits(float u) { maxUnits = u; return this; }

  /** Action buttons. */
  public Notice actions(View... buttons) {
    actions.removeAllViews();
    // An empty call hides the container, so its left margin leaves no gap beside the column.
    actions.setVisibility(buttons.length == 0 ? GONE : VISIBLE);
    for (int i = 0; i < buttons.length; i++) {
      // Re-homing a view that already lives in another parent would throw; detach first.
      if (buttons[i].getParent() instanceof LinearLayout)
        ((LinearLayout) buttons[i].getParent()).removeView(buttons[i]);
      // Keeps the button's own width and height; margins are not carried over, and the gap is set
      // below.
      LayoutParams lp = (buttons[i].getLayoutParams() instanceof LayoutParams)
          ? new LayoutParams(buttons[i].getLayoutParams()) : new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // Buttons after the first get a 1-unit gap; the first sits flush against the container's
      // margin.
      if (i > 0) lp.leftMargin = Math.round(k.cq(1f));
      actions.addView(buttons[i], lp);
    }
    return this;
  }

  /** Progress strip (0..1). */
  public void setProgress(float f) { progress.set(f); }

  // Cap the width at maxUnits whatever the parent offers.
  @Override protected void onMeasure(int wSpec, int hSpec) {
    // Recomputed on every measure, so a later maxWidthUnits value applies on the next layout pass.
    int cap = Math.round(k.cq(maxUnits));
    int mode = MeasureSpec.getMode(wSpec), size = MeasureSpec.getSize(wSpec);
    // Only a larger or unbounded width is replaced. EXACTLY stays EXACTLY at the cap; AT_MOST and
    // UNSPECIFIED become AT_MOST. With a 600 px cap, EXACTLY 800 becomes EXACTLY 600, AT_MOST 500
    // passes unchanged, and UNSPECIFIED becomes AT_MOST 600.
    if (mode == MeasureSpec.UNSPECIFIED || size > cap)
      wSpec = MeasureSpec.makeMeasureSpec(cap, mode == MeasureSpec.EXACTLY
          ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
    super.onMeasure(wSpec, hSpec);
  }
}
