/*
 * Mutable holder for home-screen content: its string fields default to empty, and items collects
 * menu entries in insertion order through the chaining item method.
 */
package io.github.obleno.ds.core;

import java.util.ArrayList;
import java.util.List;

/** What the HOME screen shows: the logo, the menu items, the nav hints
 *  and the version stamp. */
public final class HomeSpec {
  public String logoAsset = "";

  public String version = "";

  public String kicker = "";
  public String subtitle = "";
  public String title = "";

  public String hintSelect = "";
  public String hintBack = "";
  public String details = "";

  public boolean menuRight;

  public static final class Item {
    public final String key, icon, label, hint;
    public Item(String key, String icon, String label, String hint) {
      // A null hint is stored as an empty string; the other three values are kept as given, null
      // included.
      this.key = key; this.icon = icon; this.label = label; this.hint = hint == null ? "" : hint;
    }
  }

  public final List<Item> items = new ArrayList<>();

  public HomeSpec item(String key, String icon, String label, String hint) {
    items.add(new Item(key, icon, label, hint));
    return this;
  }
}
