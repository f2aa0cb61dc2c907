/*
 * A vertical launcher navigation column: a weighted list of icon-and-label rows built from
 * entries, with a version label below it. Rows are inner views that read the outer selected and
 * focused fields while drawing, so setSelected and setFocusedLook just store a value and
 * invalidate every row. A tap reports the row's index to OnSelect but does not change selected;
 * the owner calls setSelected. onMeasure shrinks row heights so the whole list fits the given
 * height.
 */
package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;

import java.util.ArrayList;
import java.util.List;

/**
 * Левая навигация лаунчера: пункты разделов + версия внизу. Контейнер с
 * фоном {@code side}; строки рисуются {@code DsView}-ами
 * (иконка слева, подпись после). Активный пункт — {@code surface2}; кольцо
 * фокуса рисуется только при включённом {@link #setFocusedLook}.
 */
public final class SideNav extends LinearLayout {

    /** Выбор пункта по тапу. */
    public interface OnSelect {
        /**
         * Receives the tapped row's position in entries.
         */
        void select(int index);
    }

    private final DsKit k;
    private final List<Item> items = new ArrayList<>();
    /**
     * Matched against each row's index in onDraw; it is not range-checked, so an out-of-range
     * value highlights no row.
     */
    private int selected;
    private boolean focused;
    /**
     * Null until setOnSelect is called; taps are ignored meanwhile.
     */
    private OnSelect listener;
    private final float padV;
    private final LinearLayout list;

    /**
     * Колонка VERTICAL: список пунктов с весом 1, под ним строка версии.
     */
    public SideNav(DsKit kit, String version, String[][] entries) {
        super(kit.context);
        k = kit;
        setOrientation(VERTICAL);
        setBackgroundColor(k.t.side);
        padV = DsMetrics.NAV_PAD_Y;
        setPadding(Math.round(k.cq(DsMetrics.NAV_PAD_X)), Math.round(k.cq(padV)),
                Math.round(k.cq(DsMetrics.NAV_PAD_X)), Math.round(k.cq(padV)));

        list = new LinearLayout(k.context);
        list.setOrientation(VERTICAL);
        // Zero height with weight 1 lets the list fill the space above the version line; the
        // bottom margin separates them.
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        rlp.bottomMargin = Math.round(k.cq(DsMetrics.NAV_LIST_GAP));
        addView(list, rlp);
        for (int i = 0; i < entries.length; i++) {
            // Each entry is a pair: element 0 is the icon name, element 1 the label.
            Item it = new Item(entries[i][0], entries[i][1], i);
            items.add(it);
            list.addView(it, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(k.cq(DsMetrics.NAV_ITEM_H))));
        }

        // версия
        TextView ver = k.label(version, 1.15f, k.t.dim);
        ver.setPadding(Math.round(k.cq(DsMetrics.NAV_VER_PAD)), 0, 0, 0);
        addView(ver, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Добавить безопасную зону по рёбрам. Только ДОБАВЛЯЕТ к текущему padding.
     */
    public void extend(Rect gap) {
        // Right padding is left as is; each call adds again, so calling twice with the same gap
        // doubles it.
        setPadding(getPaddingLeft() + gap.left, getPaddingTop() + gap.top,
                getPaddingRight(), getPaddingBottom() + gap.bottom);
    }

    public void setOnSelect(OnSelect l) { listener = l; }

    /**
     * Only repaints; the listener is not called.
     */
    public void setSelected(int i) { selected = i; for (Item it : items) it.invalidate(); }

    /** Кольцо фокуса у активного пункта, когда фокус у меню. */
    public void setFocusedLook(boolean f) { focused = f; for (Item it : items) it.invalidate(); }

    /**
     * Высота строки — наименьшее из {@code NAV_ITEM_H}, {@code h*0.072} и доли
     * высоты, оставшейся после отступов и строки версии.
     */
    @Override
    protected void onMeasure(int wms, int hms) {
        int h = MeasureSpec.getSize(hms);
        if (h > 0 && !items.isEmpty()) {
            // Height not available to rows: vertical padding, an estimated version line and twice
            // the list gap.
            float fixed = getPaddingTop() + getPaddingBottom() + k.cq(1.15f * 1.3f) + k.cq(DsMetrics.NAV_LIST_GAP) * 2f;
            // For example, with h = 600, fixed = 120 and 8 items the per-row share is 60, and the
            // row gets the smallest of that, cq(NAV_ITEM_H) and 600 * NAV_ITEM_FRAC.
            int want = Math.round(Math.min(Math.min(k.cq(DsMetrics.NAV_ITEM_H), h * DsMetrics.NAV_ITEM_FRAC),
                    (h - fixed) / items.size()));
            for (Item it : items) {
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) it.getLayoutParams();
                // Only changed params are set, and before super.onMeasure so this pass already
                // uses the new height.
                if (p.height != want) { p.height = want; it.setLayoutParams(p); }
            }
        }
        super.onMeasure(wms, hms);
    }

    private final class Item extends DsView {
        private final String ic;
        private final String label;
        private final int index;

        Item(String ic, String lab, final int index) {
            super(SideNav.this.k);
            this.ic = ic;
            this.label = lab;
            this.index = index;
            setOnClickListener(v -> {
                if (listener != null) listener.select(index);
            });
        }

        /** Фон, кольцо фокуса, иконка и подпись пункта. */
        @Override
        protected void onDraw(Canvas c) {
            // Selected rows are filled with surface2, pressed unselected ones with surface; others
            // get no background.
            boolean on = index == SideNav.this.selected;
            float w = getWidth(), h = getHeight();
            float inset = k.cq(DsMetrics.NAV_INSET);
            float padH = k.cq(DsMetrics.NAV_PAD);
            p.setStyle(Paint.Style.FILL);
            if (on || isPressed()) {
                p.setColor(on ? k.t.surface2 : k.t.surface);
                k.rect(c, 0, inset, w, h - inset, k.t.rMd, p);
            }
            if (on && SideNav.this.focused) { // кольцо фокуса — только пока фокус у меню
                p.setStyle(Paint.Style.STROKE);
                float ring = Math.max(2f, k.cq(DsMetrics.STROKE));
                p.setStrokeWidth(ring);
                p.setColor(k.t.focus);
                // The ring rectangle is inset by half the stroke so the whole stroke stays inside
                // the row; the stroke is at least 2 px.
                k.rect(c, ring / 2, inset + ring / 2, w - ring / 2, h - inset - ring / 2, k.t.rMd, p);
            }
            float isz = k.cq(DsMetrics.ICON_M);
            Icons.draw(c, ic, padH, (h - isz) / 2f, isz, on ? k.t.accent : k.t.dim, p);
            k.text(p, k.body, DsMetrics.T_BODY, on ? k.t.fg : k.t.dim);
            p.setFakeBoldText(true);
            float tx = padH + isz + k.cq(DsMetrics.NAV_TEXT_GAP);
            float maxW = w - tx - k.cq(DsMetrics.NAV_RIGHT); // зазор от правого края
            float tw = p.measureText(label);
            // The text is scaled down in proportion: a 200 px label with 150 px of room is drawn
            // at 0.75 of its size.
            if (tw > maxW) p.setTextSize(p.getTextSize() * maxW / tw); // ужать, чтобы подпись влезла
            c.drawText(label, tx, DsKit.baseline(p, h / 2f), p) ;
            p.setFakeBoldText(false);
        }
    }
}
