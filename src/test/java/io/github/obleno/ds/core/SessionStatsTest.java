/*
 * Tests that session history survives a round trip through its JSON form, and that broken or
 * foreign entries are dropped when it is parsed.
 */
package io.github.obleno.ds.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SessionStatsTest {
    @Test
    public void historySurvivesItsJson() {
        List<float[]> windows = Arrays.asList(
            new float[] {60f, 16f, 20f, 16f, 4f, 1f},
            new float[] {50f, 20f, 40f, 0f, 0f, 0.75f});
        // A 125 s session made from two windows, starting at a fixed millisecond time.
        SessionStats.Session s = SessionStats.summarize(windows, 1700000000123L, 125);
        // The quote and the newline check that the rating is escaped and restored exactly.
        s.rating = "smooth \"ok\"\n";
        List<SessionStats.Session> history = SessionStats.push(new ArrayList<>(), s);
        // A frameless session shorter than a minute is not kept.
        history = SessionStats.push(history, SessionStats.summarize(new ArrayList<>(), 0, 30));
        // A frameless session of 90 s is over a minute, so it is kept.
        history = SessionStats.push(history, SessionStats.summarize(new ArrayList<>(), 5, 90));

        // The newest entry comes back first: index 0 is the 90 s session and index 1 is s.
        List<SessionStats.Session> back = SessionStats.parseHistory(SessionStats.historyJson(history));
        assertEquals(2, back.size());
        SessionStats.Session r = back.get(1);
        assertEquals(1700000000123L, r.startMs);
        assertEquals(125, r.seconds);
        assertEquals(2, r.windows);
        // 55 is the mean of the first values, 60 and 50. The graph keeps those same values.
        assertEquals(55f, r.avg, 0f);
        // 1%-low: 1000/16 and 1000/40 averaged (43.75), stored to one decimal.
        assertEquals(43.8f, r.low, 1e-4f);
        assertEquals(50f, r.worst, 0f);
        assertEquals(4f, r.gpu, 0f);
        assertEquals(0.75f, r.scale, 0f);
        assertArrayEquals(new float[] {60f, 50f}, r.graph, 0f);
        assertEquals("smooth \"ok\"\n", r.rating);
        assertEquals(90, back.get(0).seconds);
        assertEquals("", back.get(0).rating);
    }

    @Test
    public void brokenOrForeignEntriesAreDropped() {
        // Truncated JSON, or a top-level object instead of an array, gives an empty list.
        assertTrue(SessionStats.parseHistory("[{\"seconds\": 61}, {\"seconds\": ").isEmpty());
        assertTrue(SessionStats.parseHistory("{\"seconds\": 61}").isEmpty());
        // Elements that are not objects are skipped. Fields of the wrong type become 0, or "" for
        // the rating.
        List<SessionStats.Session> l = SessionStats.parseHistory(
            "[1, \"x\", null, [], {\"seconds\": 61, \"avg\": \"fast\", \"graph\": [30, \"?\"], \"rating\": 2}]");
        assertEquals(1, l.size());
        assertEquals(61, l.get(0).seconds);
        assertEquals(0f, l.get(0).avg, 0f);
        assertArrayEquals(new float[] {30f, 0f}, l.get(0).graph, 0f);
        assertEquals("", l.get(0).rating);
    }
}
