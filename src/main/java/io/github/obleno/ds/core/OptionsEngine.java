package io.github.obleno.ds.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The settings navigation and value engine. It owns tab / row selection, the
 * cursors, every cycle step and every read / write of a value, but it owns no
 * values of its own: a {@link ValueStore} persists them and an {@link OptionsEnv}
 * supplies the host-specific view (conditions, locked rows, live values, reset
 * semantics). The layer above turns a key press into an {@link Nav}, dispatches the
 * {@link Outcome} and draws from the engine.
 *
 * <p>Rows whose {@code when} condition does not hold are left out of this
 * instance, and tabs left without rows are dropped.
 */
public class OptionsEngine {
	public enum Nav { UP, DOWN, LEFT, RIGHT, SELECT, BACK, PREV_TAB, NEXT_TAB }
	public enum Kind { CHOICE, BOOL, RANGE, ACTION, INFO }
	public enum Outcome { NONE, MOVED, CHANGED, ACTION, CLOSE }

	/** One row of the live set: the spec plus a resolved view of it. */
	public static final class Row {
		public final OptionSpec spec;
		public final String key;
		public final Kind kind;
		public final boolean restart, experimental;
		public final int min, max, step;
		Row(OptionSpec s) { spec = s; key = s.key; kind = s.kind; restart = s.restart; experimental = s.experimental; min = s.min; max = s.max; step = s.step; }
		public String label() { return spec.label; }
		public String sub() { return spec.sub; }
		public String icon() { return spec.icon; }
	}

	/** One resolved tab: exists only when at least one of its rows survived the filter. */
	public static final class Tab {
		public final String key, icon, title, sub, warning;
		public final List<Row> rows;
		Tab(TabSpec t, List<Row> rows) { key = t.key; icon = t.icon; title = t.title; sub = t.sub; warning = t.warning; this.rows = rows; }
	}

	protected final ValueStore store;
	protected final OptionsEnv env;
	private final List<Tab> tabs = new ArrayList<Tab>();
	private int tab, row;
	private boolean inRows;
	/** The row the most recent {@link #stepSelected} acted on, so the layer above
	 *  can read back what a cycle actually chose. */
	private Row lastRow;

	public OptionsEngine(List<TabSpec> specs, ValueStore store, OptionsEnv env) {
		this.store = store; this.env = env;
		for (TabSpec t : specs) {
			List<Row> rows = new ArrayList<Row>();
			// An empty when keeps the row unconditionally. Flags are read only here, so a flag
			// that changes later neither adds nor removes rows from this instance.
			for (OptionSpec s : t.rows) if (s.when.isEmpty() || env.flag(s.when)) rows.add(new Row(s));
			// Every kept tab has at least one row, which the modulo over the row count in nav
			// relies on.
			if (!rows.isEmpty()) tabs.add(new Tab(t, rows));
		}
	}

	public List<Tab> tabs() { return Collections.unmodifiableList(tabs); }
	public Tab tab() { return tabs.get(tab); }
	public int tabIndex() { return tab; }
	public int rowIndex() { return row; }
	public boolean focusOnRows() { return inRows; }
	public Row selectedRow() { return tabs.get(tab).rows.get(row); }

	/** The row the most recent {@link #stepSelected} acted on, or null before any
	 *  and after every {@link #nav}. */
	public Row lastRow() { return lastRow; }

	/** The environment this engine resolves against. */
	public OptionsEnv env() { return env; }

	/** First row with {@code key} in any tab, or null. */
	public Row find(String key) {
		for (Tab t : tabs) for (Row r : t.rows) if (r.key.equals(key)) return r;
		return null;
	}

	/** Every key in this instance's option set, in stable tab/row order and
	 *  without duplicates. */
	public List<String> allKeys() {
		List<String> keys = new ArrayList<String>();
		// A key repeated across tabs is listed once, at its first position.
		for (Tab t : tabs) for (Row r : t.rows) if (!keys.contains(r.key)) keys.add(r.key);
		return keys;
	}

