/*
 * Robolectric tests of the options model that MenuOptions.model builds from a launch snapshot,
 * driven through OptionsEngine. They cover moving between the tab rail and the rows, stepping
 * choice, toggle and range rows, locked and info rows, per-tab resets and the quality profile.
 * value and intValue read the stored token, while valueText gives display text, either an
 * @-prefixed token or a formatted figure such as 95%. Rows are addressed by key through find, or
 * by tab and row index through selectRow.
 */
package org.lanvania.wwhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.github.obleno.ds.core.OptionsEngine;
import io.github.obleno.ds.core.OptionsEngine.Nav;
import io.github.obleno.ds.core.OptionsEngine.Outcome;
import io.github.obleno.ds.core.OptionsEngine.Row;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OptionsEngineTest {

    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * JUnit 4 makes a new instance for each test, so every test starts from the launch defaults.
     */
    private final OptionsEngine e = MenuOptions.model(c, MenuOptions.launchSnapshot(c));

    @Test
    public void navigationWrapsAndBackLeavesThenCloses() {
        assertEquals(6, e.tabs().size());
        // On the tab rail UP/DOWN and the tab keys wrap through the tabs; LEFT does nothing.
        assertEquals(Outcome.MOVED, e.nav(Nav.UP));
        assertEquals("about", e.tab().key);
        assertEquals(Outcome.MOVED, e.nav(Nav.NEXT_TAB));
        assertEquals(0, e.tabIndex());
        // PREV_TAB followed by DOWN is a round trip that ends at index 0.
        e.nav(Nav.PREV_TAB);
        e.nav(Nav.DOWN);
        assertEquals(0, e.tabIndex());
        assertEquals(Outcome.NONE, e.nav(Nav.LEFT));
        assertFalse(e.focusOnRows());
        // RIGHT enters the rows, where UP/DOWN wrap through them.
        assertEquals(Outcome.MOVED, e.nav(Nav.RIGHT));
        // From row 0, UP wraps to the last row, reset, and DOWN wraps back to 0.
        e.nav(Nav.UP);
        assertEquals("reset", e.selectedRow().key);
        e.nav(Nav.DOWN);
        assertEquals(0, e.rowIndex());
        // The first BACK only returns focus to the rail (MOVED). A second BACK reports CLOSE.
        assertEquals(Outcome.MOVED, e.nav(Nav.BACK));
        assertFalse(e.focusOnRows());
        assertEquals(Outcome.CLOSE, e.nav(Nav.BACK));
    }

    @Test
    public void stepsValuesAndTokens() {
        // Choices step both ways and wrap.
        e.selectRow(0, 2);
        Row fs = e.selectedRow();
        assertEquals("@fs_auto", e.valueText(fs));
        // SELECT steps the choice forward and reports CHANGED, and lastRow records the changed
        // row. The sequence is auto, then on, then off with RIGHT, then on again with LEFT.
        assertEquals(Outcome.CHANGED, e.nav(Nav.SELECT));
        assertSame(fs, e.lastRow());
        assertEquals("on", e.value(fs));
        e.nav(Nav.RIGHT);
        assertEquals("@fs_off", e.valueText(fs));
        e.nav(Nav.LEFT);
        assertEquals("on", e.value(fs));
        Row shadows = e.find("shadows");
        assertEquals("@on", e.valueText(shadows));
        // step returns true when the value moved, and it flips this toggle from @on to @off.
        assertTrue(e.step(shadows, 1));
        assertEquals("@off", e.valueText(shadows));
        assertEquals("@cap_restore", e.valueText(e.find("reset")));

        // A range snaps to its step, clamps to its bounds and refuses to move past them.
        Row vol = e.find("volume");
        // Volume starts at 100, its top bound, so RIGHT returns NONE. LEFT moves one step of 5, to
        // 95.
        e.selectRow(2, 0);
        assertEquals(Outcome.NONE, e.nav(Nav.RIGHT));
        assertEquals(Outcome.CHANGED, e.nav(Nav.LEFT));
        assertEquals("95%", e.valueText(vol));
        // 12 snaps down to 10 on the 5 step, and -40 clamps to 0. For touch_size, 12 is raised to
        // 60, its lower bound.
        assertTrue(e.setRange(vol, 12));
        assertEquals(10, e.intValue(vol));
        e.setRange(vol, -40);
        assertEquals("0%", e.valueText(vol));
        Row size = e.find("touch_size");
        e.setRange(size, 12);
        assertEquals(60, e.intValue(size));

        // Without an Adreno GPU and the hook library the driver row is locked; info rows show
        // the environment's value and never step.
        Row driver = e.find("driver");
        // A locked row reports a string key as its reason, and step refuses to move it.
        assertEquals("why_no_driver_support", e.disabledReason(driver));
        assertFalse(e.step(driver, 1));
        // Rows 0 and 4 of tab 4 are info rows. SELECT on them returns NONE, and row 4 reads "?" in
        // this environment.
        e.selectRow(4, 0);
        assertEquals(Outcome.NONE, e.nav(Nav.SELECT));
        e.selectRow(4, 4);
        assertEquals(Outcome.NONE, e.nav(Nav.SELECT));
        assertEquals("?", e.valueText(e.selectedRow()));

        // resetTab puts the tab's rows back to their defaults.
        e.resetTab("video");
        assertEquals("auto", e.value(fs));
        assertEquals("1", e.value(shadows));
        e.resetTab("audio");
        assertEquals(100, e.intValue(vol));
    }

    @Test
    public void qualityProfileIsVirtual() {
        // The quality row stores no value of its own. It reads as the profile that the other rows'
        // values match, and stepping it writes that profile into those rows, so res becomes 0,75×
        // and rt_mips becomes 0.
        Row q = e.find(MenuOptions.QUALITY), res = e.find("res");
        assertEquals("@q_quality", e.valueText(q));
        assertTrue(e.step(q, -1));
        assertEquals("balanced", e.value(q));
        assertEquals("0,75×", e.valueText(res));
        assertEquals("0", e.value(e.find("rt_mips")));
        // Rows that match no profile read as "custom".
        e.step(res, 1);
        assertEquals("custom", e.value(q));
        assertEquals("@custom", e.valueText(q));
    }
}
