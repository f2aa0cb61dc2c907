/*
 * Runs a full-screen overlay that holds a pause sheet and an options panel, shows one at a time,
 * and passes choices and gamepad input to a Host. open() dismisses the panel and rebuilds the
 * sheet; picking "options" swaps the sheet for the panel, and the panel's onClosed swaps back
 * through showPause. Key and joystick events go to whichever layer is showing, and B on the sheet
 * means continue. Two hint rows in the top-right corner switch with the layers, so the B hint
 * reads continue on the sheet and back on the panel.
 */
package org.lanvania.wwhd;

import android.content.Context;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import io.github.obleno.ds.android.DsText;
import io.github.obleno.ds.android.HomeUi;
import io.github.obleno.ds.android.OptionsPanel;
import io.github.obleno.ds.android.SheetMenu;
import io.github.obleno.ds.core.GameTheme;
import io.github.obleno.ds.core.OptionsEngine;
import io.github.obleno.ds.core.SheetSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** In-game pause menu and options panel, built from the kit's SheetMenu and OptionsPanel. */
final class GameMenu extends FrameLayout {

    /**
     * Callbacks from the menu to the screen that owns it. The menu never hides itself on continue,
     * restart or exit; it only calls these, and the owner must call close().
     */
    interface Host {
        void onContinue();

        /**
         * Read each time the sheet is rebuilt, to choose between the hide and show labels of the
         * "touch" item.
         */
        boolean touchShown();

        void onTouchToggle();

        void onEditor();

        void onRestartGame();

        void onExit();

        void say(String text);

        /**
         * Gets the row id from the options panel's onChanged.
         */
        void onLiveChanged(String id);

        /**
         * Gets only action ids that start with "driver_".
         */
        void onDriverAction(String id);

        void onDiagnostics();

        void onReimport();
    }

    private final SheetMenu pause;

    private final OptionsPanel options;

    /**
     * Built once from the launch map; showPause reads its "res" and "shadows" rows for the sheet
     * footer.
     */
    private final OptionsEngine model;

    private final View hintsPause;

    private final View hintsOptions;

    /**
     * Passed to MenuOptions both to build the model and to decide whether the restart item
     * appears.
     */
    private final Map<String, String> launch;

    private final Host host;

    /**
     * Vertical stick direction seen on the last joystick event (-1 up, 0 centre, 1 down), so a
     * held push moves the selection only once.
     */
    private int lastStick;

