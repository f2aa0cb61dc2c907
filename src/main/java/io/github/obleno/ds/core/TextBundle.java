package io.github.obleno.ds.core;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A host mod's own localisation: key -> language -> text. An unregistered key
 * yields the empty string so callers can fall back to a reference token, and
 * nothing here throws for either a missing key or an unregistered language.
 *
 * <p>One bundle is active at a time, swapped by {@link #install}.
 */
public final class TextBundle {
	/**
	 * volatile so threads calling active() see a bundle installed on another thread.
	 */
	private static volatile TextBundle active = new TextBundle();

	/** key -> (language -> value). */
	private final Map<String, Map<String, String>> byName = new HashMap<String, Map<String, String>>();

	/**
	 * null means English. "pt_BR" becomes "pt-br".
	 */
	private static String norm(String tag) { return tag == null ? "en" : tag.replace('_', '-').toLowerCase(Locale.ROOT); }

	/** Registers one value for a key in a language; the base language gets it too
	 *  unless it already has a value. */
	public void put(String name, String lang, String text) {
		Map<String, String> m = byName.get(name);
		if (m == null) byName.put(name, m = new HashMap<String, String>());
		String l = norm(lang);
		m.put(l, text);
		int dash = l.indexOf('-');
		// Only the first regional variant fills the base: "pt-br" then "pt-pt" leaves "pt" with
		// the pt-br text. An explicit base put always overwrites it.
		if (dash > 0 && !m.containsKey(l.substring(0, dash))) m.put(l.substring(0, dash), text);
	}

	public boolean has(String name) { return byName.containsKey(name); }

	/** A registered key's value for {@code tag}, with the fallback chain:
	 *  exact language, then its base language, then English, and an empty string
	 *  when nothing matches. */
	public String get(String name, String tag) {
		Map<String, String> m = byName.get(name);
		if (m == null) return "";
		String l = norm(tag), s = m.get(l);
		// Exact tag, then base language, then "en".
		if (s == null && l.indexOf('-') > 0) s = m.get(l.substring(0, l.indexOf('-')));
		if (s == null) s = m.get("en");
		return s == null ? "" : s;
	}

	public int size() { return byName.size(); }

	/** Installs {@code bundle} as the active one; null installs an empty bundle. */
	public static void install(TextBundle bundle) { active = bundle == null ? new TextBundle() : bundle; }

	public static TextBundle active() { return active; }
}
