package io.github.obleno.ds.core;

/**
 * The performance monitor's session writer (pure model, no GUI): turns the
 * readings collected during a session into one bounded history card,
 * and holds its JSON serialisation and its presentation formatting - the
 * values come out of the same {@link FpsStats} readout the overlay shows.
 */
public final class SessionStats {
	/** One measurement window folded into a session: fps, avg_ms, worst_ms,
	 *  p99_ms, gpu_ms, scale. */
	public static float[] window(FpsStats s) {
		// summarize indexes this exact order ([0] fps, [2] worst, [3] p99, [4] gpu, [5] scale), so
		// it must not be reordered.
		return new float[] { s.fps, s.avgMs, s.worstMs, s.p99Ms, s.gpuMs, s.scale };
	}

	/** Sessions kept, newest first. */
	public static final int HISTORY_MAX = 20;
	/** Line-chart vertices a session keeps. */
	public static final int GRAPH = 60;

	/** One observation card. Frame fields are 0 when nothing was readable
	 *  during the session; {@link #rating} holds a bare token, empty when
	 *  never rated. */
	public static final class Session {
		public long startMs;
		public long seconds;
		public int windows;
		public float avg;
		public float low;
		public float worst;
		public float gpu;
		public float scale;
		public float[] graph = new float[0];
		public String rating = "";

		public boolean hasFrames() { return windows > 0; }

		/** The stored json shape, with the aggregates rounded to one or two
		 *  decimals. */
		public java.util.Map<String, Object> toMap() {
			java.util.Map<String, Object> m = new java.util.LinkedHashMap<String, Object>();
			// Integer fields are written as doubles, and fromMap casts them back.
			m.put("start", (double) startMs);
			m.put("seconds", (double) seconds);
			m.put("windows", (double) windows);
			m.put("avg", r1(avg));
			m.put("low", r1(low));
			m.put("worst", r1(worst));
			m.put("gpu", r2(gpu));
			m.put("scale", r2(scale));
			java.util.List<Object> g = new java.util.ArrayList<Object>();
			for (float f : graph) g.add(Double.valueOf(r1(f)));
			m.put("graph", g);
			// The key is omitted when unrated, and fromMap restores it as "".
			if (!rating.isEmpty()) m.put("rating", rating);
			return m;
		}

		/** Rebuilds a stored card; a non-numeric graph entry counts 0. */
		@SuppressWarnings("unchecked")
		public static Session fromMap(java.util.Map<String, Object> m) {
			Session s = new Session();
			s.startMs = (long) MiniJson.num(m, "start", 0);
			s.seconds = (long) MiniJson.num(m, "seconds", 0);
			s.windows = (int) MiniJson.num(m, "windows", 0);
			s.avg = (float) MiniJson.num(m, "avg", 0);
			s.low = (float) MiniJson.num(m, "low", 0);
			s.worst = (float) MiniJson.num(m, "worst", 0);
			s.gpu = (float) MiniJson.num(m, "gpu", 0);
			s.scale = (float) MiniJson.num(m, "scale", 0);
			s.rating = MiniJson.str(m, "rating", "");
			Object g = m.get("graph");
			if (g instanceof java.util.List) {
				java.util.List<?> l = (java.util.List<?>) g;
				s.graph = new float[l.size()];
				for (int i = 0; i < l.size(); i++) s.graph[i] = l.get(i) instanceof Number ? ((Number) l.get(i)).floatValue() : 0f;
			}
			return s;
		}

		/** A one-line text summary of the card. */
		public String line() {
			StringBuilder b = new StringBuilder();
			// Formats in the JVM's default time zone.
			b.append(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(new java.util.Date(startMs)));
			b.append(", ").append(seconds / 60).append(" min ").append(seconds % 60).append(" s");
			if (hasFrames()) {
				b.append(String.format(java.util.Locale.US, ", %.1f fps avg, 1%% low %.1f, worst %.1f", Float.valueOf(avg), Float.valueOf(low), Float.valueOf(worst)));
				if (gpu > 0f) b.append(String.format(java.util.Locale.US, ", GPU %.2f ms", Float.valueOf(gpu)));
				if (scale > 0f) b.append(String.format(java.util.Locale.US, ", scale %.0f%%", Float.valueOf(scale * 100f)));
				b.append(", ").append(windows).append(" readings");
			} else b.append(", no frame readings");
			if (!rating.isEmpty()) b.append(", rated ").append(rating);
			return b.toString();
		}
	}

	private SessionStats() {}

