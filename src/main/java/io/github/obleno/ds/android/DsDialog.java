package io.github.obleno.ds.android;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.GameTheme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Reusable in-app modal: header (optional icon + title), a body (a prose message, a key/value
 * info box, or an option list), and a footer of actions — all real views driven by one gamepad
 * navigation engine. The panel caps its own height in {@code onMeasure}, letting the body scroll
 * when the content is taller than the stage.
 *
 * <pre>{@code
 * DsDialog.with(this)
 *     .title("Open profile")
 *     .icon("swap")
 *     .choices(names, current, index -> switchTo(index))
 *     .button("icon", "Cancel", null)
 *     .show();
 * }</pre>
 */
public final class DsDialog {

    private DsDialog() {}

    /**
     * A live handle to an open dialog. {@link #dismiss()} closes it; {@link #setProgress} /
     * {@link #setMessage} update a {@link Builder#progressBar() progress} dialog — exactly (0..1)
     * or as an indeterminate back-and-forth sweep (any negative value).
     */
    public static final class Handle {
        private final Dialog dialog;
        private HomeUi.ProgressLine line;
        private TextView message;
        private ValueAnimator sweep;
        private Handle(Dialog dialog) { this.dialog = dialog; }
        public boolean showing() { return dialog.isShowing(); }
        public void setMessage(String text) { if (message != null) message.setText(text); }
        public void setProgress(float value) {
            if (line == null) return;
            // Any negative value starts a single shared sweep; repeated negative calls keep it
            // running. A value of 0 or more stops the sweep and sets the bar directly. Each sweep
            // direction takes 1100 ms.
            if (value < 0f) {
                if (sweep == null) {
                    sweep = ValueAnimator.ofFloat(0f, 1f);
                    sweep.setDuration(1100);
                    sweep.setRepeatCount(ValueAnimator.INFINITE);
                    sweep.setRepeatMode(ValueAnimator.REVERSE);
                    sweep.addUpdateListener(a -> line.set((float) a.getAnimatedValue()));
                    sweep.start();
                }
            } else {
                if (sweep != null) { sweep.cancel(); sweep = null; }
                line.set(value);
            }
        }
        public void dismiss() {
            // The sweep is stopped before closing, so it no longer drives the bar after dismissal.
            // A failing dismiss is swallowed.
            if (sweep != null) { sweep.cancel(); sweep = null; }
            try { if (dialog.isShowing()) dialog.dismiss(); }
            catch (RuntimeException ignored) {}
        }
    }

    /** Prose-only alert with a single acknowledge button; gamepad A or B both dismiss it. */
    public static void alert(Activity act, String message) { alert(act, null, message, null); }

    /** Prose with a single acknowledge button and an optional {@code then} action. */
    public static void alert(Activity act, String title, String message, Runnable then) {
        with(act).small().title(title).message(message)
            .button(act.getString(android.R.string.ok), then).show();
    }

    /**
     * Two-button confirmation; the confirm button has initial focus. A <b>destructive</b> action
     * takes {@link #confirmDestructive} instead.
     */
    public static void confirm(Activity act, String title, String message, String yes, Runnable onYes) {
        with(act).small().title(title).message(message)
            .button(yes, onYes)
            .button(act.getString(android.R.string.cancel), null)
            .show();
    }

    /** The confirmation a <b>destructive</b> action takes: the cancel button has initial focus. */
    public static void confirmDestructive(
        Activity act, String title, String message, String yes, Runnable onYes) {
        with(act).small().title(title).message(message)
            .button(yes, onYes)
            .button(act.getString(android.R.string.cancel), null)
            .defaultButton(1)
            .show();
    }

    /** Single-choice picker; {@code pick} receives the chosen index and the dialog closes. */
    public static void choose(Activity act, String title, String[] values, int selected, IntConsumer pick) {
        with(act).small().title(title).choices(values, selected, pick).show();
    }

    /**
     * A non-cancelable dialog without buttons that carries its own progress: a message over a
     * {@code 0..1} bar (negative = indeterminate). The caller owns the {@link Handle} and updates
     * or dismisses it.
     */
    public static Handle progress(Activity act, String title, String message) {
        // Non-cancelable, so back/B are ignored and only the handle closes it.
        return with(act).title(title).message(message).progressBar().cancelable(false).show();
    }

