/*
 * Holds a fixed table that pairs each icon name with one SVG path string drawn in a 24-unit
 * square. Each row is a two-element array with the name first and the path second, and the class
 * has no lookup of its own.
 */
package io.github.obleno.ds.core;

/**
 * Icon path data for {@code Icons}: {name, SVG path} in a 24-unit box, one row for every
 * icon name the code draws. The icon art is not part of this project, so each name has a
 * plain placeholder: one simple closed shape, distinct per name.
 */
public final class IconData {
	/**
	 * The private constructor keeps the class from being instantiated, since it only carries the
	 * table.
	 */
	private IconData() {}

	/**
	 * Rows are in alphabetical order of name, and every path ends in Z, so each shape is closed.
	 * The outer array is final but its rows can still be written, so callers must not change them.
	 */
	public static final String[][] DATA = {
		{"activity", "M2 12L12 6L22 12L12 18Z"},
		{"archive", "M3 5H21V19H3Z"},
		{"check", "M4 12L10 18L20 6Z"},
		{"chevron-down", "M6 9H18L12 15Z"},
		{"chevron-left", "M15 6V18L9 12Z"},
		{"chevron-right", "M9 6V18L15 12Z"},
		{"circle-check", "M12 2L21 7V17L12 22L3 17V7Z"},
		{"circle-x", "M8 3H16L21 8V16L16 21H8L3 16V8Z"},
		{"copy", "M8 8H20V20H8Z"},
		{"cpu", "M7 7H17V17H7Z"},
		{"download", "M5 8H19L12 19Z"},
		{"file-text", "M6 2H14L20 8V22H6Z"},
		{"folder-open", "M2 6H9L11 8H22V19H2Z"},
		{"gamepad-2", "M6 7H18L22 12L18 17H6L2 12Z"},
		{"gauge", "M3 16A9 9 0 0 1 21 16Z"},
		{"heart", "M12 3L21 12L12 21L3 12Z"},
		{"info", "M12 2A10 10 0 1 1 12 22A10 10 0 1 1 12 2Z"},
		{"languages", "M8 5H16L21 19H3Z"},
		{"layout-grid", "M4 4H20V20H4Z"},
		{"leaf", "M4 20A16 16 0 0 1 20 4A16 16 0 0 1 4 20Z"},
		{"lock", "M5 11H19V21H5Z"},
		{"log-out", "M3 5H15L21 12L15 19H3Z"},
		{"monitor", "M2 4H22V16H2Z"},
		{"play", "M7 4L19 12L7 20Z"},
		{"refresh-cw", "M12 12V3A9 9 0 1 1 3 12Z"},
		{"rotate-ccw", "M12 12V3A9 9 0 1 0 21 12Z"},
		{"save", "M4 4H17L20 7V20H4Z"},
		{"share-2", "M7 5H21L17 19H3Z"},
		{"sliders-horizontal", "M3 10H21V14H3Z"},
		{"sparkles", "M12 2L14 10L22 12L14 14L12 22L10 14L2 12L10 10Z"},
		{"trash-2", "M4 6H20L18 21H6Z"},
		{"triangle-alert", "M12 3L22 20H2Z"},
		{"upload", "M12 5L19 16H5Z"},
		{"x", "M5 5L19 19V5L5 19Z"},
	};
}
