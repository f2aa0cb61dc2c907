package io.github.obleno.ds.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.GameTheme;
import io.github.obleno.ds.core.HomeSpec;

import java.util.ArrayList;
import java.util.List;

/** The shared main menu: identity logo or title, subtitle, the item list, a status bar or state card,
 *  pad-button hints and a version tag. With `spec.menuRight` the identity, subtitle and state module
 *  stack in a left column and the menu sits on the right; otherwise everything is placed at fixed
 *  positions from the left. */
public final class HomeScreen {

  public interface Listener {
    void onItem(int index);   // activate (already selected)
    void onPrimary();         // the state card's primary action
    void onDetails();         // the details action of the bar or card
  }

  private final DsKit k;
  private final HomeUi ui;
  private final boolean split;
  private final List<HomeItem> items = new ArrayList<>();
  private int selected;

  // stable state views, updated in place
  private final Notice bar, card;
  private final GhostButton barDetails, cardPrimary, cardDetails;
  private final LinearLayout.LayoutParams primaryLp, detailsLp;
  private View extra;                        // optional view in the column, shown only with the bar
  private final Column column;               // split layout only: stacks logo/subtitle/extra/state module

  /**
   * @param root     caller-owned FrameLayout that fills the screen
   * @param spec     the single declarative configuration
   * @param listener receives item activation and the state module's actions
   */
  public HomeScreen(HomeUi ui, FrameLayout root, HomeSpec spec, Listener listener) {
    this.ui = ui;
    k = DsKit.of(ui);
    split = spec.menuRight;                                 // menu on the right, identity column on the left
    GameTheme t = k.t;
    Context ctx = ui.activity;
    float m = split ? DsMetrics.SPLIT_MARGIN : DsMetrics.MARGIN;            // side margin
    float corner = !split ? DsMetrics.MARGIN : DsMetrics.SPLIT_MARGIN;      // right margin of the pad hints and version tag

    // 1. identity — the logo art or the rendered title
    View ident; float identH;
    Bitmap logo = spec.logoAsset.isEmpty() ? null : ui.loadAsset(spec.logoAsset);
    if (logo != null) {
      android.widget.ImageView iv = new android.widget.ImageView(ctx);
      iv.setImageBitmap(logo); iv.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
      // Identity height in units when drawn 13 units wide: a 400x200 logo gives 6.5.
      ident = iv; identH = DsMetrics.LOGO_W * logo.getHeight() / logo.getWidth();
    } else {
      TextView title = k.titleLabel(spec.title, DsMetrics.T_TITLE, t.fg); title.setLineSpacing(0, 0.95f); ident = title; identH = 6.5f;
    }
    TextView subtitle = ui.text(spec.subtitle, 1.15f, t.focus, ui.ui); subtitle.setLetterSpacing(0.10f);

    TextView kicker = ui.text(spec.kicker, 1.15f, t.dim, ui.ui); kicker.setLetterSpacing(0.22f);
    root.addView(kicker, ui.at(m, 2.2f, -2, -2));

    // pad-button hints top-right (A / B legend)
    LinearLayout pads = new LinearLayout(ctx);
    pads.addView(ui.padHint("A", spec.hintSelect, GameTheme.PAD_A));
    pads.addView(ui.padHint("B", spec.hintBack, GameTheme.PAD_B));
    FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
    plp.rightMargin = ui.px(corner); plp.topMargin = ui.px(2.2f); root.addView(pads, plp);

    // 2. menu items
    LinearLayout menu = new LinearLayout(ctx);
    menu.setOrientation(LinearLayout.VERTICAL);
    for (int i = 0; i < spec.items.size(); i++) {
      HomeSpec.Item it = spec.items.get(i);
      HomeItem hi = new HomeItem(k, it.icon, it.label, it.hint);
      if (split) hi.plateHeight(DsMetrics.SPLIT_ITEM_H);

      // Selects before notifying, so selected() already equals idx inside onItem.
      final int idx = i; hi.setOnClickListener(v -> { select(idx); listener.onItem(idx); });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      if (i > 0) lp.topMargin = ui.px(0.5f);
      menu.addView(hi, lp); items.add(hi);
    }

    // 3. state modules — one stable instance per type
    bar = new Notice(k, ui, Notice.Variant.OK).compact().maxWidthUnits(50);
    barDetails = new GhostButton(k, DsMetrics.S, false).raised();
    barDetails.set(null, spec.details);
    barDetails.setOnClickListener(v -> listener.onDetails());

    card = new Notice(k, ui, Notice.Variant.WARN).stackActions().maxWidthUnits(44);
    cardPrimary = new GhostButton(k, DsMetrics.M, true);
    cardPrimary.setOnClickListener(v -> listener.onPrimary());
    cardDetails = new GhostButton(k, DsMetrics.M, false).raised();
    cardDetails.set(null, spec.details);
    cardDetails.setOnClickListener(v -> listener.onDetails());
    primaryLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); detailsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    card.setVisibility(View.GONE);

