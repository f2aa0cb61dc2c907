/*
 * Draws a row of equal-width cards separated by a fixed gap, each with an icon, a bold title, a
 * dimmer subtitle and, on the selected card, a check circle. Callers fill the view through set(),
 * which replaces the list and the selection. When a touch is released, its x position is mapped to
 * a card index and reported to the listener. The touch does not change the selection itself, so
 * the caller must call set() again to show the new choice.
 */
package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import io.github.obleno.ds.core.DsMetrics;

import java.util.ArrayList;
import java.util.List;

/** A row of selectable cards, each with icon, title and subtitle. */
public final class ChoiceCards extends DsView {

    public static final class Card {
        public final String icon, title, sub;
        Card(String icon, String title, String sub) {
            this.icon = icon; this.title = title; this.sub = sub;
        }
    }

    private final List<Card> cards = new ArrayList<>();
    /**
     * -1 means no card is selected, and any index outside the list likewise shows none as
     * selected.
     */
    private int selected = -1;
    private Segmented.OnPick listener;

    public ChoiceCards(DsKit kit) { super(kit); }

    public void setOnPick(Segmented.OnPick l) { this.listener = l; }

    public void set(List<Card> items, int sel) {
        // A new layout is requested only when the card count changes; a same-size update just
        // redraws.
        if (cards.size() != items.size()) requestLayout();
        cards.clear(); cards.addAll(items); this.selected = sel;
        invalidate();
    }

    private float cardH() {
        return k.cq(DsMetrics.CARD_ICON + DsMetrics.CARD_TOP + DsMetrics.CARD_ICON_GAP + DsMetrics.T_DESC * DsMetrics.CARD_LINE
                + 0.3f + 11.5f / 8f + 1f);
    }

    @Override
    protected void onMeasure(int w, int h) {
        float width = k.cq(DsMetrics.CARD_W);
        int ws = View.MeasureSpec.getSize(w);
        if (View.MeasureSpec.getMode(w) != View.MeasureSpec.UNSPECIFIED && ws > 0) {
            width = Math.min(width, ws);
        }
        // Height comes from cardH(), which adds the icon, top inset, icon gap and title line
        // height plus fixed extra room. Width is the design card width, capped by the parent's
        // size unless the spec is UNSPECIFIED or zero.
        setMeasuredDimension(Math.round(width), Math.round(cardH()));
    }

    private float cardW() {
        int n = Math.max(1, cards.size());
        // Cards share the width left after subtracting n-1 gaps, and an empty list divides by one.
        // Example: 300 wide, gap 10 and three cards gives (300-20)/3 ≈ 93.3 each.
        return (getWidth() - (n - 1) * k.cq(DsMetrics.CARD_GAP)) / n;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cw = cardW(), h = getHeight();
        float x = 0, pad = k.cq(DsMetrics.CARD_PAD);
        for (int i = 0; i < cards.size(); i++) {
            Card c = cards.get(i);
            boolean on = (i == selected);
            p.setStyle(Paint.Style.FILL);
            p.setColor(shade(on ? k.t.surface2 : k.t.surface));
            k.rect(canvas, x, 0, x + cw, h, k.t.rMd, p);

            float ic = k.cq(DsMetrics.CARD_ICON), y = k.cq(DsMetrics.CARD_TOP);
            Icons.draw(canvas, c.icon, x + pad, y, ic,
                    shade(on ? k.t.accent : k.t.dim), p);
            y += ic + k.cq(DsMetrics.CARD_ICON_GAP);
            k.text(p, k.body, DsMetrics.T_DESC, shade(k.t.fg));
            p.setFakeBoldText(true);
            // Subtracting the ascent, which is negative, puts the top of the text at y.
            canvas.drawText(fit(c.title, cw - pad * 2), x + pad, y - p.ascent(), p);
            p.setFakeBoldText(false);
            y += k.cq(DsMetrics.T_DESC * DsMetrics.CARD_LINE + 0.3f);
            k.text(p, k.body, 1.15f, shade(k.t.dim));
            canvas.drawText(fit(c.sub, cw - pad * 2), x + pad, y - p.ascent(), p);

            if (on) {
                float cs = k.cq(DsMetrics.CARD_CHECK);
                float ccx = x + cw - k.cq(DsMetrics.CARD_CHECK_INSET) - cs / 2f, ccy = k.cq(DsMetrics.CARD_CHECK_INSET) + cs / 2f;
                p.setStyle(Paint.Style.FILL); p.setColor(shade(k.t.accent));
                canvas.drawCircle(ccx, ccy, cs / 2f, p);
                float gl = cs * 0.7f;
                Icons.draw(canvas, "check", ccx - gl / 2f, ccy - gl / 2f, gl,
                        shade(k.t.accentFg), 3.2f, p);
            }
            x += k.cq(DsMetrics.CARD_GAP) + cw;
        }
    }

    private String fit(String s, float avail) {
        // Each pass cuts two characters and appends an ellipsis, so the string shrinks by one:
        // "Warrior" becomes "Warri…". Strings of two or fewer characters are left as they are,
        // even if too wide.
        while (s.length() > 2 && p.measureText(s) > avail) {
            s = s.substring(0, s.length() - 2) + "\u2026";
        }
        return s;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean r = super.onTouchEvent(e);
        if (e.getActionMasked() == MotionEvent.ACTION_UP
                && listener != null && !cards.isEmpty()) {
            // The index is x divided by the card pitch. With the 93.3 + 10 example, x = 150 gives
            // index 1, and touches past the last card clamp to it.
            int i = (int) (e.getX() / (cardW() + k.cq(DsMetrics.CARD_GAP)));
            listener.pick(Math.max(0, Math.min(cards.size() - 1, i)));
        }
        return r;
    }
}
