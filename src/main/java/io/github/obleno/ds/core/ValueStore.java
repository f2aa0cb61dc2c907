package io.github.obleno.ds.core;

/**
 * Where one instance's option values live. The engine never touches a config
 * format.
 */
public interface ValueStore {
	/** The stored value, as text, or null when the key has never been
	 *  persisted. */
	String get(String key);
	/** Persists one value. */
	void set(String key, String value);
	/** Handles a per-tab reset through the host's own reset routine and returns
	 *  true; the engine fills per-row defaults only when nothing handled it. */
	boolean resetTab(String tabKey);
}