	/**
	 * Example: 59.96 becomes round(599.6) = 600, which gives 60.0.
	 */
	private static double r1(float v) { return Math.round(v * 10.0) / 10.0; }
	private static double r2(float v) { return Math.round(v * 100.0) / 100.0; }

	/** Folds the windows observed during one session into one card: window
	 *  mean for fps, the lowest fps seen as worst, mean of the per-window
	 *  1%-low fps, mean of the nonzero gpu reads, and the last reading's
	 *  render scale. The graph keeps the newest {@link #GRAPH} fps values.
	 *  p99 falls back to the worst frame time per window when no p99 is
	 *  reported. */
	public static Session summarize(java.util.List<float[]> windows, long startMs, long seconds) {
		Session s = new Session();
		s.startMs = startMs;
		// A negative duration is stored as 0.
		s.seconds = Math.max(0L, seconds);
		s.windows = windows.size();
		// With no windows every aggregate stays 0, the graph is empty and hasFrames() is false.
		if (windows.isEmpty()) return s;
		// worst starts at MAX_VALUE so the first window always replaces it.
		float fps = 0, low = 0, worst = Float.MAX_VALUE, gpu = 0;
		int lowN = 0, gpuN = 0;
		for (float[] w : windows) {
			fps += w[0]; worst = Math.min(worst, w[0]);
			// The frame time in ms becomes fps: p = 16 gives 62.5. Windows with neither time
			// positive are left out of the 1%-low mean.
			float p = w[3] > 0f ? w[3] : w[2];
			if (p > 0f) { low += 1000f / p; lowN++; }
			if (w[4] > 0f) { gpu += w[4]; gpuN++; }
		}
		s.avg = fps / windows.size();
		s.low = lowN > 0 ? low / lowN : 0f;
		s.worst = worst;
		s.gpu = gpuN > 0 ? gpu / gpuN : 0f;
		// Taken from the last window, not averaged.
		s.scale = windows.get(windows.size() - 1)[5];
		int n = Math.min(GRAPH, windows.size());
		s.graph = new float[n];
		// Keeps the newest n values in oldest-first order. With 75 windows, indices 15 to 74 are
		// kept.
		for (int i = 0; i < n; i++) s.graph[i] = windows.get(windows.size() - n + i)[0];
		return s;
	}

	/** Parses the persisted history (newest first). Tolerant of empty input;
	 *  entries that are not json objects are skipped, and a broken blob
	 *  yields an empty list. */
	@SuppressWarnings("unchecked")
	public static java.util.List<Session> parseHistory(String json) {
		java.util.List<Session> out = new java.util.ArrayList<Session>();
		if (json == null || json.trim().isEmpty()) return out;
		try {
			Object v = MiniJson.parse(json);
			if (v instanceof java.util.List) {
				for (Object e : (java.util.List<?>) v)
					if (e instanceof java.util.Map) out.add(Session.fromMap((java.util.Map<String, Object>) e));
			}
		} catch (RuntimeException bad) {
			// Any failure also discards entries already parsed.
			return new java.util.ArrayList<Session>();
		}
		return out;
	}

	/** Serialises a history (newest first). */
	public static String historyJson(java.util.List<Session> sessions) {
		java.util.List<Object> l = new java.util.ArrayList<Object>();
		for (Session s : sessions) l.add(s.toMap());
		return MiniJson.write(l);
	}

	/** Pushes {@code s} onto the front - only when it has frame readings or
	 *  lasted at least a minute - and bounds the result at
	 *  {@link #HISTORY_MAX}. */
	public static java.util.List<Session> push(java.util.List<Session> history, Session s) {
		java.util.List<Session> out = new java.util.ArrayList<Session>();
		// A frameless session shorter than a minute is dropped, but the history is still copied
		// and trimmed.
		if (s.hasFrames() || s.seconds >= 60) out.add(s);
		// The new card goes first, so trimming removes the oldest entries.
		for (Session o : history) if (out.size() < HISTORY_MAX) out.add(o);
		return out;
	}

	/** "42 s" / "3 min 30 s" / "2 h 05 min". */
	public static String duration(long seconds) {
		// Leftover seconds are dropped: 7530 gives "2 h 05 min".
		if (seconds >= 3600) return String.format(java.util.Locale.ROOT, "%d h %02d min", Long.valueOf(seconds / 3600), Long.valueOf((seconds % 3600) / 60));
		if (seconds >= 60) return String.format(java.util.Locale.ROOT, "%d min %02d s", Long.valueOf(seconds / 60), Long.valueOf(seconds % 60));
		return seconds + " s";
	}
}
