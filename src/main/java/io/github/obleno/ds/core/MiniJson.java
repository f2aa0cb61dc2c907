/*
 * Converts between JSON text and plain Java values with a single-pass recursive-descent reader and
 * a recursive writer. parse builds a throwaway instance holding the text and a cursor, calls value
 * once, skips trailing whitespace and rejects anything left over. value dispatches on the first
 * non-blank character and recurses for members and elements, and string handles escapes. write
 * mirrors that recursion, while num and str read typed fields from a parsed object with a
 * fallback.
 */
package io.github.obleno.ds.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader and writer for the persisted history: objects are
 * {@code Map<String,Object>} (insertion order kept), arrays {@code List<Object>},
 * numbers Double. Malformed text throws a RuntimeException.
 */
public final class MiniJson {
	private final String s;
	private int i;

	private MiniJson(String s) { this.s = s; }

	public static Object parse(String text) {
		MiniJson p = new MiniJson(text);
		Object v = p.value();
		p.ws();
		// Trailing text makes the whole parse fail: for "[1] x", value stops at index 3, ws moves
		// to 4, and 4 is below the length 5.
		if (p.i < text.length()) throw p.fail();
		return v;
	}

	public static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(v, b);
		return b.toString();
	}

	public static double num(Map<String, Object> m, String key, double def) {
		Object v = m.get(key);
		// A missing key or a value of another type gives def. Numbers always parse as Double, so a
		// stored 3 reads back as 3.0.
		return v instanceof Number ? ((Number) v).doubleValue() : def;
	}

	public static String str(Map<String, Object> m, String key, String def) {
		Object v = m.get(key);
		return v instanceof String ? (String) v : def;
	}

	private RuntimeException fail() { return new IllegalArgumentException("bad json at " + i); }

	private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

	private char next() {
		if (i >= s.length()) throw fail();
		return s.charAt(i++);
	}

	private void expect(String word) {
		if (!s.startsWith(word, i)) throw fail();
		i += word.length();
	}

	private Object value() {
		ws();
		// Past the end, c is 0, which matches no branch and falls to the number scan, where the
		// empty substring makes Double.valueOf throw.
		char c = i < s.length() ? s.charAt(i) : 0;
		if (c == '{') {
			i++;
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			ws();
			// The empty-object check comes before the loop because the loop requires a quoted key
			// after every opening brace or comma.
			if (i < s.length() && s.charAt(i) == '}') { i++; return m; }
			do {
				ws();
				if (next() != '"') throw fail();
				String k = string();
				ws();
				if (next() != ':') throw fail();
				// A duplicate key keeps its last value at the position of its first appearance,
				// since LinkedHashMap.put does not reorder an existing key.
				m.put(k, value());
				ws();
				c = next();
			} while (c == ',');
			if (c != '}') throw fail();
			return m;
		}
		if (c == '[') {
			i++;
			List<Object> l = new ArrayList<Object>();
			ws();
			if (i < s.length() && s.charAt(i) == ']') { i++; return l; }
			do {
				l.add(value());
				ws();
				c = next();
			} while (c == ',');
			if (c != ']') throw fail();
			return l;
		}
		if (c == '"') { i++; return string(); }
		if (c == 't') { expect("true"); return Boolean.TRUE; }
		if (c == 'f') { expect("false"); return Boolean.FALSE; }
		if (c == 'n') { expect("null"); return null; }
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
		// Double.valueOf throws NumberFormatException (a RuntimeException) on anything malformed.
		return Double.valueOf(s.substring(start, i));
	}

	/** Reads a string body; the opening quote is already consumed. */
	private String string() {
		StringBuilder b = new StringBuilder();
		for (char c = next(); c != '"'; c = next()) {
			if (c != '\\') { b.append(c); continue; }
			c = next();
			switch (c) {
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'n': b.append('\n'); break;
				case 'r': b.append('\r'); break;
				case 't': b.append('\t'); break;
				case 'u':
					// The four hex digits follow the u directly; fewer than four left makes
					// substring throw, and non-hex digits make parseInt throw.
					b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
					break;
				default: b.append(c); // '"', '\\' and '/' stand for themselves
			}
		}
		return b.toString();
	}

	private static void write(Object v, StringBuilder b) {
		if (v instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) b.append(',');
				first = false;
				quote(String.valueOf(e.getKey()), b);
				b.append(':');
				write(e.getValue(), b);
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			for (int k = 0; k < ((List<?>) v).size(); k++) {
				if (k > 0) b.append(',');
				write(((List<?>) v).get(k), b);
			}
			b.append(']');
		} else if (v instanceof String) {
			quote((String) v, b);
		} else if (v instanceof Number) {
			double d = ((Number) v).doubleValue();
			// Whole values are written without a fraction: 1700000000000.0 gives 1700000000000.
			if (d == Math.rint(d) && Math.abs(d) < 1e15) b.append((long) d);
			else b.append(d);
		} else {
			b.append(v); // Boolean or null
		}
	}

	private static void quote(String t, StringBuilder b) {
		b.append('"');
		for (int k = 0; k < t.length(); k++) {
			char c = t.charAt(k);
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c == '\n') b.append("\\n");
			else if (c == '\r') b.append("\\r");
			else if (c == '\t') b.append("\\t");
			else if (c < 0x20) b.append(String.format(java.util.Locale.ROOT, "\\u%04x", (int) c));
			else b.append(c);
		}
		b.append('"');
	}
}