	// --- value access ----------------------------------------------------

	private List<OptionSpec.Choice> choicesOf(Row r) {
		return r.spec.dynamic ? env.choices(r.key) : r.spec.choices;
	}

	public int count(Row r) {
		switch (r.kind) {
			case CHOICE: return choicesOf(r).size();
			case BOOL:   return 2;
			default:     return 0;
		}
	}

	public boolean boolValue(Row r) { return "1".equals(store.get(r.key)); }
	/**
	 * A null or non-numeric stored value reads as 0, because the exception from trim or parseInt
	 * is caught.
	 */
	public int intValue(Row r) { try { return Integer.parseInt(store.get(r.key).trim()); } catch (RuntimeException e) { return 0; } }
	public String value(Row r) { String v = store.get(r.key); return v == null ? "" : v; }

	/** Whether this row wants a restart hint: the spec allows it and the
	 *  environment reports a restart pending for its key. */
	public boolean restartPending(Row r) { return r.restart && env.restartPending(r.key); }

	/** The displayed current value: a non-empty value from the environment wins,
	 *  then the row's own meaning; bare localisation tokens come back for the
	 *  presentation layer to resolve, "@choose" when no choice token applies. */
	public String valueText(Row r) {
		String ext = env.external(r.key);
		if (ext != null && !ext.isEmpty()) return ext;
		switch (r.kind) {
			case BOOL: return boolValue(r) ? "@on" : "@off";
			case CHOICE: {
				List<OptionSpec.Choice> cs = choicesOf(r);
				int at = choiceIndex(r);
				// An empty token also falls back to "@choose".
				return at >= 0 && at < cs.size() && !cs.get(at).token.isEmpty() ? cs.get(at).token : "@choose";
			}
			case ACTION: return "@cap_" + r.spec.caption;
			case RANGE: return intValue(r) + r.spec.unit;
			default: return "@choose";
		}
	}

	/** Static choice tokens, for hosts resolving their own labels. */
	public List<String> choiceTokens(Row r) {
		List<String> out = new ArrayList<String>();
		if (r.kind != Kind.CHOICE || r.spec.dynamic) return out;
		for (OptionSpec.Choice c : r.spec.choices) out.add(c.token);
		return out;
	}

	/** Index of the current value in the row's choice set, 0 when not found. */
	public int choiceIndex(Row r) {
		if (r.kind != Kind.CHOICE) return 0;
		String cur = value(r);
		List<OptionSpec.Choice> cs = choicesOf(r);
		for (int i = 0; i < cs.size(); i++) if (cs.get(i).value.equals(cur)) return i;
		return 0;
	}

	public boolean disabled(Row r) { return disabledReason(r) != null; }
	/** Why the row is locked right now (a token for the presentation layer), or
	 *  null when it may be edited. */
	public String disabledReason(Row r) { return r.kind == Kind.INFO ? "" : env.disabledReason(r.key); }

	// --- mutation --------------------------------------------------------

	/** Steps a row's value by {@code d} through its legal set; refuses actions,
	 *  info rows, disabled rows and empty choice sets. */
	public boolean step(Row r, int d) {
		if (r.kind == Kind.ACTION || r.kind == Kind.INFO || disabled(r)) return false;
		if (r.kind == Kind.RANGE) return setRange(r, intValue(r) + r.step * d);
		if (r.kind == Kind.BOOL) { store.set(r.key, boolValue(r) ? "0" : "1"); return true; }
		List<OptionSpec.Choice> cs = choicesOf(r); if (cs.isEmpty()) return false;
		int n = cs.size(), at = choiceIndex(r);
		// The double modulo keeps the index non-negative for negative d: at=0, d=-1, n=3 gives
		// ((-1)%3+3)%3 = 2. Because choiceIndex falls back to 0, an unknown stored value steps
		// from the first choice.
		store.set(r.key, cs.get(((at + d) % n + n) % n).value);
		return true;
	}