    public static Builder with(Activity act) { return new Builder(act); }

    /**
     * Collects the header, body parts and buttons, then builds the views and the (group, item)
     * navigation in show().
     */
    public static final class Builder {
        private final Activity act;
        private final HomeUi ui;
        private final DsKit kit;
        private final float sw, sh;
        private final Typeface display, face;

        private String icon, title;
        private boolean wide;
        private float dialogWidth = DsMetrics.DIALOG_W_M;
        private boolean cancelable = true;
        private Runnable onBack;
        private int defaultButton;
        private boolean stackButtons;
        private final List<View> parts = new ArrayList<>();
        private LinearLayout rowsBox;
        private TextView messageView;
        private MaxScroll scrollView;
        /**
         * The index in parts of the view to wrap in the scroll area. -1 means none.
         */
        private int scrollAt = -1;
        private final List<List<Item>> groups = new ArrayList<>();
        private final List<Runnable> actions = new ArrayList<>();
        private final List<String> labels = new ArrayList<>();
        private final List<String> icons = new ArrayList<>();
        /**
         * -1 means no item has claimed initial focus yet.
         */
        private int initialGroup = -1, initialIndex;

        private Dialog dialog;
        private Handle handle;
        /** The active item, as (group, index). Up/down steps between groups, left/right within one — a footer button row is one group with one item per button. */
        private int groupIndex, itemIndex;
        private boolean progress;

        private Builder(Activity act) {
            this.act = act;
            ui = new HomeUi(act);
            kit = DsKit.of(ui);
            sw = ui.stageW;
            sh = ui.stageH;
            display = ui.display;
            face = ui.ui;
        }

        private int px(float units) { return ui.px(units); }

        private TextView label(String text, float size, int color, Typeface type) {
            TextView t = new TextView(act);
            t.setText(text);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.u * size);
            t.setTextColor(color);
            t.setTypeface(type);
            t.setIncludeFontPadding(false);
            return t;
        }

        public Builder title(String value) { title = value; return this; }
        public Builder icon(String value) { icon = value; return this; }

        /** The key/value box, created on first use. */
        private LinearLayout rows() {
            if (rowsBox == null) {
                rowsBox = new LinearLayout(act);
                rowsBox.setOrientation(LinearLayout.VERTICAL);
                // The info box becomes the scroll area when first created.
                scrollAt = parts.size();
                parts.add(rowsBox);
            }
            return rowsBox;
        }

