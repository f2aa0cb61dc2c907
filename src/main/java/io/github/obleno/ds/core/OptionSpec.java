/*
 * Describes one menu option through five static factories and fluent setters that return the same
 * instance. Every factory runs the private constructor, which derives label and sub text keys from
 * the option key. The factories then set kind-specific fields. Chained calls overwrite earlier
 * values, so a later call wins.
 */
package io.github.obleno.ds.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Declarative option entry: the menu column is generated from these, so
 *  adding a tweak is a table row, not a view edit. */
public final class OptionSpec {
  public final String key;
  public String label;
  public final OptionsEngine.Kind kind;

  public boolean dynamic;
  public String unit = "";   // RANGE decoration
  public int min, max, step = 1;
  public List<Choice> choices = Collections.emptyList(); // CHOICE
  public List<Card> cards = Collections.emptyList();     // CHOICE: select-card variant
  public String icon = "";
  public String caption = "open";
  public boolean restart, experimental;
  public String when = "";     // gating flag
  public String def = "";      // default value
  public String control = "";  // ""=type default, "select" = dropdown, "cards" = select-card grid
  public String sub;           // sub-line text key
  public static final class Choice { public final String value; public final String token;
    public Choice(String value, String token) { this.value = value; this.token = token; } }

  public static final class Card { public final String icon, sub;
    public Card(String icon, String sub) { this.icon = icon; this.sub = sub; } }

  private OptionSpec(String key, OptionsEngine.Kind kind) {
    this.key = key;
    this.kind = kind;
    // Text keys come from the option key; for example, key "vsync" gives "opt_vsync" and
    // "opt_vsync_sub", and texts() replaces both.
    this.label = "opt_" + key;
    this.sub = "opt_" + key + "_sub";
  }

  /**
   * Booleans start with def "1"; a later def() call replaces it.
   */
  public static OptionSpec bool(String key) { return new OptionSpec(key, OptionsEngine.Kind.BOOL).def("1"); }
  public static OptionSpec choice(String key, Choice... choices) {
    OptionSpec s = new OptionSpec(key, OptionsEngine.Kind.CHOICE);
    // The varargs are copied into a fresh ArrayList; with no choices the list is empty and def
    // stays empty.
    s.choices = new ArrayList<>(Arrays.asList(choices));
    // A choice's default is its first choice; .def() overrides it.
    if (choices.length > 0) s.def = choices[0].value;
    return s;
  }
  public static OptionSpec range(String key, int min, int max, int step, String unit) {
    OptionSpec s = new OptionSpec(key, OptionsEngine.Kind.RANGE);
    // Values are stored without checks, so min above max or a zero step is accepted as given.
    s.min = min; s.max = max; s.step = step; s.unit = unit;
    return s;
  }
  public static OptionSpec action(String key, String icon, String caption) {
    OptionSpec s = new OptionSpec(key, OptionsEngine.Kind.ACTION);
    s.icon = icon; s.caption = caption;
    return s;
  }
  /** Read-only informer: label + value. */
  public static OptionSpec info(String key) { return new OptionSpec(key, OptionsEngine.Kind.INFO); }

  public static Choice c(String value, String token) { return new Choice(value, token); }

  public OptionSpec texts(String title, String subtitle) { this.label = title; this.sub = subtitle; return this; }
  /**
   * Setting cards also switches control to "cards"; a later select() replaces it and leaves the
   * card list in place.
   */
  public OptionSpec cards(Card... cards) { this.control = "cards"; this.cards = new ArrayList<>(Arrays.asList(cards)); return this; }
  public OptionSpec select() { this.control = "select"; return this; }
  public OptionSpec dynamic() { dynamic = true; return this; }
  public OptionSpec restart() { restart = true; return this; }
  public OptionSpec experimental() { experimental = true; return this; }
  public OptionSpec when(String flag) { when = flag; return this; }
  /**
   * Called after choice(), this overrides the first-choice default.
   */
  public OptionSpec def(String value) { def = value; return this; }
  public OptionSpec icon(String name) { icon = name; return this; }
}
