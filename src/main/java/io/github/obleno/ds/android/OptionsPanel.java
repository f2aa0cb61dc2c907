package io.github.obleno.ds.android;

import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.GameTheme;
import io.github.obleno.ds.core.OptionsEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Modal two-pane options overlay: a left nav of tabs next to the rows of the selected tab.
 *
 * Focus model: the nav rail, the rows of the current tab, or the header ‹ button above the
 * rail (reached with UP from the first tab). BACK from the header ‹ closes the panel.
 *
 * All state is {@link OptionsEngine} in :core, driven through {@link #onKey} and
 * {@link #onMotion}; setting/action handling is the app's {@link Host}.
 */
public final class OptionsPanel extends FrameLayout {

    /** App bridge: setting/action keys, restart state and short messages. */
    public interface Host {
        void onChanged(String key);
        void onAction(String key);
        void onClosed();
        boolean restartNeeded();
        /** Short feedback message, e.g. why a row refused. */
        void say(String reason);
    }

    private final HomeUi ui;
    private final Host host;
    private final OptionsEngine model;

    private final DsKit kit;

    private final String versionText;
    private final OptionsControls.Sink sink;
    private final SideNav nav;
    private final IconButton back;
    private final TextView titleView, subView;
    private final Notice banner;
    private final LinearLayout rowList;
    private final ScrollView rowScroll;
    private final List<Entry> entries = new ArrayList<>();
    private int shownTab = -1; // tab whose rows are built (rebuild only on change)
    private boolean backFocused; // the ‹ control of the right-pane header is focused
    /**
     * Stick state from the last move event: 0 when centred, ±10 for vertical, ±1 for horizontal. A
     * step fires only when this value changes.
     */
    private int lastStick;

    private static final class Entry {
        final OptionRow view;
        final OptionsControls.Control control;
        final OptionsEngine.Row row;
        Entry(OptionRow v, OptionsControls.Control c, OptionsEngine.Row r) { view = v; control = c; row = r; }
    }

    public OptionsPanel(HomeUi ui, OptionsEngine model, String versionText, Host host) {
        super(ui.activity);
        this.ui = ui;
        this.host = host;
        this.model = model;
        this.kit = DsKit.of(ui);
        this.versionText = versionText;
        sink = new OptionsControls.Sink() {
            @Override public void step(OptionsEngine.Row r, int dir) {
                focusRow(r);
                // focusRow must run first, because stepSelected acts on the model's selected row
                // and not on r.
                react(model.stepSelected(dir));
            }

            @Override public void range(OptionsEngine.Row r, int v) {
                focusRow(r);
                // onChanged fires only when setRange reports a real change. The refresh runs
                // either way, so the control snaps back to the model's value.
                if (model.setRange(r, v)) host.onChanged(r.key);
                refresh();
            }

            @Override public void focus(OptionsEngine.Row r) { focusRow(r); refresh(); }

            @Override public String text(String token) { return DsText.token(getContext(), token); }
        };

        GameTheme t = kit.t;

        setVisibility(GONE);
        setClickable(true);
        setFocusable(false); // keys are routed by Activity; a focusable view would steal Left/Right
        setDefaultFocusHighlightEnabled(false); // kill Android's framework focus ring
        setBackgroundColor(t.bg);

        LinearLayout root = new LinearLayout(ui.activity);
        root.setOrientation(LinearLayout.HORIZONTAL);
        addView(root, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // ---- Left nav ----
        java.util.List<OptionsEngine.Tab> tabs = model.tabs();
        String[][] items = new String[tabs.size()][];
        for (int i = 0; i < items.length; i++) items[i] = new String[]{tabs.get(i).icon, res(tabs.get(i).title)};
        nav = new SideNav(kit, versionText, items);
        // The panel is drawn under the left and top insets. The rail is widened by the left inset
        // so its content clears them.
        nav.extend(ui.gap); // panel bleeds under the left/top insets
        nav.setOnSelect(index -> { backFocused = false; model.selectTab(index); refresh(); });
        root.addView(nav, new LinearLayout.LayoutParams(Math.round(kit.cq(DsMetrics.NAV_W)) + ui.gap.left,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // ---- Right pane: header + scrolling row list ----
        LinearLayout main = new LinearLayout(ui.activity);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setPadding(Math.round(kit.cq(DsMetrics.MAIN_PAD_L)), ui.gap.top,
                Math.round(kit.cq(DsMetrics.MAIN_PAD_R)) + ui.gap.right, ui.gap.bottom);
        root.addView(main, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        // header: ‹ (closes the panel), title · sub, restart notice
        LinearLayout header = new LinearLayout(ui.activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(Math.round(kit.cq(DsMetrics.HEAD_PAD_X)), Math.round(kit.cq(DsMetrics.HEAD_PAD_T)),
                Math.round(kit.cq(DsMetrics.HEAD_PAD_X)), Math.round(kit.cq(DsMetrics.HEAD_PAD_B)));
        back = new IconButton(kit, "chevron-left", res("ds_back"));
        back.setOnClickListener(v -> close());
        header.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout titles = new LinearLayout(ui.activity);
        titles.setOrientation(LinearLayout.VERTICAL);
        titleView = kit.titleLabel("", DsMetrics.T_TITLE, t.fg);
        subView = kit.label("", DsMetrics.T_DESC, t.dim);
        titles.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.topMargin = Math.round(kit.cq(DsMetrics.HEAD_SUB_GAP));
        titles.addView(subView, sp);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tp.leftMargin = Math.round(kit.cq(DsMetrics.HEAD_TAB_GAP));
        header.addView(titles, tp);
        // restart notice, shown while the host reports a pending restart
        banner = new Notice(kit, ui, Notice.Variant.WARN).icon("refresh-cw").compact()
                .maxWidthUnits(DsMetrics.BANNER_W);
        banner.set(res("ds_restart_banner"), "");
        banner.setVisibility(GONE);
        header.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        main.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // row list
        rowList = new LinearLayout(ui.activity);
        rowList.setOrientation(LinearLayout.VERTICAL);
        rowList.setPadding(0, 0, 0, Math.round(ui.stageH * 0.04f)); // bottom slack below the last row
        rowScroll = new ScrollView(ui.activity);
        rowScroll.setVerticalScrollBarEnabled(false);
        rowScroll.setOverScrollMode(OVER_SCROLL_NEVER);
        // No framework focus ring anywhere in the overlay — the highlight is drawn by us.
        rowScroll.setFocusable(false);
        rowScroll.setDefaultFocusHighlightEnabled(false);
        rowList.setDefaultFocusHighlightEnabled(false);
        root.setDefaultFocusHighlightEnabled(false);
        main.setDefaultFocusHighlightEnabled(false);
        header.setDefaultFocusHighlightEnabled(false);
        nav.setDefaultFocusHighlightEnabled(false);
        rowScroll.addView(rowList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        main.addView(rowScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /** Moves the model focus to the given row of the current tab. */
    private void focusRow(OptionsEngine.Row r) {
        backFocused = false;
        // Selects by r's position in the current tab's rows, so r is expected to belong to the
        // shown tab.
        model.selectRow(model.tabIndex(), model.tab().rows.indexOf(r));
    }

    private String res(String name) { return DsText.get(getContext(), name); }

    private String text(String token) {
        return DsText.token(getContext(), token);
    }

    private String labelOf(OptionsEngine.Row r) { return res(r.label()); }
    private String subOf(OptionsEngine.Row r) { return res(r.sub()); }

    public boolean isOpen() { return getVisibility() == VISIBLE; }

    /** Opens the panel with the model focus reset. */
    public void show() {
        model.reset();
        backFocused = false;
        // Forces a rebuild on every open, even when the tab index is unchanged.
        shownTab = -1;
        setVisibility(VISIBLE);
        refresh();
    }

    /**
     * Unlike close, this sends no onClosed, so the host is not told.
     */
    public void dismiss() { setVisibility(GONE); } // silent close — no host callback

    public void close() {
        // This guard makes onClosed fire at most once per open.
        if (!isOpen()) return;
        setVisibility(GONE);
        host.onClosed();
    }

    /** Re-sync every display from the model (after any state change). */
    public void refresh() {
        // Rows are rebuilt only when the tab changes. Other calls only restyle the existing
        // entries, so control views keep their state.
        if (shownTab != model.tabIndex()) {
            shownTab = model.tabIndex();
            rebuild();
        }
        // Header focus overrides row focus, even if the model still has focus on the rows.
        boolean rowsFocused = model.focusOnRows() && !backFocused;
        nav.setSelected(model.tabIndex());
        nav.setFocusedLook(!model.focusOnRows() && !backFocused); // rail look only while rail-focused
        back.setFocusedLook(backFocused);

        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            e.view.setFocusedRow(rowsFocused && model.rowIndex() == i);
            // INFO rows keep the normal title colour even when disabled.
            e.view.setTitleColor(model.disabled(e.row) && e.row.kind != OptionsEngine.Kind.INFO
                    ? kit.t.dim : kit.t.fg);
            e.control.update();
        }
        boolean restart = host.restartNeeded();
        banner.setVisibility(restart ? VISIBLE : GONE);

        // The index check covers a tab with no rows.
        if (rowsFocused && model.rowIndex() < entries.size()) {
            final View sel = entries.get(model.rowIndex()).view;
            // Posted so positions are read after layout. Rows added by rebuild have no top or
            // bottom until then.
            rowScroll.post(() -> {
                int top = sel.getTop(), bot = sel.getBottom();
                int sy = rowScroll.getScrollY(), h = rowScroll.getHeight();
                // Bottom padding is included so the last row comes into view with its slack.
                // Example: bottom 900, padding 40, height 800, scroll 0 scrolls to 140.
                if (top < sy) rowScroll.smoothScrollTo(0, top);
                else if (bot + rowList.getPaddingBottom() > sy + h)
                    rowScroll.smoothScrollTo(0, bot + rowList.getPaddingBottom() - h);
            });
        }
    }

    private void rebuild() {
        String title = res(model.tab().title);
        titleView.setText(kit.t.upperTitle ? title.toUpperCase(Locale.ROOT) : title);
        subView.setText(res(model.tab().sub));

        rowList.removeAllViews();
        entries.clear();
        // The warning is added to rowList but not to entries. This keeps entries index i equal to
        // the model's row index.
        if (!model.tab().warning.isEmpty()) {
            Notice w = new Notice(kit, ui, Notice.Variant.WARN).maxWidthUnits(100f); // tab-wide warning above the rows
            w.set("", res(model.tab().warning));
            LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            wp.bottomMargin = Math.round(kit.cq(1.2f));
            rowList.addView(w, wp);
        }
        List<OptionsEngine.Row> rows = model.tab().rows;
        for (int i = 0; i < rows.size(); i++) {
            final OptionsEngine.Row r = rows.get(i);
            List<View> badges = new ArrayList<>();
            if (r.restart) badges.add(new Badge(kit, "refresh-cw", res("ds_badge_restart"), kit.t.warn));
            if (r.experimental) badges.add(new Badge(kit, "triangle-alert", res("ds_badge_experimental"), kit.t.danger));
            OptionsControls.Control c = OptionsControls.make(kit, model, r, sink);
            OptionRow v = new OptionRow(kit, labelOf(r), subOf(r), badges, c.view(), i > 0);
            v.setOnClickListener(x -> sink.focus(r)); // mouse/touch: focus the row under the pointer
            entries.add(new Entry(v, c, r));
            rowList.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // A new tab always starts scrolled to the top.
        rowScroll.scrollTo(0, 0);
    }

    // ---- Key input; false only while the panel is closed ----
    public boolean onKey(int keyCode, boolean repeat) {
        // While open, every key is consumed, including unknown ones.
        if (!isOpen()) return false;

        // The panel-header ‹ is its own focus level above the nav rail.
        if (backFocused) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_BUTTON_B:
                case KeyEvent.KEYCODE_ESCAPE:
                    // Only the first press closes; held repeats are swallowed.
                    if (!repeat) close();
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    backFocused = false; refresh(); return true; // back down to the rail
                case KeyEvent.KEYCODE_TAB:
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_BUTTON_L1:
                case KeyEvent.KEYCODE_BUTTON_R1:
                    // No return here. The key falls through to the switch below, so the tab change
                    // still happens from the rail.
                    backFocused = false; break; // → back to the rail, then processed below
                default:
                    return true; // inert at this level
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && !model.focusOnRows() && model.tabIndex() == 0) {
            backFocused = true; refresh(); return true; // rail top → panel-header ‹
        }

        OptionsEngine.Nav n;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: n = OptionsEngine.Nav.UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: n = OptionsEngine.Nav.DOWN; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: n = OptionsEngine.Nav.LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: n = OptionsEngine.Nav.RIGHT; break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                if (repeat) return true; // no value spam while held
                n = OptionsEngine.Nav.SELECT; break;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_ESCAPE:
                if (repeat) return true;
                n = OptionsEngine.Nav.BACK; break;
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_TAB:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                n = OptionsEngine.Nav.NEXT_TAB; break;
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_PAGE_UP:
                n = OptionsEngine.Nav.PREV_TAB; break;
            default:
                return true; // swallowed — don't let keys leak through
        }
        react(model.nav(n));
        return true;
    }

    /** Left stick / hat → D-pad edges (0.6 stick, 0.5 hat threshold). */
    public boolean onMotion(MotionEvent e) {
        // Non-joystick and non-move events are left for other handlers.
        if (!isOpen() || (e.getSource() & InputDevice.SOURCE_JOYSTICK) == 0) return false;
        if (e.getAction() != MotionEvent.ACTION_MOVE) return false;
        float y = e.getAxisValue(MotionEvent.AXIS_Y);
        float hatY = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        float x = e.getAxisValue(MotionEvent.AXIS_X);
        float hatX = e.getAxisValue(MotionEvent.AXIS_HAT_X);
        int dy = (y < -0.6f || hatY < -0.5f) ? -1 : (y > 0.6f || hatY > 0.5f) ? 1 : 0;
        int dx = (x < -0.6f || hatX < -0.5f) ? -1 : (x > 0.6f || hatX > 0.5f) ? 1 : 0;
        // Vertical wins over horizontal. Multiplying by 10 keeps up and down (-10, 10) apart from
        // left and right (-1, 1). A held stick gives one step, and only a change of state, such as
        // returning to 0, re-arms it.
        int st = dy != 0 ? dy * 10 : dx;
        if (st != lastStick) {
            if (dy != 0) onKey(dy < 0 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN, false);
            else if (dx != 0) onKey(dx < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, false);
        }
        lastStick = st;
        return true;
    }

    /** React to a model Outcome: refresh + notify the host of what changed. */
    private void react(OptionsEngine.Outcome o) {
        // Read once before the switch. It may be null, so each branch checks it.
        OptionsEngine.Row r = model.lastRow();
        switch (o) {
            case CLOSE:
                close();
                break;
            case CHANGED:
                refresh();
                if (r != null) host.onChanged(r.key);
                break;
            case ACTION:
                refresh();
                if (r != null) fire(r);
                break;
            default:
                // A refusal is spoken only for CHOICE and BOOL rows. Other kinds stay silent.
                refresh(); // nothing changed: a refused choice/toggle says why
                if (r != null && (r.kind == OptionsEngine.Kind.CHOICE || r.kind == OptionsEngine.Kind.BOOL))
                    sayWhy(r);
                break;
        }
    }

    /** Speaks the reason a row refused, if it has one. */
    private void sayWhy(OptionsEngine.Row r) {
        String c = model.disabledReason(r);
        // A null or empty reason says nothing.
        if (c != null && !c.isEmpty()) host.say(res(c));
    }

    /** Runs an accepted Enter on an action row. A locked row with an empty reason is
     *  silently inert; one with a reason speaks it. */
    private void fire(OptionsEngine.Row r) {
        String why = model.disabledReason(r); // per-action lock
        // null means the action is unlocked. An empty string locks it silently.
        if (why != null) {
            if (!why.isEmpty()) host.say(res(why));
            return;
        }
        // The "reset" key is handled here behind a confirm and never reaches onAction.
        if (r.key.equals("reset")) confirmReset();
        else host.onAction(r.key);
    }

    /** Asks before restoring the defaults of the current tab. */
    private void confirmReset() {
        // The tab key is captured now, so confirming later resets this tab even if the selection
        // moved. The host then gets "reset:" plus that key.
        final String tabKey = model.tab().key;
        DsDialog.confirm(ui.activity, res("ds_reset_title"),
                String.format(res("ds_reset_message"), res(model.tab().title)),
                res("ds_cap_restore"),
                () -> { model.resetTab(tabKey); refresh(); host.say(res("ds_say_reset")); host.onChanged("reset:" + tabKey); });
    }
}
