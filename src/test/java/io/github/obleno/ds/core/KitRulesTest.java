/*
 * Plain JUnit tests for the core rules. They cover how FpsStats parses "[perf]" and "[pace]"
 * engine lines, its history ring and fps grading, AutoStart.decide, TextBundle's locale fallback,
 * and GameTheme lookup by id.
 */
package io.github.obleno.ds.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.github.obleno.ds.core.AutoStart.Decision;

import org.junit.Test;

public class KitRulesTest {

    /**
     * A sample perf line ending in a newline, so it can be joined before or after other lines.
     */
    private static final String PERF = "[perf] 58.0 fps (avg 17.2 ms, worst 25.0 ms; gpu scene 9.0 / frame 12.5 ms, scale 0.75)\n";

    @Test
    public void fpsFeedKeepsTheLastPerfAndLaterPace() {
        FpsStats s = new FpsStats();
        // A [pace] line with no [perf] seen yet reports no change.
        assertFalse(s.feed("[pace] p99 30.0 ms, GPU 9.0 ms"));
        // The last [perf] wins; its gpu figure stands in for p99 until a [pace] comes.
        assertTrue(s.feed("[perf] 40.0 fps (avg 25.0 ms, worst 50.0 ms)\n" + PERF));
        assertEquals(58f, s.fps, 0f);
        assertEquals(17.2f, s.avgMs, 0f);
        assertEquals(12.5f, s.gpuMs, 0f);
        assertEquals(25f, s.p99Ms, 0f);
        assertEquals(0.75f, s.scale, 0f);
        // The same line again is stale: a [pace] before it does nothing, one after it moves p99.
        assertFalse(s.feed("[pace] p99 40.0 ms, GPU 11.0 ms\n" + PERF));
        assertTrue(s.feed(PERF + "[pace] p99 40.0 ms, GPU 11.0 ms"));
        assertEquals(40f, s.p99Ms, 0f);
        assertEquals(11f, s.gpuMs, 0f);
        // low() is 1000 divided by the 40 ms p99, which is 25.
        assertEquals(25f, s.low(), 0f);
        // A GPU change in [pace] alone reports false. The count stays 1 because the repeated PERF
        // line added no history entry.
        assertFalse(s.feed(PERF + "[pace] p99 40.0 ms, GPU 10.0 ms"));
        assertEquals(1, s.count);
        // A fresh line without gpu or scale clears both and keeps p99.
        assertTrue(s.feed("[perf] 30.0 fps (avg 33.3 ms, worst 45.0 ms)"));
        assertEquals(0f, s.gpuMs, 0f);
        assertEquals(0f, s.scale, 0f);
        assertEquals(40f, s.p99Ms, 0f);
    }

    @Test
    public void fpsHistoryRingAndLevel() {
        FpsStats s = new FpsStats();
        // After 35 feeds the oldest value kept is 6, so the ring holds the 30 most recent values,
        // 6 to 35.
        for (int i = 1; i <= 35; i++) s.feed("[perf] " + i + " fps (avg 1 ms, worst 1 ms)");
        assertEquals(FpsStats.HISTORY, s.count);
        assertEquals(6f, s.at(0), 0f);
        assertEquals(35f, s.at(FpsStats.HISTORY - 1), 0f);
        // Without a limit the nominal is 60 above 36 fps, else 30.
        assertEquals(FpsStats.GOOD, FpsStats.level(56, 0));
        assertEquals(FpsStats.FAIR, FpsStats.level(50, 0));
        assertEquals(FpsStats.GOOD, FpsStats.level(30, 0));
        assertEquals(FpsStats.POOR, FpsStats.level(20, 5));
        // A limit replaces the nominal rate: 28 against a limit of 30 is good, while 56 against
        // 120 is poor.
        assertEquals(FpsStats.GOOD, FpsStats.level(28, 30));
        assertEquals(FpsStats.POOR, FpsStats.level(56, 120));
    }

    @Test
    public void autoStartDecides() {
        // Only the first three flags true and the last two false starts the game. Setting just the
        // fifth flag gives HOME_AFTER_FAILURE, and every other case shown goes HOME.
        assertEquals(Decision.START, AutoStart.decide(true, true, true, false, false));
        assertEquals(Decision.HOME, AutoStart.decide(true, false, true, false, false));
        assertEquals(Decision.HOME, AutoStart.decide(false, true, true, false, false));
        assertEquals(Decision.HOME_AFTER_FAILURE, AutoStart.decide(true, true, true, false, true));
        assertEquals(Decision.HOME, AutoStart.decide(true, true, false, false, true));
        assertEquals(Decision.HOME, AutoStart.decide(true, true, true, true, true));
    }

    @Test
    public void bundleLookupsAndThemeFallback() {
        TextBundle b = new TextBundle();
        b.put("hello", "pt_BR", "Olá");
        b.put("hello", "pt-PT", "Olá, PT");
        b.put("hello", null, "Hello");
        b.put("only", "ja", "日本");
        // "-" and "_" match each other in locale tags. pt-AO falls back to the pt_BR entry, de-DE
        // to the entry stored under null, and a key with no matching locale and no default gives
        // "".
        assertEquals("Olá", b.get("hello", "pt-BR"));
        assertEquals("Olá, PT", b.get("hello", "pt_PT"));
        assertEquals("Olá", b.get("hello", "pt-AO"));
        assertEquals("Hello", b.get("hello", "de-DE"));
        assertEquals("", b.get("only", "en"));
        assertEquals("", b.get("missing", "ja"));

        assertSame(GameTheme.mario(), GameTheme.byId("mario"));
        // An unknown or null id falls back to the dmc theme.
        assertSame(GameTheme.dmc(), GameTheme.byId("nope"));
        assertSame(GameTheme.dmc(), GameTheme.byId(null));
    }
}
