/*
 * A modal full-screen overlay: a scrim covering the parent, a sheet at the start edge holding
 * title, tagline, a scrolling item list and a two-part footer, and a status pill in the bottom-end
 * corner. The lists items and keys run in parallel and selected indexes both; setItems rebuilds
 * them, select wraps the index and highlights one row, and both keys and taps end in Host.onPick
 * with an item key or with backKey. The view starts GONE, so onKey ignores input until show makes
 * it VISIBLE; while open it consumes every key.
 */
package io.github.obleno.ds.android;

import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.GameTheme;
import io.github.obleno.ds.core.SheetSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Переиспользуемый полноэкранный sheet-выбор.
 *
 * <h3>Контракт (как у {@link io.github.obleno.ds.core.SheetSpec})</h3>
 * <ul>
 *   <li>{@link #setFooter} / {@link #setItems} — состояние.
 *       {@link #setItems} авто-позиционирует на бывший ключ, иначе на 0.</li>
 *   <li>{@link #show} / {@link #hide} / {@link #isOpen} / {@link #selectedKey}.</li>
 *   <li><b>Наведение</b>: {@link #select(int)} двигает выделение.</li>
 *   <li><b>Клавиши — вход</b>: {@link #onKey} ловит стрелки и кнопки подтверждения/возврата;
 *       возврат дёргает {@code host.onPick(backKey)}.</li>
 *   <li><b>Выбор</b> — {@code host.onPick(key)} из клавиши или тапа.</li>
 * </ul>
 */
public final class SheetMenu extends FrameLayout {

    /** Приёмник выбора/возврата по ключу; меню только рисует и ходит. */
    public interface Host {
        /**
         * Called with the key of the activated item, or with backKey when a back key is pressed.
         */
        void onPick(String key);
    }

    private final DsKit kit;
    private final HomeUi ui;
    private final Host host;
    /**
     * Sent to onPick for back keys; it is not looked up among the item keys.
     */
    private final String backKey;

    private final ScrollView scroll;
    private final LinearLayout list;
    private final TextView footLeft, footRight;
    /** Пункты активного набора, чтобы переключать setOn при выделении. */
    private final List<HomeItem> items = new ArrayList<>();
    /**
     * Same length and order as items, so one index addresses a row and its key.
     */
    private final List<String> keys = new ArrayList<>();

    /**
     * Left unchanged when select gets an empty list, so readers bound-check it against
     * keys.size().
     */
    private int selected;

    /**
     * @param title   заголовок
     * @param tagline подзаголовок
     * @param pill    текст плашки состояния
     */
    public SheetMenu(HomeUi ui, String title, String tagline, String pill,
                     String backKey, Host host) {
        super(ui.activity);
        this.ui = ui;
        this.kit = DsKit.of(ui);
        this.host = host;
        this.backKey = backKey;
        GameTheme t = kit.t;
        // Starting hidden keeps isOpen false, so onKey passes keys through until show.
        setVisibility(GONE);
        setClickable(true); // тапы не насквозь фону, пока открыто
        setBackgroundColor(GameTheme.SCRIM);

        LinearLayout sheet = new LinearLayout(ui.activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(DsKit.alpha(t.side, 0.9f));
        // Safe-area insets from ui.gap are added on the start, top and bottom sides; the end side
        // gets only the margin.
        sheet.setPadding(ui.gap.left + ui.px(DsMetrics.MARGIN), ui.gap.top + ui.px(DsMetrics.MARGIN),
                ui.px(DsMetrics.MARGIN), ui.gap.bottom + ui.px(DsMetrics.MARGIN));
        sheet.setClickable(true);
        // Width includes the left inset, so the inset padding does not shrink the area left for
        // content.
        addView(sheet, new LayoutParams(ui.gap.left + ui.px(DsMetrics.SHEET_W), LayoutParams.MATCH_PARENT, Gravity.START));

        sheet.addView(kit.titleLabel(title, DsMetrics.T_TITLE, t.fg));
        TextView tag = kit.label(tagline, DsMetrics.T_DESC, t.dim);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tl.topMargin = ui.px(0.5f);
        sheet.addView(tag, tl);

        scroll = new ScrollView(ui.activity);
        scroll.setVerticalScrollBarEnabled(false);
        list = new LinearLayout(ui.activity);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the list all space left after title, tagline and footer,
        // so the footer stays at the bottom.
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        ll.topMargin = ui.px(1.5f);
        sheet.addView(scroll, ll);

        LinearLayout foot = new LinearLayout(ui.activity);
        footLeft = kit.label("", DsMetrics.T_DESC, t.dim);
        footRight = kit.label("", DsMetrics.T_DESC, t.dim);
        footRight.setPadding(ui.px(1.5f), 0, 0, 0);
        foot.addView(footLeft);
        foot.addView(footRight);
        LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fl.topMargin = ui.px(1);
        sheet.addView(foot, fl);

        LinearLayout pillView = new LinearLayout(ui.activity);
        pillView.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable pillBg = new GradientDrawable();
        pillBg.setColor(DsKit.alpha(t.surface, 0.88f));
        pillBg.setCornerRadius(ui.px(DsMetrics.PILL));
        pillView.setBackground(pillBg);
        pillView.setPadding(ui.px(1.5f), ui.px(1), ui.px(1.5f), ui.px(1));
        View dot = new View(ui.activity);
        GradientDrawable dotBg = new GradientDrawable();
        dotBg.setShape(GradientDrawable.OVAL);
        dotBg.setColor(t.accent);
        dot.setBackground(dotBg);
        pillView.addView(dot, new LinearLayout.LayoutParams(ui.px(1), ui.px(1)));
        TextView state = kit.label(pill, DsMetrics.T_DESC, t.fg);
        state.getPaint().setFakeBoldText(true);
        state.setPadding(ui.px(0.9f), 0, 0, 0);
        pillView.addView(state);
        // The pill is a child of the outer frame, not the sheet, and sits in the bottom-end corner
        // with the same safe-area margins.
        LayoutParams pl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        pl.rightMargin = ui.gap.right + ui.px(DsMetrics.MARGIN);
        pl.bottomMargin = ui.gap.bottom + ui.px(DsMetrics.MARGIN);
        addView(pillView, pl);
    }

    /* ── содержимое ── */

    /** Подвал под списком: текст слева и справа. */
    public void setFooter(String left, String right) {
        footLeft.setText(left);
        footRight.setText(right);
    }

    /** Полный набор пунктов; сохраняет выделение по ключу (если есть), иначе — сверху. */
    public void setItems(List<SheetSpec.Item> entries) {
        // Remember the selected key before the lists are cleared; empty when there were no items.
        String was = selected < keys.size() ? keys.get(selected) : "";
        list.removeAllViews();
        items.clear();
        keys.clear();
        for (SheetSpec.Item e : entries) {
            HomeItem item = new HomeItem(kit, e.icon, e.label, "");
            // Read before the key is added, so index equals this row's position in both lists; a
            // tap selects that row and then picks it.
            final int index = keys.size();
            item.setOnClickListener(v -> { select(index); activate(); });
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (index > 0) {
                ilp.topMargin = ui.px(0.5f);
            }
            list.addView(item, ilp);
            items.add(item);
            keys.add(e.key);
        }
        // indexOf gives -1 when the old key is gone and max turns that into 0: with c selected, a
        // new list d, c selects index 1, while x, y falls back to 0. An empty list leaves selected
        // as it was.
        select(Math.max(0, keys.indexOf(was)));
    }

    /* ── вход извне (клавиши) ── */

    public boolean isOpen() { return getVisibility() == VISIBLE; }

    /** Открыть с позиции списка 0. */
    public void show() { select(0); setVisibility(VISIBLE); }

    public void hide() { setVisibility(GONE); }

    /** Ключ текущей позиции списка. */
    public String selectedKey() {
        return selected < keys.size() ? keys.get(selected) : "";
    }

    /**
     * An empty list returns early, so no row is highlighted and selected keeps its old value.
     */
    public void select(int i) {
        if (items.isEmpty()) {
            return;
        }
        // Wraps around the ends: with 3 items, i = -1 gives (-1 + 3) % 3 = 2 and i = 3 gives 6 % 3
        // = 0.
        selected = (i + items.size()) % items.size();
        for (int j = 0; j < items.size(); j++) {
            items.get(j).setOn(j == selected);
        }
        // Дождаться раскладки и прокрутить выделенную строку во вьюпорт.
        HomeItem now = items.get(selected);
        // The rectangle uses the row's bounds inside list, which is passed as the child; false
        // lets the scroll move smoothly rather than jump.
        scroll.post(() -> scroll.requestChildRectangleOnScreen(
                list,
                new Rect(0, now.getTop(), now.getWidth(), now.getBottom()),
                false));
    }

    /**
     * The bound check makes a confirm on an empty list do nothing.
     */
    private void activate() {
        if (selected < keys.size()) {
            host.onPick(keys.get(selected));
        }
    }

    /**
     * Приём клавиш на время открытия. Возвращает true, если поглотил.
     * Возврат → {@code host.onPick(backKey)}; остальное — от текущей позиции.
     */
    public boolean onKey(int keyCode, boolean repeat) {
        // Returning false while closed lets the caller route the key elsewhere.
        if (!isOpen()) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Arrows accept auto-repeat, so a held key keeps stepping and wraps past either
                // end.
                select(selected - 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                select(selected + 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                // Auto-repeat is ignored so holding a confirm button picks only once, yet the key
                // is still consumed.
                if (!repeat) {
                    activate();
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BACK:
                if (!repeat) {
                    // The menu does not hide itself here; the host receives backKey and decides.
                    host.onPick(backKey);
                }
                return true;
        }
        return true; // модальный: глотаем всё прочее
    }

}