    if (!split) {
      column = null;
      // 4a. fixed placement from the left
      if (logo != null) {
        root.addView(ident, ui.at(2.25f, DsMetrics.LOGO_TOP, DsMetrics.LOGO_W, -2));
        ((android.widget.ImageView) ident).setAdjustViewBounds(true);
        ((android.widget.ImageView) ident).setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
      } else {
        root.addView(ident, ui.at(DsMetrics.MARGIN, DsMetrics.LOGO_TOP, -2, -2));
      }
      // Subtitle sits below the identity: with identH 6.5 it is at 10.75 and the menu at 1.6 + 10.75
      // + 1 = 13.35.
      float y = DsMetrics.LOGO_TOP + identH + 0.25f; root.addView(subtitle, ui.at(DsMetrics.MARGIN, y, -2, -2));
      y = DsMetrics.SUBTITLE_H + y + 1f; root.addView(menu, ui.at(DsMetrics.MARGIN, y, DsMetrics.MENU_W, -2));   // subtitle row plus a gap
      // bar anchored to the bottom, card beside the menu
      FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
      blp.leftMargin = ui.px(DsMetrics.COL_STATE); blp.bottomMargin = ui.px(DsMetrics.MARGIN); root.addView(bar, blp);
      // The card starts at the menu's top, in the same column as the bar.
      root.addView(card, ui.at(DsMetrics.COL_STATE, y, -2, -2));
    } else {
      // 4b. identity column on the left, menu on the right
      column = new Column(ctx, ident, subtitle, bar, card);
      float railW = Math.min(DsMetrics.SPLIT_COL_W, 61f);
      FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(ui.px(railW), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.START);
      clp.leftMargin = ui.px(m);
      clp.topMargin = ui.px(DsMetrics.SPLIT_COL_TOP);
      clp.bottomMargin = ui.px(DsMetrics.SPLIT_BOTTOM);
      root.addView(column, clp);
      // itemPx matches the 6.2-unit plate height, so rows shrink only when the column is short.
      FitMenu menuBox = new FitMenu(ctx, items, ui.px(0.5f), k.touch(DsMetrics.SPLIT_ITEM_H));
      menuBox.addView(menu, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
      FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(ui.px(DsMetrics.SPLIT_MENU_W), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.TOP);
      mlp.rightMargin = ui.px(m);
      mlp.topMargin = ui.px(DsMetrics.SPLIT_MENU_TOP);
      mlp.bottomMargin = ui.px(DsMetrics.SPLIT_MENU_BOTTOM);
      root.addView(menuBox, mlp);
    }

    // 5. build/version tag
    TextView ver = ui.text(spec.version, DsMetrics.T_DESC, t.fg, ui.ui); ver.setLetterSpacing(0.04f);
    int pw = ui.px(1.5f), ph = ui.px(1.0f); ver.setPadding(pw, ph, pw, ph);
    ver.setBackground(pill(GameTheme.SHADE, t.radius(DsMetrics.S)));
    FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
    vlp.rightMargin = ui.px(corner); vlp.bottomMargin = ui.px(split ? DsMetrics.SPLIT_BOTTOM : DsMetrics.MARGIN);
    root.addView(ver, vlp);

    // Needs at least one item: select takes the index modulo the item count, and a count of zero
    // throws ArithmeticException.
    select(0);
  }

