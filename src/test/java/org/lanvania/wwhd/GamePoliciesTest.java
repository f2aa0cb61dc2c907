/*
 * Plain JUnit tests of three small policies, run without Android. They cover the memory policy's
 * trim-level mapping, its low-memory test, its headroom figures and its spacing between reports.
 * They check that HeatGuardDevice sorts a device into a fan handheld or a phone from three
 * identity strings. They also check that ControllerHintPolicy grants its hint once.
 */
package org.lanvania.wwhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GamePoliciesTest {
    /**
     * One MB in bytes. The long literal keeps every product below, such as 4096 * MB, in long
     * arithmetic.
     */
    private static final long MB = 1L << 20;

    @Test
    public void memoryPressureLevelsLowMemoryHeadroomAndSpacing() {
        // Trim levels are not ordered by severity: UI hidden (20) is light, running low (10) full.
        int[][] levels = {{80, 2}, {40, 2}, {20, 1}, {15, 2}, {10, 2}, {5, 1}, {0, 0}};
        // Each pair gives a trim level and the value levelFor must return for it. Level 0 maps to
        // 0.
        for (int[] l : levels)
            assertEquals("level " + l[0], l[1], MemoryPressurePolicy.levelFor(l[0]));

        // With the first argument true, low holds even with 4096 MB available. Otherwise, against
        // a 512 MB threshold, the boundary sits between 767 MB (low) and 768 MB (not low). An
        // available figure of 0 never counts as low.
        assertTrue(MemoryPressurePolicy.low(true, 4096 * MB, 512 * MB));
        assertTrue(MemoryPressurePolicy.low(false, 767 * MB, 512 * MB));
        assertFalse(MemoryPressurePolicy.low(false, 768 * MB, 512 * MB));
        assertFalse(MemoryPressurePolicy.low(false, 0, 512 * MB));

        // headroomMb is available minus threshold in whole MB: 1536 - 512 = 1024. Below the
        // threshold it floors at 0. An available figure of 0 gives -1, as mb does for -1.
        assertEquals(1024, MemoryPressurePolicy.headroomMb(1536 * MB, 512 * MB));
        assertEquals(0, MemoryPressurePolicy.headroomMb(256 * MB, 512 * MB));
        assertEquals(-1, MemoryPressurePolicy.headroomMb(0, 512 * MB));
        assertEquals(-1, MemoryPressurePolicy.mb(-1));

        // A fresh Spacing allows its first call. 29 999 units later it refuses, and 30 000 after
        // the first allowed call it allows again, so the refused call did not restart the wait.
        MemoryPressurePolicy.Spacing spacing = new MemoryPressurePolicy.Spacing();
        assertTrue(spacing.allow(1_000));
        assertFalse(spacing.allow(30_999));
        assertTrue(spacing.allow(31_000));
    }

    @Test
    public void heatGuardKnowsFanHandheldsOnly() {
        // Blanks are trimmed (" AYA " matches), and any of the three strings can trigger a match.
        // reason gives the label, or null when there is no match.
        assertEquals(HeatGuardDevice.FAN_HANDHELD, HeatGuardDevice.classify("AYANEO", "AYANEO", "AIR Plus"));
        assertEquals("AYANEO handheld (fan)", HeatGuardDevice.reason("", " AYA ", ""));
        assertEquals("KONKR (AYANEO) handheld (fan)", HeatGuardDevice.reason("x", "y", "KONKR Pocket FIT"));
        assertEquals("AYN handheld (fan)", HeatGuardDevice.reason("AYN", "AYN", "Odin2"));
        assertEquals("Retroid handheld (fan)", HeatGuardDevice.reason("Retroid Pocket", "x", "Pocket 5"));
        // "aya" and "ayn" must be the whole name; a phone or missing fields are no handheld.
        assertNull(HeatGuardDevice.reason("ayaka", "aynx", "Pixel 8"));
        // Null in every field is accepted and classifies as PHONE.
        assertEquals(HeatGuardDevice.PHONE, HeatGuardDevice.classify(null, null, null));
    }

    @Test
    public void controllerHintOnlyOnceAndOnlyWithAController() {
        // claim is true just once, and only when passed true. A true constructor argument makes
        // every claim false.
        ControllerHintPolicy hint = new ControllerHintPolicy(false);
        assertFalse(hint.claim(false));
        assertTrue(hint.claim(true));
        assertFalse(hint.claim(true));
        assertFalse(new ControllerHintPolicy(true).claim(true));
    }
}