    /**
     * Children are added in order sheet, panel, then both hint rows, so the hints draw on top of
     * either layer. Being clickable lets the overlay take touches instead of passing them to the
     * views beneath it. It starts hidden until open().
     */
    GameMenu(HomeUi ui, Map<String, String> launch, Host host) {
        super(ui.activity);
        this.host = host;
        this.launch = launch;
        setClickable(true);
        Context c = ui.activity;

        pause = new SheetMenu(ui, c.getString(R.string.menu_paused),
                c.getString(R.string.menu_brand), "", "continue", this::pick);
        addView(pause, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        model = MenuOptions.model(c, launch);
        String version = c.getString(R.string.version_line, MenuOptions.versionName(c));
        options = new OptionsPanel(ui, model, version, new OptionsPanel.Host() {
            @Override
            public void onAction(String id) {
                // Ids that match none of these branches are ignored.
                if (id.equals("editor"))
                    host.onEditor();
                else if (id.equals("diag"))
                    host.onDiagnostics();
                else if (id.equals("reimport"))
                    host.onReimport();
                else if (id.startsWith("driver_"))
                    host.onDriverAction(id);
            }

            @Override
            public void onChanged(String id) {
                host.onLiveChanged(id);
            }

            // Going back from the panel rebuilds the sheet, so the footer and the restart item
            // reflect settings that were just changed.
            @Override
            public void onClosed() {
                showPause();
            }

            @Override
            public void say(String text) {
                host.say(text);
            }

            @Override
            public boolean restartNeeded() {
                // Checked again on every call against the current context, not cached.
                return MenuOptions.restartNeeded(getContext(), launch);
            }
        });
        addView(options, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        hintsPause = hints(ui, c.getString(R.string.hint_continue));
        hintsOptions = hints(ui, c.getString(R.string.ds_hint_back));
        setVisibility(GONE);
    }

    /**
     * Builds an A/B hint row, pins it top-right inside ui.gap plus a small margin, and returns it
     * so the caller can toggle it.
     */
    private View hints(HomeUi ui, String back) {
        LinearLayout row = new LinearLayout(ui.activity);
        row.addView(ui.padHint("A", ui.activity.getString(R.string.ds_hint_select), GameTheme.PAD_A));
        row.addView(ui.padHint("B", back, GameTheme.PAD_B));
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.TOP);
        lp.rightMargin = ui.gap.right + ui.px(2.5f);
        lp.topMargin = ui.gap.top + ui.px(2.2f);
        addView(row, lp);
        return row;
    }

    boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    void refreshOptions() {
        options.refresh();
    }


    /**
     * The panel is dismissed first so only the sheet shows. lastStick is reset, so a stick still
     * held from gameplay counts as a new push on the next event.
     */
    void open() {
        lastStick = 0;
        options.dismiss();
        showPause();
        setVisibility(VISIBLE);
    }

    void close() {
        options.dismiss();
        pause.hide();
        setVisibility(GONE);
    }

    /**
     * Rebuilds the whole item list on each call: the touch label follows host.touchShown(), and
     * "restart" is listed only while MenuOptions.restartNeeded is true. If the model has no "res"
     * or "shadows" row, an empty string fills that part of the footer.
     */
    private void showPause() {
        Context c = getContext();
        List<SheetSpec.Item> items = new ArrayList<>();
        items.add(new SheetSpec.Item("continue", "play", c.getString(R.string.menu_continue)));
        items.add(new SheetSpec.Item("options", "sliders-horizontal", c.getString(R.string.menu_options)));
        items.add(new SheetSpec.Item("touch", "gamepad-2",
                c.getString(host.touchShown() ? R.string.menu_touch_hide : R.string.menu_touch_show)));
        items.add(new SheetSpec.Item("editor", "layout-grid", c.getString(R.string.menu_editor)));
        if (MenuOptions.restartNeeded(c, launch))
            items.add(new SheetSpec.Item("restart", "refresh-cw", c.getString(R.string.menu_restart)));
        items.add(new SheetSpec.Item("exit", "log-out", c.getString(R.string.menu_exit)));
        pause.setItems(items);

        OptionsEngine.Row res = model.find("res");
        OptionsEngine.Row shadows = model.find("shadows");
        pause.setFooter(
                c.getString(R.string.pause_res, res != null ? DsText.token(c, model.valueText(res)) : ""),
                c.getString(R.string.pause_shadows, shadows != null ? DsText.token(c, model.valueText(shadows)) : ""));
        pause.show();
        hintsPause.setVisibility(VISIBLE);
        hintsOptions.setVisibility(GONE);
    }

    /**
     * Ids from the sheet. "touch" rebuilds the sheet right away so its label flips. Unknown ids do
     * nothing.
     */
    private void pick(String id) {
        switch (id) {
            case "continue":
                host.onContinue();
                break;
            case "options":
                pause.hide();
                hintsPause.setVisibility(GONE);
                hintsOptions.setVisibility(VISIBLE);
                options.show();
                break;
            case "touch":
                host.onTouchToggle();
                showPause();
                break;
            case "editor":
                host.onEditor();
                break;
            case "restart":
                host.onRestartGame();
                break;
            case "exit":
                host.onExit();
                break;
        }
    }

    /**
     * With the panel open, Back goes to the panel as a BACK key; otherwise it counts as continue.
     */
    void back() {
        if (options.isOpen())
            options.onKey(KeyEvent.KEYCODE_BACK, false);
        else
            host.onContinue();
    }

    /**
     * Returns true for every event, key-up included, so no key reaches the game while the menu is
     * open. B closes the menu only from the sheet; on the panel, B goes to the panel like any
     * other key.
     */
    boolean onKey(KeyEvent e) {
        if (e.getAction() != KeyEvent.ACTION_DOWN)
            return true;
        boolean repeat = e.getRepeatCount() > 0;
        int code = e.getKeyCode();
        if (code == KeyEvent.KEYCODE_BUTTON_B && !options.isOpen()) {
            host.onContinue();
            return true;
        }
        if (options.isOpen())
            options.onKey(code, repeat);
        else
            pause.onKey(code, repeat);
        return true;
    }

    /**
     * Joystick moves reach the panel as raw events. On the sheet they become one D-pad step per
     * push: AXIS_Y -0.8 gives d=-1 and one DPAD_UP; further events at -0.8 match lastStick and do
     * nothing; easing back to -0.3 gives 0, which re-arms the next push. The hat counts past ±0.5.
     */
    boolean onMotion(MotionEvent e) {
        if ((e.getSource() & InputDevice.SOURCE_JOYSTICK) == 0
                || e.getAction() != MotionEvent.ACTION_MOVE)
            return false;
        if (options.isOpen())
            return options.onMotion(e);
        float y = e.getAxisValue(MotionEvent.AXIS_Y);
        float hat = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        int d = (y < -0.6f || hat < -0.5f) ? -1 : (y > 0.6f || hat > 0.5f) ? 1 : 0;
        if (d != lastStick && d != 0)
            pause.onKey(d < 0 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN, false);
        lastStick = d;
        return true;
    }
}