	/** Sets a {@code RANGE} row to {@code value}, snapping to its step and clamping
	 *  to its bounds; returns whether the value actually changed. */
	public boolean setRange(Row r, int value) {
		if (r.kind != Kind.RANGE) return false;
		// Snaps first, then clamps, so a bound that is not a multiple of step can still be
		// reached. Example: step 5, value 12 gives round(2.4)*5 = 10.
		int v = Math.max(r.min, Math.min(r.max, Math.round(value / (float) r.step) * r.step));
		// Nothing is written when the value is unchanged, so stepping at a bound yields
		// Outcome.NONE.
		if (v == intValue(r)) return false;
		store.set(r.key, String.valueOf(v));
		return true;
	}

	/** Resets every editable row of {@code tabKey} - through the store's own reset
	 *  routine, or else to each row's non-empty spec default. */
	public void resetTab(String tabKey) {
		// The per-row fallback runs only when the store did not handle the reset. Rows with an
		// empty default keep their value, and only rows that survived the filter are touched.
		if (store.resetTab(tabKey)) return;
		for (Tab t : tabs) if (t.key.equals(tabKey))
			for (Row r : t.rows) if (r.kind != Kind.ACTION && r.kind != Kind.INFO && !r.spec.def.isEmpty()) store.set(r.key, r.spec.def);
	}

	// --- selection -------------------------------------------------------

	public void selectTab(int t) { tab = Math.max(0, Math.min(tabs.size() - 1, t)); row = 0; }
	/** Selects tab {@code t}, row {@code r}, and focuses the row list. */
	public void selectRow(int t, int r) { selectTab(t); row = Math.max(0, Math.min(tabs.get(tab).rows.size() - 1, r)); inRows = true; }
	/** Back to the tab rail with the rows panel dismissed. */
	public void reset() { tab = 0; row = 0; inRows = false; lastRow = null; }

	public Outcome nav(Nav n) {
		// Cleared on every move, so lastRow is non-null only when this call goes through
		// stepSelected.
		lastRow = null;
		int rows = tabs.get(tab).rows.size();
		switch (n) {
			case PREV_TAB: case NEXT_TAB:
				// Adding tabs.size() before the modulo keeps the result non-negative, so PREV_TAB
				// from the first tab wraps to the last.
				selectTab((tab + (n == Nav.PREV_TAB ? -1 : 1) + tabs.size()) % tabs.size());
				return Outcome.MOVED;
			case UP: case DOWN: {
				int d = n == Nav.UP ? -1 : 1;
				// In the row list UP/DOWN wrap through rows; on the tab rail they change tab
				// instead.
				if (inRows) row = (row + d + rows) % rows;
				else selectTab((tab + d + tabs.size()) % tabs.size());
				return Outcome.MOVED;
			}
			case LEFT: case RIGHT:
				if (!inRows) {
					// On the rail only RIGHT enters the rows; LEFT does nothing.
					if (n == Nav.RIGHT) { inRows = true; return Outcome.MOVED; }
					return Outcome.NONE;
				}
				return stepSelected(n == Nav.LEFT ? -1 : 1);
			case SELECT:
				if (!inRows) { inRows = true; return Outcome.MOVED; }
				return stepSelected(1);
			// Covers BACK: it first leaves the row list, and only a second BACK closes.
			default:
				if (inRows) { inRows = false; return Outcome.MOVED; }
				return Outcome.CLOSE;
		}
	}

	/** Steps the selected row and reports what happened. */
	public Outcome stepSelected(int d) {
		Row r = selectedRow(); lastRow = r;
		if (r.kind == Kind.INFO) return Outcome.NONE;
		// An action fires only on a forward step (RIGHT or SELECT), never on LEFT.
		if (r.kind == Kind.ACTION) return d > 0 ? Outcome.ACTION : Outcome.NONE;
		return step(r, d) ? Outcome.CHANGED : Outcome.NONE;
	}
}