        private LinearLayout rowView(String name, String value, int color, GhostButton action) {
            GameTheme t = kit.t;
            LinearLayout row = new LinearLayout(act);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, px(1.0f), 0, px(1.0f));
            TextView n = kit.label(name, DsMetrics.T_DESC, t.dim);
            // The name column is a fixed 13 units wide, and the value takes the remaining width.
            row.addView(n, new LinearLayout.LayoutParams(px(DsMetrics.DIALOG_ROW_LABEL_W), ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView v = kit.label(value, DsMetrics.T_BODY, color);
            v.setLineSpacing(0, 1.08f);
            row.addView(v, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (action != null) {
                LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ap.leftMargin = px(1.5f);
                row.addView(action, ap);
            }
            return row;
        }

        private void hairline() {
            View line = new View(act);
            line.setBackgroundColor(kit.t.line);
            // At least 1 px, so the divider never vanishes at small scales.
            rows().addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, Math.round(kit.cq(DsMetrics.HAIRLINE)))));
        }

        /** A key/value row in the info box. */
        public Builder row(String name, String value, int color) {
            rows().addView(rowView(name, value, color, null));
            hairline();
            return this;
        }

        public Builder row(String name, String value) { return row(name, value, kit.t.fg); }

        /** A row with an action button pinned to its right. */
        public Builder rowAction(String name, String shown, String icon, String caption, Runnable act) {
            GhostButton b = new GhostButton(kit, DsMetrics.S, false).raised();
            b.set(icon, caption);
            rows().addView(rowView(name, shown, kit.t.fg, b));
            hairline();
            // Each row action is its own navigation group. Its action runs without closing the
            // dialog.
            addGroup(buttonItem(b, act));
            return this;
        }

        /** A wider panel for long messages, path rows, and button columns. */
        public Builder wide() { wide = true; return this; }

        /** A narrower panel. */
        public Builder small() { dialogWidth = DsMetrics.DIALOG_W_S; return this; }

        /**
         * The cancel affordance and back button. {@code false} seals the dialog: it can leave only
         * through a button's own action or {@link Handle#dismiss()}.
         */
        public Builder cancelable(boolean value) { cancelable = value; return this; }

        /** Callback on back/B dismissal. (Tap-outside is always disabled.) */
        public Builder onBack(Runnable act) { onBack = act; return this; }

        /**
         * Which button the A button lands on when the dialog opens — an index into the row, or (when
         * buttons stack) into the column. Defaults to the first.
         */
        public Builder defaultButton(int index) { defaultButton = index; return this; }

        /**
         * Stack the buttons instead of sharing one row — each gets its own full-width target. The
         * order is as declared (first on top).
         */
        public Builder stackButtons() { stackButtons = true; return this; }

        /** The body prose, in its own scroll area. */
        public Builder message(String text) {
            // A null message adds nothing, and Handle.setMessage then has no view to update.
            if (text == null) return this;
            messageView = label(text, DsMetrics.T_BODY, kit.t.fg, face);
            messageView.setLineSpacing(0, 1.08f);
            setScroll(messageView, px(DsMetrics.DIALOG_MSG_TOP), 0);
            return this;
        }

        /**
         * A long message in a bounded page: slightly quieter prose on a contained surface that scrolls
         * in its own space.
         */
        public Builder scrollText(String text) {
            TextView t = label(text, DsMetrics.T_DESC, kit.t.fg, face);
            t.setLineSpacing(0, 21f / 20f);
            GradientDrawable box = new GradientDrawable();
            box.setColor(kit.t.bg);
            box.setCornerRadius(kit.cq(kit.t.rSm));
            t.setBackground(box);
            t.setPadding(px(DsMetrics.DIALOG_WELL_X), px(DsMetrics.DIALOG_WELL_Y), px(DsMetrics.DIALOG_WELL_X), px(DsMetrics.DIALOG_WELL_Y));
            setScroll(t, px(0.5f), px(0.5f));
            return this;
        }

        private void setScroll(View view, int top, int bottom) {
            LinearLayout wrap = new LinearLayout(act);
            wrap.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            wrap.setPadding(0, top, 0, bottom);
            scrollAt = parts.size();
            parts.add(wrap);
        }

        /** A prose paragraph in the panel body. */
        public Builder text(String s) {
            TextView t = label(s, 1.15f, kit.t.fg, face);
            t.setPadding(0, px(DsMetrics.DIALOG_TEXT_PAD), 0, px(DsMetrics.DIALOG_TEXT_PAD));
            parts.add(t);
            return this;
        }

        /** A dim paragraph. */
        public Builder note(String s) {
            TextView t = label(s, 1.15f, kit.t.dim, face);
            t.setPadding(0, px(DsMetrics.DIALOG_NOTE_PAD), 0, 0);
            parts.add(t);
            return this;
        }

        /** The option list: each choice is a row, the current one checked. {@code pick} closes the dialog. */
        public Builder choices(String[] values, int selected, IntConsumer pick) {
            LinearLayout list = new LinearLayout(act);
            list.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < values.length; i++) {
                final int index = i;
                GhostButton b = new GhostButton(kit, DsMetrics.M, false).raised();
                b.set(i == selected ? "check" : null, values[i]);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = px(0.5f);
                list.addView(b, lp);
                // Each choice is its own group, so up/down walks the list. The dialog closes
                // before pick runs.
                addGroup(buttonItem(b, () -> { close(); pick.accept(index); }));
                // The selected choice takes initial focus. An out-of-range selected leaves none
                // chosen here.
                if (i == selected) {
                    initialGroup = groups.size() - 1;
                    initialIndex = 0;
                }
            }
            LinearLayout wrap = new LinearLayout(act);
            wrap.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            scrollAt = parts.size();
            parts.add(wrap);
            return this;
        }

        /** Add a progress line (set its value through the returned {@link Handle}). */
        public Builder progressBar() { progress = true; return this; }

        /** Footer button; {@code action} runs after dismiss. */
        public Builder button(String iconName, String buttonLabel, Runnable action) {
            icons.add(iconName);
            labels.add(buttonLabel);
            actions.add(action);
            return this;
        }

        public Builder button(String buttonLabel, Runnable action) { return button(null, buttonLabel, action); }

        /** Adds an item as a navigation group of its own. */
        private void addGroup(Item item) {
            List<Item> group = new ArrayList<>();
            group.add(item);
            groups.add(group);
        }

        private Item buttonItem(GhostButton b, Runnable action) {
            Item it = new Item();
            it.view = b; it.act = action; it.mark = b::setOn;
            // Click and the confirm keys run the same action.
            b.setOnClickListener(v -> action.run());
            return it;
        }

        private void close() { if (handle != null) handle.dismiss(); }

        /** Show the dialog; returns its handle. */
        public Handle show() {
            dialog = new Dialog(act,
                DsText.style(act, "ds_DialogTheme") != 0
                    ? DsText.style(act, "ds_DialogTheme")
                    : android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen) {
                @Override public boolean dispatchKeyEvent(KeyEvent e) {
                    return keys(e) || super.dispatchKeyEvent(e);
                }
                @Override public boolean onGenericMotionEvent(MotionEvent e) {
                    return stick(e) || super.onGenericMotionEvent(e);
                }
            };
            // The handle must exist before any button is pressed, since every footer and choice
            // action calls close() through it.
            handle = new Handle(dialog);
            // Always non-cancelable at the platform level. Back and B are routed through keys()
            // and cancel(), which apply the builder's cancelable flag instead.
            dialog.setCancelable(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            FrameLayout root = new FrameLayout(act);
            root.setBackgroundColor(kit.t.bg);
            root.setClickable(true); // swallows taps on the backdrop
            Panel panel = new Panel(act);
            panel.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable solid = new GradientDrawable();
            solid.setColor(kit.t.surface);
            solid.setCornerRadius(kit.cq(kit.t.rLg));
            solid.setStroke(Math.max(1, Math.round(kit.cq(DsMetrics.HAIRLINE))), kit.t.line);
            panel.setBackground(solid);
            panel.setPadding(px(DsMetrics.DIALOG_PAD), px(2.0f), px(DsMetrics.DIALOG_PAD), px(2.0f));
            panel.setClickable(true);
            panel.setElevation(kit.cq(DsMetrics.ELEVATION));

            if (title != null && !title.isEmpty()) {
                LinearLayout head = new LinearLayout(act);
                head.setGravity(Gravity.CENTER_VERTICAL);
                if (icon != null) {
                    IconView iv = new IconView(act, icon, kit.t.accent);
                    head.addView(iv, new LinearLayout.LayoutParams(px(DsMetrics.M.icon + .4f),
                        px(DsMetrics.M.icon + .4f)));
                }
                TextView t = kit.titleLabel(title, DsMetrics.T_ITEM, kit.t.fg);
                t.setPadding(icon != null ? px(DsMetrics.ICON_GAP) : 0, 0, 0, 0);
                head.addView(t);
                LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                hp.bottomMargin = px(1.5f);
                panel.addView(head, hp);
            }
            MaxScroll scroll = null;
            // Only the part recorded last in scrollAt is wrapped in the capped scroll area. Every
            // other part is added directly.
            for (int i = 0; i < parts.size(); i++) {
                View v = parts.get(i);
                if (i == scrollAt) {
                    scroll = new MaxScroll(act);
                    scroll.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    scrollView = scroll;
                } else {
                    // Views with their own layout params keep them; the rest fill the width.
                    if (v.getLayoutParams() != null) panel.addView(v);
                    else panel.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
            if (progress) {
                HomeUi.ProgressLine line = ui.new ProgressLine();
                line.set(0f);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(DsMetrics.DIALOG_PROGRESS_H));
                lp.topMargin = px(1.0f);
                panel.addView(line, lp);
                handle.line = line;
                // A progress dialog opens in the indeterminate sweep until the caller passes a
                // value of 0 or more.
                handle.setProgress(-1f); // start the indeterminate sweep
            }
            // Stays null without message(), and then Handle.setMessage does nothing.
            handle.message = messageView;

            if (!labels.isEmpty()) {
                LinearLayout row = new LinearLayout(act);
                row.setOrientation(stackButtons ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                if (labels.size() == 1 && !stackButtons) row.setGravity(Gravity.END);
                List<Item> rowItems = new ArrayList<>();
                for (int i = 0; i < labels.size(); i++) {
                    final Runnable action = actions.get(i);
                    // The first button is built as the primary one; the rest are raised. A lone
                    // row button keeps its natural width at the end of the row. Several row
                    // buttons split the width equally.
                    GhostButton b = new GhostButton(kit, DsMetrics.M, i == 0);
                    if (i > 0) b.raised();
                    b.set(icons.get(i), labels.get(i));
                    LinearLayout.LayoutParams lp = stackButtons ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        : labels.size() == 1
                        ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    if (stackButtons) lp.topMargin = px(0.5f);
                    else { lp.leftMargin = px(0.5f); lp.rightMargin = px(0.5f); }
                    row.addView(b, lp);
                    Item item = buttonItem(b, () -> { close(); if (action != null) action.run(); });
                    if (stackButtons) addGroup(item); else rowItems.add(item);
                }
                if (!stackButtons) groups.add(rowItems); // one group, one item per button
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowLp.topMargin = px(1.5f);
                panel.addView(row, rowLp);
                // The index of the first group the footer added. Row buttons add one group and
                // stacked buttons add one each. Example: three choices plus two row buttons give 4
                // groups, so base = 3. The same choices with two stacked buttons give 5 groups and
                // the same base 3.
                int base = groups.size() - (stackButtons ? labels.size() : 1);
                // A selected choice set initialGroup earlier and wins over defaultButton.
                // defaultButton is clamped to the last button, so an index past the end lands on
                // the last button.
                if (initialGroup < 0) {
                    // Stacked buttons are one group each; in a row they are items of a single group.
                    initialGroup = stackButtons ? base + Math.min(defaultButton, labels.size() - 1) : base;
                    initialIndex = stackButtons ? 0 : Math.min(defaultButton, labels.size() - 1);
                }
            }
            // With no footer and no selected choice, focus starts on the first group.
            if (initialGroup < 0 && !groups.isEmpty()) { initialGroup = 0; initialIndex = 0; }

            panel.scroll = scroll;
            // The panel may take at most 92% of the stage height, and the scroll area never
            // shrinks below 6 units.
            panel.screenH = Math.round(sh * DsMetrics.DIALOG_HEIGHT_FRAC);
            panel.minScroll = px(DsMetrics.DIALOG_MIN_SCROLL);

            // wide() uses 84% of the stage width and overrides small(). Otherwise the unit width
            // is capped at 90% of the stage.
            int width = wide ? Math.round(sw * DsMetrics.DIALOG_WIDE_FRAC) : Math.min(px(dialogWidth), Math.round(sw * DsMetrics.DIALOG_MAX_FRAC));
            FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            panelLp.setMargins(ui.gap.left, ui.gap.top, ui.gap.right, ui.gap.bottom);
            root.addView(panel, panelLp);

            dialog.setContentView(root);
            Window w = dialog.getWindow();
            if (w != null) {
                w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                w.setBackgroundDrawable(new ColorDrawable(kit.t.bg));
            }
            // Nothing is shown for a finishing or destroyed activity. The handle is still returned
            // and reports showing() as false.
            if (act.isFinishing() || act.isDestroyed()) return handle;
            groupIndex = Math.max(0, initialGroup);
            itemIndex = initialIndex;
            // A failed show is swallowed, and the handle is returned unshown.
            try { dialog.show(); } catch (RuntimeException ignored) { return handle; }
            // Runs after show(). If the decor view has no insets controller, the system bars are
            // left as they are.
            immersive();
            // Lights the initial item and scrolls it into view.
            mark(true);
            return handle;
        }

        private void immersive() {
            Window w = dialog.getWindow();
            if (w == null) return;
            WindowInsetsController c = w.getDecorView().getWindowInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }

        // --- Navigation over the live (group, item) position -------------------------------------
        private Item current() {
            // Indices are clamped on every read, so stale or out-of-range values never index past
            // a group. Returns null only when there are no groups at all.
            if (groups.isEmpty()) return null;
            groupIndex = Math.max(0, Math.min(groups.size() - 1, groupIndex));
            List<Item> g = groups.get(groupIndex);
            itemIndex = Math.max(0, Math.min(g.size() - 1, itemIndex));
            return g.get(itemIndex);
        }

        private void mark(boolean on) {
            Item it = current();
            if (it == null) return;
            it.mark.accept(on);
            if (on && scrollView != null && it.view.getParent() != null) {
                View p = (View) it.view.getParent();
                // Auto-scroll applies only to items two levels under the scroll area. A choice is
                // button, list, wrap, scroll, and a row action is button, row, rowsBox, scroll.
                // The offset adds the parent's top because the item's own top is relative to its
                // parent. It leaves 3 units of context above. It is read in the posted step, after
                // layout, since a dialog that has just been shown has no offsets yet.
                if (p.getParent() == scrollView.getChildAt(0) || p.getParent() == scrollView) {
                    scrollView.post(() -> scrollView.smoothScrollTo(0,
                            Math.max(0, it.view.getTop() + p.getTop() - px(DsMetrics.DIALOG_SCROLL_LEAD))));
                }
            }
        }

        private void move(int dx, int dy) {
            Item cur = current();
            if (dy != 0) {
                // When the scroll area holds no navigable items, such as a long message, up/down
                // page the text instead of moving focus. The step is 60% of the view height, at
                // least 6 units. Example: a 500 px view scrolls 300 px. Focus moves only once the
                // text can scroll no further that way.
                if (scrollView != null && scrollHasNoItems() && scrollView.canScrollVertically(dy)) {
                    scrollView.smoothScrollBy(0, Math.max(px(DsMetrics.DIALOG_STEP), scrollView.getHeight() * 6 / 10) * dy);
                    return;
                }
                if (cur == null) return;
                int next = Math.max(0, Math.min(groups.size() - 1, groupIndex + dy));
                if (next == groupIndex) return;
                mark(false);
                groupIndex = next;
                // Keeps the column position when changing groups, clamped to the new group's size.
                // Going from a two-button row to a single choice lands on index 0.
                itemIndex = Math.min(itemIndex, groups.get(groupIndex).size() - 1);
                mark(true);
            } else if (dx != 0 && cur != null) {
                List<Item> g = groups.get(groupIndex);
                int next = Math.max(0, Math.min(g.size() - 1, itemIndex + dx));
                if (next == itemIndex) return;
                mark(false);
                itemIndex = next;
                mark(true);
            }
        }

        /**
         * Checks the same two nestings that mark() scrolls for. Items anywhere else, such as
         * footer buttons, do not count.
         */
        private boolean scrollHasNoItems() {
            for (List<Item> g : groups)
                for (Item it : g) {
                    View p = (View) it.view.getParent();
                    if (p != null && p.getParent() != null && p.getParent().getParent() == scrollView) return false;
                    if (p != null && p.getParent() == scrollView) return false;
                }
            return true;
        }

        private void cancel() {
            // The dialog is closed before onBack runs, so the callback may open another dialog.
            if (!cancelable) return; // a sealed dialog ends only by its own action or a programmatic dismiss
            close();
            if (onBack != null) onBack.run();
        }

        private boolean keys(KeyEvent e) {
            switch (e.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT: case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_NUMPAD_ENTER:
                case KeyEvent.KEYCODE_BUTTON_B: case KeyEvent.KEYCODE_BACK: case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_SPACE:
                    // Handled keys consume their up events too, so the platform never sees half of
                    // a press. D-pad auto-repeat keeps moving, but back and confirm act only on
                    // the first press.
                    if (e.getAction() != KeyEvent.ACTION_DOWN) return true;
                    switch (e.getKeyCode()) {
                        case KeyEvent.KEYCODE_DPAD_UP: move(0, -1); break;
                        case KeyEvent.KEYCODE_DPAD_DOWN: move(0, 1); break;
                        case KeyEvent.KEYCODE_DPAD_LEFT: move(-1, 0); break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT: move(1, 0); break;
                        // Back/B/Escape go through cancel(), which ignores them on a sealed
                        // dialog. The platform's own cancel is switched off in show().
                        case KeyEvent.KEYCODE_BUTTON_B: case KeyEvent.KEYCODE_BACK: case KeyEvent.KEYCODE_ESCAPE:
                            if (e.getRepeatCount() == 0) cancel();
                            break;
                        default: // confirm keys run the current item
                            if (e.getRepeatCount() == 0) {
                                Item it = current();
                                if (it != null && it.act != null) it.act.run();
                            }
                    }
                    return true;
                default: return false;
            }
        }

        // Sticks step once per deflection, like the D-pad.
        private int lastStick;
        private boolean stick(MotionEvent e) {
            // Only joystick move events are handled. Everything else falls through to the dialog.
            if ((e.getSource() & InputDevice.SOURCE_JOYSTICK) == 0 || e.getAction() != MotionEvent.ACTION_MOVE)
                return false;
            float ly = e.getAxisValue(MotionEvent.AXIS_Y), hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
            float lx = e.getAxisValue(MotionEvent.AXIS_X), hx = e.getAxisValue(MotionEvent.AXIS_HAT_X);
            // The stick needs more than 0.6 deflection and the hat more than 0.5. The vertical
            // axis wins when both are deflected.
            int vy = ly < -.6f || hy < -.5f ? -1 : ly > .6f || hy > .5f ? 1 : 0;
            int vx = lx < -.6f || hx < -.5f ? -1 : lx > .6f || hx > .5f ? 1 : 0;
            // Vertical states encode as -10/10 and horizontal as -1/1, so a switch of axis counts
            // as a new deflection. Holding the stick in one direction repeats the same value and
            // steps only once. It must return to neutral, or change direction, to step again.
            int now = vy != 0 ? vy * 10 : vx;
            if (now != lastStick) {
                if (vy != 0) move(0, vy); else if (vx != 0) move(vx, 0);
            }
            lastStick = now;
            // Every joystick move event is consumed, including ones that cause no step.
            return true;
        }
    }

    /** A navigable button: its view, its action, and how it lights. */
    private static final class Item {
        View view; Runnable act; Consumer<Boolean> mark;
    }

    /**
     * The panel column. It caps its own height at {@link #screenH} by shrinking the scroll area
     * by the excess, never below {@link #minScroll}.
     */
    private static final class Panel extends LinearLayout {
        /** The scroll area that gives up height when the panel is too tall. */
        MaxScroll scroll;
        int screenH;
        /** The smallest height the scroll area may shrink to. */
        int minScroll;

        Panel(Context c) { super(c); }

        /**
         * Two-pass measure. Pass one lifts the scroll cap to get the natural height. If that
         * exceeds screenH, the scroll area gives up the excess and the panel is measured again.
         * Example: natural 1200, screenH 1000, scroll measured 800, so the cap becomes 600. If the
         * scroll was only 150, the cap is floored at minScroll. Both passes use an UNSPECIFIED
         * height, so the incoming hSpec height is not applied.
         */
        @Override protected void onMeasure(int wSpec, int hSpec) {
            if (scroll == null) {
                super.onMeasure(wSpec, hSpec);
                return;
            }
            // Measure at natural height first.
            scroll.max = Integer.MAX_VALUE;
            super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // If too tall, shrink the scroll area by the excess and measure again.
            int excess = getMeasuredHeight() - screenH;
            if (excess > 0) {
                // A shrinking scroll area never goes below minScroll, even if the panel then stays
                // taller than screenH.
                scroll.max = Math.max(minScroll, scroll.getMeasuredHeight() - excess);
                super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
        }
    }

    /** A ScrollView whose height is capped at {@link #max}. */
    private static final class MaxScroll extends ScrollView {
        /** Set by the Panel while measuring. */
        int max = Integer.MAX_VALUE;
        MaxScroll(Context c) {
            super(c);
            // Kept out of focus. Navigation is driven by the group/item engine, not view focus.
            setFocusable(false);
            setVerticalScrollBarEnabled(false);
        }
        /**
         * An UNSPECIFIED parent spec is replaced by AT_MOST max, so the panel's first pass (max =
         * MAX_VALUE) gets the natural height and its second pass gets the cap. A bounded spec is
         * capped at the smaller of max and the offered size.
         */
        @Override protected void onMeasure(int wSpec, int hSpec) {
            int h = MeasureSpec.getSize(hSpec), cap;
            if (MeasureSpec.getMode(hSpec) == MeasureSpec.UNSPECIFIED) cap = max;
            else cap = Math.min(max, h);
            super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST));
        }
    }
}