  private GradientDrawable pill(int color, float radius) {
    GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(k.cq(radius)); return g;
  }

  /** Split layout only: an extra view stacked in the column between the subtitle and the state module.
   *  Returns false when there is no column. */
  public boolean setExtra(View v) {
    if (column == null) return false;
    column.setExtra(v);
    extra = v;
    return true;
  }

  /** The rendered theme. */
  public GameTheme theme() { return k.t; }

  /** Column that stacks logo/subtitle/extra/state module, gives the logo the remaining height and
   *  drops the extra view when the logo would get too little room. */
  private final class Column extends ViewGroup {
    private final View logo, subtitle, bar, card;   // state = card if visible else bar
    private View extra;           // may be null
    private final int gapPx = ui.px(DsMetrics.SPLIT_GAP);
    private final int minLogo = ui.px(DsMetrics.SPLIT_LOGO_MIN);         // logo must stay readable; reclaim extra first
    private int roomPx; private boolean showExtra;

    Column(Context ctx, View logo, View subtitle, View bar, View card) {
      super(ctx); this.logo = logo; this.subtitle = subtitle; this.bar = bar; this.card = card;
      addView(logo); addView(subtitle); addView(bar); addView(card);
    }
    void setExtra(View v) { extra = v; addView(v); }

    private View state() { return card.getVisibility() == View.VISIBLE ? card : bar; }

