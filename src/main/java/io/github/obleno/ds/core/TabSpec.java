package io.github.obleno.ds.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Declarative option content: tabs and their option rows. Rows may carry a
 * {@code when} condition; the host's {@link OptionsEnv} decides which survive
 * for its configuration.
 */
public final class TabSpec {
	public final String key;
	public final String icon;
	public String title, sub;
	/** Optional advisory drawn atop the tab. Empty when absent. */
	public String warning = "";
	public final List<OptionSpec> rows;

	public TabSpec(String key, String icon, OptionSpec... rows) {
		this.key = key; this.icon = icon;
		// Title and sub default to tokens built from the key. Key "video" gives "tab_video" and
		// "tab_video_sub".
		this.title = "tab_" + key; this.sub = "tab_" + key + "_sub";
		// Copied because Arrays.asList is fixed-size and add must be able to grow the list.
		this.rows = new ArrayList<OptionSpec>(Arrays.asList(rows));
	}

	public TabSpec warning(String res) { this.warning = res; return this; }

	public TabSpec add(OptionSpec s) { rows.add(s); return this; }
}
