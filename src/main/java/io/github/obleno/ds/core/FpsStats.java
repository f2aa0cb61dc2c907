package io.github.obleno.ds.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Record math for the FPS pill + graph panel. Android-free so it can be
 *  unit-tested without a device: it digests the log lines the game emits
 *  ([perf], gpu scene, [pace]). */
public final class FpsStats {
  public static final int GOOD = 0, FAIR = 1, POOR = 2;
  public static final int HISTORY = 30;

  /**
   * Ring buffer. head is the slot of the oldest sample and count (0..HISTORY) is how many slots
   * hold data.
   */
  public final float[] history = new float[HISTORY]; // ring of per-second fps
  public int head, count;

  public boolean has;
  public float fps, avgMs, worstMs; // latest [perf] second
  public float p99Ms, gpuMs;        // latest [pace] summary + latest gpu frame ms
  public float scale;

  private static final Pattern PERF = Pattern.compile(
      "\\[perf\\]\\s+([0-9.]+)\\s+fps\\s+\\(avg\\s+([0-9.]+)\\s+ms,\\s+worst\\s+([0-9.]+)\\s+ms[;)][^\\n]*");
  private static final Pattern GPU = Pattern.compile("gpu scene [0-9.]+ / frame ([0-9.]+) ms");
  private static final Pattern SCALE = Pattern.compile("scale ([0-9.]+)");
  private static final Pattern PACE = Pattern.compile(
      "\\[pace\\][^\\n]*?p99\\s+([0-9.]+)\\s+ms[^\\n]*?GPU\\s+([0-9.]+)\\s+ms");

  private String lastPerf = "";

  public float low() {
    // Example: p99 of 20 ms gives 50 fps. Before any p99 arrives this returns 0 rather than
    // dividing by zero.
    return p99Ms > 0 ? 1000f / p99Ms : 0f; // 1% low = 1000 / p99 frame ms
  }

  /** Feed one read's raw log text. When the last [perf] line is unchanged
   *  since the previous feed only a later [pace] line is applied and the
   *  return tells whether p99 moved; otherwise fps joins the history, the
   *  figures update, and the return is true. */
  public boolean feed(String raw) {
    if (raw == null || raw.isEmpty()) return false;
    Matcher m = PERF.matcher(raw);
    String perf = null;
    float f = 0, a = 0, w = 0;
    int end = -1;
    // Only the last [perf] match in the text is kept. end marks where it stops, so pace lookups
    // start after it.
    while (m.find()) {
      perf = m.group();
      f = Float.parseFloat(m.group(1));
      a = Float.parseFloat(m.group(2));
      w = Float.parseFloat(m.group(3));
      end = m.end();
    }
    if (perf == null) return false;
    // The whole matched line is compared, so a repeat of identical text counts as stale.
    if (perf.equals(lastPerf)) {
      // stale [perf]: only a [pace] line after it can carry new figures
      Matcher m2 = PACE.matcher(raw);
      if (m2.find(end)) {
        float p = Float.parseFloat(m2.group(1));
        boolean changed = p != p99Ms;
        p99Ms = p;
        gpuMs = Float.parseFloat(m2.group(2));
        return changed;
      }
      return false;
    }
    lastPerf = perf;
    fps = f;
    avgMs = a;
    worstMs = w;
    has = true;
    // Reset on each fresh [perf]. If that line carries a gpu figure, p99 falls back to its worst
    // ms until a later [pace] overrides it; otherwise the old p99 stays.
    gpuMs = 0f;
    m = GPU.matcher(perf);
    if (m.find()) {
      gpuMs = Float.parseFloat(m.group(1));
      p99Ms = w;
    }
    m = SCALE.matcher(perf);
    scale = m.find() ? Float.parseFloat(m.group(1)) : 0f;
    m = PACE.matcher(raw);
    if (m.find(end)) { // only a pace emitted after this perf line is fresh
      p99Ms = Float.parseFloat(m.group(1));
      gpuMs = Float.parseFloat(m.group(2));
    }
    history[(head + count) % HISTORY] = f; // count<HISTORY ⇒ oldest sits at 0
    if (count < HISTORY) count++;
    else head = (head + 1) % HISTORY;
    return true;
  }

  /** i-th oldest sample, 0 = oldest (ring order). */
  public float at(int i) {
    return history[(head + i) % HISTORY];
  }

  /** Verdict against the selected limit: a limit of 10 or more is the
   *  nominal itself; below that the nominal is 60 when fps is above 36,
   *  else 30. At least 92% of nominal is GOOD, at least 75% FAIR. */
  public static int level(float fps, int limit) {
    // Example: limit 0 and fps 50 give nominal 60. 50 is at least 45 (75%) but below 55.2 (92%),
    // so the result is FAIR.
    float nominal = limit >= 10 ? limit
        : (fps > 36f ? 60f : 30f);
    if (fps >= 0.92f * nominal) return GOOD;
    if (fps >= 0.75f * nominal) return FAIR;
    return POOR;
  }
}