    @Override protected void onMeasure(int w, int h) {
      int wSize = MeasureSpec.getSize(w);
      int hSize = MeasureSpec.getSize(h);
      int at = MeasureSpec.makeMeasureSpec(wSize, MeasureSpec.AT_MOST);
      int ay = MeasureSpec.makeMeasureSpec(hSize, MeasureSpec.AT_MOST);
      // The state view is measured before fixed is summed, because h() reads measured heights.
      subtitle.measure(at, ay); state().measure(at, ay);
      View ex = (extra == null || extra.getVisibility() == View.GONE) ? null : extra;
      if (ex != null) ex.measure(at, ay);
      // Two gaps: one below the logo room and one below the subtitle; a shown extra view adds its
      // own gap.
      int fixed = h(subtitle) + h(state()) + gapPx * 2 + (ex != null ? h(ex) + gapPx : 0);
      // reclaim vertical space for the logo by hiding the extra view when it would crush it
      showExtra = ex != null; if (ex != null && hSize - fixed < minLogo) { showExtra = false; fixed -= h(ex) + gapPx; }
      int logoRoom = Math.max(0, hSize - fixed);
      // Preserve a rendered logo's aspect inside the remaining room, measured at an exact size.
      if (logo instanceof android.widget.ImageView && ((android.widget.ImageView) logo).getDrawable() != null) {
        android.graphics.drawable.Drawable d = ((android.widget.ImageView) logo).getDrawable();
        // Fits the drawable inside width and room at its own aspect: 400x200 in 500 wide and 150
        // high gives 0.75, so 300x150.
        float scale = Math.min(wSize / (float) d.getIntrinsicWidth(), logoRoom / (float) d.getIntrinsicHeight());
        logo.measure(
            MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(d.getIntrinsicWidth() * scale)), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(d.getIntrinsicHeight() * scale)), MeasureSpec.EXACTLY));
      } else {
        logo.measure(at, MeasureSpec.makeMeasureSpec(logoRoom, MeasureSpec.AT_MOST));
      }
      roomPx = logoRoom;
      setMeasuredDimension(wSize, hSize);
    }

    @Override protected void onLayout(boolean ch, int l, int t, int r, int b) {
      // logo centred vertically in its room
      logo.layout(0, (roomPx - logo.getMeasuredHeight()) / 2, logo.getMeasuredWidth(),
          (roomPx - logo.getMeasuredHeight()) / 2 + logo.getMeasuredHeight());
      int y = roomPx + gapPx;
      subtitle.layout(0, y, subtitle.getMeasuredWidth(), y + subtitle.getMeasuredHeight()); y += subtitle.getMeasuredHeight() + gapPx;
      if (extra != null) {
        if (showExtra) { extra.layout(0, y, extra.getMeasuredWidth(), y + extra.getMeasuredHeight()); y += extra.getMeasuredHeight() + gapPx; }
        else extra.layout(0, 0, 0, 0);
      }
      View st = state(), other = st == card ? bar : card;
      st.layout(0, y, st.getMeasuredWidth(), y + st.getMeasuredHeight());
      // Both state views stay children, so the unused one is laid to zero.
      other.layout(0, 0, 0, 0);   // hidden state laid to zero so it can't overlap
    }

    private int h(View v) { return v == null || v.getVisibility() == View.GONE ? 0 : v.getMeasuredHeight(); }
  }

  /** Gives every menu row the same height so all rows plus their gaps fit the available height,
   *  never taller than the full row height. */
  private static final class FitMenu extends FrameLayout {
    private final List<HomeItem> items; private final int gapPx; private final int itemPx;
    FitMenu(Context ctx, List<HomeItem> items, int gapPx, int itemPx) {
      super(ctx); this.items = items; this.gapPx = gapPx; this.itemPx = itemPx;
    }
    @Override protected void onMeasure(int w, int h) {
      // At least 1 so an empty list does not divide by zero.
      int n = Math.max(1, items.size());
      int room = MeasureSpec.getSize(h);
      // Equal rows that fit with their gaps, never above itemPx: room 300, gap 10 and 5 items give
      // (300 - 40) / 5 = 52.
      int each = Math.max(1, Math.min(itemPx, (room - gapPx * (n - 1)) / n));
      for (HomeItem it : items) {
        ViewGroup.LayoutParams lp = it.getLayoutParams();
        // Only changed values are written back, because setLayoutParams requests another layout
        // and would otherwise repeat every pass.
        if (lp != null && lp.height != each) { lp.height = each; it.setLayoutParams(lp); }
      }
      super.onMeasure(w, h);
    }
  }

  // ----- programmatic control -----

  public int selected() { return selected; }
  public void select(int i) {
    // Wraps one step either way: with 4 items, -1 selects 3 and 4 selects 0.
    selected = (i + items.size()) % items.size();
    for (int j = 0; j < items.size(); j++) items.get(j).setOn(j == selected);
  }
  /**
   * A null reason unlocks the row.
   */
  public void setLocked(int index, String reason) { items.get(index).setLocked(reason != null, reason); }

  /** Show the status bar. A non-empty warning switches it to WARN with that line and a Details
   *  action; otherwise it shows the state and meta without actions. */
  public void setBar(Notice.Variant v, String title, String meta, String warn) {
    // With a warning, the warning becomes the title line and the title becomes the meta line.
    boolean w = warn != null && !warn.isEmpty();
    bar.setVariant(w ? Notice.Variant.WARN : v);
    if (w) bar.set(warn, title); else bar.set(title, meta);
    bar.actions(w ? new View[]{barDetails} : new View[0]);
    card.setVisibility(View.GONE); bar.setVisibility(View.VISIBLE);
    if (extra != null) extra.setVisibility(View.VISIBLE);   // extra only accompanies the bar
  }

  /** Show the state card with uniform-width stacked actions. */
  public void setCard(String iconId, Notice.Variant v, String title, String msg,
                      String primaryIcon, String primaryCaption) {
    card.icon(iconId).setVariant(v);
    card.set(title, msg);
    cardPrimary.set(primaryIcon, primaryCaption);
    // Both stacked buttons take the width of the wider content, so they line up.
    int w = (int) Math.max(cardPrimary.contentWidth(), cardDetails.contentWidth());
    primaryLp.width = w; detailsLp.width = w;
    cardPrimary.setLayoutParams(primaryLp); cardDetails.setLayoutParams(detailsLp);
    card.actions(cardPrimary, cardDetails);
    // Visibility changes request a layout, so Column chooses the state view again through state().
    bar.setVisibility(View.GONE); card.setVisibility(View.VISIBLE);
    if (extra != null) extra.setVisibility(View.GONE);
  }

  /** Update the bar's progress fraction and, if given, its meta line. */
  public void setProgress(String meta, float pct) {
    // Keeps the current title; a null meta leaves the meta line unchanged.
    if (meta != null) bar.set(bar.titleText(), meta);
    bar.setProgress(pct);
  }
}
