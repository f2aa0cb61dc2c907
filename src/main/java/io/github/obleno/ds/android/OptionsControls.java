package io.github.obleno.ds.android;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.OptionsEngine;

import java.util.ArrayList;
import java.util.List;

/** Component layer — ONE factory turning a generic Row into the right view. The per-kind
    decisions (segmented vs select vs cards) live HERE, once. */
public final class OptionsControls {
  private OptionsControls() {}

  /** Receives the input of a control. */
  public interface Sink {
    void step(OptionsEngine.Row r, int delta);
    void focus(OptionsEngine.Row r);
    void range(OptionsEngine.Row r, int value);
    /** Visible token → display text. */
    String text(String token);
  }

  public interface Control {
    View view();
    /** Refresh from the model. */
    void update();
  }

  public static Control make(DsKit k, OptionsEngine model, OptionsEngine.Row r, Sink sink) {
    switch (r.kind) {
      case BOOL: return toggle(k, model, r, sink);
      case RANGE: return slider(k, model, r, sink);
      case ACTION: return ghost(k, model, r, sink);
      case INFO: return info(k, model, r, sink);
      default:
        // An explicit "cards" or "select" control wins over the choice count; spec.control must be
        // non-null.
        if (r.spec.control.equals("cards")) return cards(k, model, r, sink);
        if (r.spec.control.equals("select")) return select(k, model, r, sink);
        // 0, 1 or 5+ choices fall through to select.
        int n = model.choiceTokens(r).size();   // 2..4 choices fit a segmented control
        return (n >= 2 && n <= 4) ? segmented(k, model, r, sink) : select(k, model, r, sink);
    }
  }

  private static Control toggle(DsKit k, OptionsEngine m, OptionsEngine.Row r, Sink s) {
    Toggle t = new Toggle(k);
    // The click only asks the model for a step; the toggle shows the new state once update() runs.
    t.setOnClickListener(b -> s.step(r, 1));
    return new Control() {
      public View view() { return t; }
      public void update() { t.setOn(m.boolValue(r)); t.setMuted(m.disabled(r)); }
    };
  }

  private static Control slider(DsKit k, OptionsEngine m, OptionsEngine.Row r, Sink s) {
    SliderRow sl = new SliderRow(k);
    // Integer division, and step must be non-zero. For example, min 0, max 100, step 5 gives 20
    // positions, and position 7 sends 35.
    sl.setMax((r.max - r.min) / r.step);
    sl.setOnChange(p -> s.range(r, r.min + p * r.step));
    return new Control() {
      public View view() { return sl; }
      public void update() {
        // The inverse mapping; an off-grid value truncates, so 37 with step 5 shows position 7.
        sl.setProgress((m.intValue(r) - r.min) / r.step);
        sl.setValue(s.text(m.valueText(r)));
      }
    };
  }

  /** Action row: ghost button with the value text and the row icon, or a chevron; a click
      steps the row. */
  private static Control ghost(DsKit k, OptionsEngine m, OptionsEngine.Row r, Sink s) {
    GhostButton g = new GhostButton(k);
    g.setOnClickListener(b -> s.step(r, 1));
    return new Control() {
      public View view() { return g; }
      public void update() {
        // An empty spec icon falls back to a chevron.
        g.set(r.spec.icon.isEmpty() ? "chevron-right" : r.spec.icon,
              s.text(m.valueText(r)));
        g.setMuted(m.disabled(r));
      }
    };
  }

  /** Read-only value line in bold. */
  private static Control info(DsKit k, OptionsEngine m, OptionsEngine.Row r, Sink s) {
    TextView v = k.label("", DsMetrics.T_BODY, k.t.fg);
    v.setTypeface(k.body, Typeface.BOLD);
    return new Control() {
      public View view() { return v; }
      public void update() { v.setText(s.text(m.valueText(r))); }
    };
  }

  /** Choice cards: one card per choice token that has a card spec, with a subtitle from
      the environment. */
  private static Control cards(DsKit k, OptionsEngine m, OptionsEngine.Row r, Sink s) {
    ChoiceCards c = new ChoiceCards(k);
    c.setOnPick(i -> pick(m, r, s, i));
    return new Control() {
      public View view() { return c; }
      public void update() {
        List<ChoiceCards.Card> cs = new ArrayList<>();
        // Tokens without a card spec and card specs without a token are both dropped.
        int n = Math.min(r.spec.cards.size(), m.choiceTokens(r).size());
        List<String> toks = m.choiceTokens(r);
        for (int i = 0; i < n; i++)
          cs.add(new ChoiceCards.Card(r.spec.cards.get(i).icon, s.text(toks.get(i)),
              s.text(m.env().cardSub(r.key, i))));
        int pick = m.choiceIndex(r);
        // A current choice beyond the shown cards selects no card.
        c.set(cs, pick < n ? pick : -1);
        c.setMuted(m.disabled(r));
      }
    };
  }

  private static Control segmented(DsKit k, OptionsEngine m, OptionsEngine.Row r, Sink s) {
    Segmented sg = new Segmented(k);
    sg.setOnPick(i -> pick(m, r, s, i));
    return new Control() {
      public View view() { return sg; }
      public void update() {
        List<String> vis = new ArrayList<>();
        for (String t : m.choiceTokens(r)) vis.add(s.text(t));
        sg.set(vis, m.choiceIndex(r));
        sg.setMuted(m.disabled(r));
      }
    };
  }

  private static Control select(DsKit k, OptionsEngine m, OptionsEngine.Row r, Sink s) {
    SelectBox b = new SelectBox(k);
    // An empty spec icon is passed on as null.
    b.setIcon(r.spec.icon.isEmpty() ? null : r.spec.icon);
    b.setOnClickListener(v -> s.step(r, 1));
    return new Control() {
      public View view() { return b; }
      public void update() { b.setValue(s.text(m.valueText(r))); b.setMuted(m.disabled(r)); }
    };
  }

  /** Click routing: picking the current choice focuses the row; picking another steps by
      the index difference. */
  private static void pick(OptionsEngine m, OptionsEngine.Row r, Sink s, int i) {
    // The picked index is ignored, so the sink decides what a step on a disabled row does.
    if (m.disabled(r)) { s.step(r, 1); return; }   // disabled: forward a single step
    // Can be negative: picking index 1 while index 3 is current sends step(-2).
    int d = i - m.choiceIndex(r);
    if (d == 0) s.focus(r); else s.step(r, d);
  }
}
