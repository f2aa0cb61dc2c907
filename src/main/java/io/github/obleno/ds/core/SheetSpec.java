package io.github.obleno.ds.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Declarative sheet content: the list of items a sheet shows, its title,
 * subtitle and pill label. No rendering here.
 */
public final class SheetSpec {
	public String title = "";
	public String subtitle = "";
	public String pill = "";
	public final List<Item> items = new ArrayList<Item>();

	public static final class Item {
		public final String key, icon, label;
		public Item(String key, String icon, String label) { this.key = key; this.icon = icon; this.label = label; }
	}

	/**
	 * Returns this for chaining. Items keep insertion order, and duplicate keys are allowed.
	 */
	public SheetSpec item(String key, String icon, String label) {
		items.add(new Item(key, icon, label));
		return this;
	}
}
