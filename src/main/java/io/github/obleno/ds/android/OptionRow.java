package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;

import java.util.List;

/** One options-page row. Left: bold label (with badges in line, or wrapped below when they
    don't fit), dim desc. Right: control slot, vertically centered. Focusing lifts the whole
    row onto surface with an accent outline. A divider is drawn on top, omitted when focused. */
public final class OptionRow extends LinearLayout {

  private final DsKit k;
  private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final boolean divider;
  private final LinearLayout labels;
  private final TextView title, desc;
  /** Control container keeps the natural width of what it holds, anchored at the start and
      vertically centered. */
  private final android.view.View holder;
  private boolean focused;

  public OptionRow(DsKit kit, String label, String desc, List<View> badges,
                   View control, boolean divider) {
    super(kit.context);
    k = kit;
    this.divider = divider;
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);
    setWillNotDraw(false);          // onDraw carries the focus outline
    setMinimumHeight(Math.round(k.cq(DsMetrics.ROW_MIN_H)));
    int px = Math.round(k.cq(DsMetrics.ROW_PAD_X)), py = Math.round(k.cq(DsMetrics.ROW_PAD_Y));
    setPadding(px, py, px, py);
    // Clickable but not focusable; no default focus highlight.
    setClickable(true);
    // The focused look comes only from setFocusedRow, never from view focus.
    setFocusable(false);
    setDefaultFocusHighlightEnabled(false);

    // Labels column: title with its badges, dim desc under.
    LinearLayout lab = new LinearLayout(k.context);
    lab.setOrientation(VERTICAL);
    LinearLayout tRow = new LinearLayout(k.context);
    tRow.setOrientation(HORIZONTAL);
    tRow.setGravity(Gravity.CENTER_VERTICAL);
    title = k.label(label, DsMetrics.T_BODY, k.t.fg);
    title.setPaintFlags(title.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
    tRow.addView(title, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Badges in line while the natural title + badges fit the label budget; otherwise they
    // wrap as a block BELOW the title.
    float need = title.getPaint().measureText(label) * 1.03f;
    for (View b : badges) {
      // Badges are not attached yet, so they are measured unconstrained to get their natural
      // width.
      b.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
      need += b.getMeasuredWidth() + k.cq(DsMetrics.ROW_BADGE_GAP);
    }
    boolean wrap = need > k.cq(DsMetrics.ROW_STACK_AT);
    LinearLayout bRow = wrap ? new LinearLayout(k.context) : tRow;
    for (View b : badges) {
      LayoutParams bp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // On a wrapped row the first badge gets no margin, so it lines up under the title start; in
      // line every badge needs a gap from what precedes it.
      if (!wrap || b != badges.get(0)) bp.leftMargin = Math.round(k.cq(DsMetrics.ROW_BADGE_GAP));
      bRow.addView(b, bp);
    }
    lab.addView(tRow, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    if (wrap) {
      LayoutParams brp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      brp.topMargin = Math.round(k.cq(DsMetrics.ROW_BADGE_LINE_GAP));
      lab.addView(bRow, brp);
    }
    this.desc = k.label(desc, DsMetrics.T_DESC, k.t.dim);
    this.desc.setLineSpacing(0, 1.12f);
    LayoutParams dsp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    dsp.topMargin = Math.round(k.cq(DsMetrics.ROW_DESC_GAP));
    lab.addView(this.desc, dsp);
    // desc must be non-null; an empty string hides the line and its top margin.
    this.desc.setVisibility(desc.isEmpty() ? GONE : VISIBLE);
    // Labels keep their natural cap here; onMeasure narrows them to the leftover width so
    // the control can always show.
    labels = lab;
    addView(labels, new LayoutParams(Math.round(k.cq(DsMetrics.ROW_LABEL_W)), ViewGroup.LayoutParams.WRAP_CONTENT));

    holder = new android.widget.FrameLayout(k.context);
    ((android.widget.FrameLayout) holder).addView(control,
        new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
    // holder's layout width stays weight 1 (takes the leftover); its measured content
    // width = control natural width.
    LayoutParams hp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    hp.leftMargin = Math.round(k.cq(DsMetrics.ROW_CONTROL_GAP));
    addView(holder, hp);
  }

  /** When labels + control can't all fit, labels compress (to 14u minimum) so the control
      is never pushed off-screen. */
  @Override protected void onMeasure(int wSpec, int hSpec) {
    // Width left after this row's padding and the holder's 2-unit left margin.
    int total = MeasureSpec.getSize(wSpec) - getPaddingLeft() - getPaddingRight()
                - Math.round(k.cq(DsMetrics.ROW_CONTROL_GAP));
    // Unconstrained, so the holder reports the control's natural width.
    holder.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
    int want = Math.round(k.cq(DsMetrics.ROW_LABEL_W));
    int room = total - holder.getMeasuredWidth();
    // Clamped to 14..31 units. With 40u of space and a 12u control, labels get 28u; a 30u control
    // leaves 10u, which lifts to 14u; with 50u of space and a 12u control, labels stay at 31u.
    int w = Math.max(Math.round(k.cq(DsMetrics.ROW_LABEL_MIN)), Math.min(want, room));
    LayoutParams lp = (LayoutParams) labels.getLayoutParams();
    // super.onMeasure right below reads lp.width, so no requestLayout is needed.
    if (lp.width != w) { lp.width = w; }   // next pass measures labels at this width
    super.onMeasure(wSpec, hSpec);
  }


  /**
   * Only redraws when the state changes; size is unaffected, so no relayout is needed.
   */
  public void setFocusedRow(boolean on) { if (focused != on) { focused = on; invalidate(); } }

  /** Recolors the title label. */
  public void setTitleColor(int color) { title.setTextColor(color); }

  @Override protected void onDraw(Canvas c) {
    float w = getWidth(), h = getHeight();
    if (focused) {
      p.setStyle(Paint.Style.FILL);
      p.setColor(k.t.surface);
      k.rect(c, 0, 0, w, h, k.t.rMd, p);
      p.setStyle(Paint.Style.STROKE);
      // At least 2 px. The rect is inset by half the stroke so the outline stays inside the view
      // bounds.
      float st = Math.max(2f, k.cq(DsMetrics.STROKE));
      p.setStrokeWidth(st);
      p.setColor(k.t.focus);
      k.rect(c, st / 2, st / 2, w - st / 2, h - st / 2, k.t.rMd, p);
    } else if (divider) {
      p.setStyle(Paint.Style.FILL);
      p.setColor(k.t.line);
      // inset by the horizontal padding on each side
      c.drawRect(getPaddingLeft(), 0, w - getPaddingRight(),
                 Math.max(1f, k.cq(DsMetrics.HAIRLINE)), p);
    }
  }
}
