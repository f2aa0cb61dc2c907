package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.GameTheme;

import java.util.Locale;

/** The shared main-menu entry: a rounded plate with an icon, the label and an optional right-aligned hint.
 *  The selected state fills the plate with the theme's selection gradient. */
public final class HomeItem extends DsView {
  private final String icon, label, description;
  private boolean on, locked;
  private String hint;
  private final RectF box = new RectF();
  private final Path clip = new Path();
  private LinearGradient fill;
  private int fillWidth = -1;
  private float plateUnits = DsMetrics.L.h;   // plate height in logical units

  public HomeItem(DsKit k, String iconId, String label, String hint) {
    super(k);
    this.icon = iconId;
    // Locale.ROOT keeps the upper-casing independent of the device language; the content
    // description keeps the label as given.
    this.label = k.t.upperTitle ? label.toUpperCase(Locale.ROOT) : label;
    this.hint = hint;
    this.description = label;
    setContentDescription(label);
  }

  public void setOn(boolean o) { if (on != o) { on = o; invalidate(); } }
  public boolean isOn() { return on; }

  /** Sets the plate height in logical units (default = the normal menu row). */
  public HomeItem plateHeight(float units) { plateUnits = units; requestLayout(); return this; }

  /**
   * Unlocking sets the hint to "", so the hint from the constructor is not shown again.
   */
  public void setLocked(boolean l, String reason) { locked = l; hint = l ? reason : ""; setContentDescription(description + (l ? ", " + reason : "")); invalidate(); }

  @Override protected void onMeasure(int w, int h) {
    int hMode = MeasureSpec.getMode(h);
    // An exact height (as FitMenu sets) wins, so a shrunk row is honoured; otherwise the row takes
    // the touch height of the plate.
    int height = hMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(h) : k.touch(plateUnits);
    setMeasuredDimension(MeasureSpec.getSize(w), height);
  }

  @Override protected void onDraw(Canvas c) {
    GameTheme t = k.t; DsMetrics.Size sz = DsMetrics.L;
    float w = getWidth(), full = getHeight();
    // Capping by the view keeps the plate inside a row made shorter than the declared height.
    float ph = Math.min(full, k.cq(plateUnits));    // plate height = the declared row, capped by the view
    float top = (full - ph) / 2f;                   // centred in its row
    // A radius above half the plate height would overrun the ends, so it is capped to a pill.
    float rad = Math.min(k.cq(t.radius(sz)), ph / 2f);
    p.setStyle(Paint.Style.FILL); p.setShader(null);
    box.set(0, top, w, top + ph);
    clip.reset(); clip.addRoundRect(box, rad, rad, Path.Direction.CW);
    c.save(); c.clipPath(clip);

    if (on) {
      // selection gradient, rebuilt only when the width changes
      if (fill == null || fillWidth != (int) w) {
        fillWidth = (int) w;
        fill = new LinearGradient(0, 0, w, 0, new int[]{t.selA, t.selB, t.selC}, new float[]{0f, 0.60f, 1f}, Shader.TileMode.CLAMP);
      }
      // With a shader only the paint's alpha counts; opaque white clears any alpha left by an
      // earlier colour.
      p.setShader(fill); p.setColor(Color.WHITE);
      c.drawRect(box, p); p.setShader(null);
      // hairline border
      p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(k.cq(DsMetrics.ITEM_LINE)); p.setColor(GameTheme.GLINT);
      // The paint is shared with the text below, so style and stroke width go back to fill and
      // zero.
      c.drawPath(clip, p); p.setStyle(Paint.Style.FILL); p.setStrokeWidth(0);
      if (t.bar != 0) { p.setColor(t.bar); c.drawRect(0, top, k.cq(DsMetrics.ITEM_BAR), top + ph, p); }   // optional accent bar on the left edge
    } else {
      // unselected: translucent surface plate
      p.setColor(DsKit.alpha(isPressed() ? t.surface2 : t.surface, 0.82f));
      c.drawRect(box, p);
    }
    c.restore();

    int fg = on ? t.accentFg : t.fg;
    if (locked) fg = DsKit.alpha(fg, 0.6f);
    float cy = top + ph / 2f, x = k.cq(sz.padX), isz = k.cq(sz.icon);
    Icons.draw(c, locked ? "lock" : icon, x, cy - isz / 2f, isz, fg, p);
    x += isz + k.cq(DsMetrics.ICON_GAP);
    float right = w - k.cq(sz.padX);
    if (hint != null && !hint.isEmpty()) {
      k.text(p, k.body, DsMetrics.T_DESC, DsKit.alpha(fg, 0.85f));
      // Reset first so the title spacing from the last draw does not widen the measured hint.
      p.setLetterSpacing(0); float hw = p.measureText(hint);
      c.drawText(hint, right - hw, DsKit.baseline(p, cy), p);
      right -= k.cq(1f) + hw;
    }
    k.text(p, k.title, sz.font, fg);
    p.setLetterSpacing(t.titleSpacing);
    float tw = p.measureText(label), avail = right - x;
    // shrink the label to fit the room left of the hint
    if (tw > avail && tw > 0) p.setTextSize(p.getTextSize() * avail / tw);
    c.drawText(label, x, DsKit.baseline(p, cy), p);
    p.setLetterSpacing(0);
  }
}
