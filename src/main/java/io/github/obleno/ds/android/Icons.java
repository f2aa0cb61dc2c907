/*
 * Turns the SVG path strings in IconData.DATA into Android Paths and draws them as stroked glyphs
 * scaled from a 24-unit box. path() parses an icon on first request and caches the result; draw()
 * scales the canvas and strokes that cached Path. parse() walks the string with a one-element
 * cursor array that skip(), num() and flag() all advance. Arc commands are converted to cubic
 * curves through arc().
 */
package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import io.github.obleno.ds.core.IconData;

import java.util.HashMap;
import java.util.Map;

/**
 * Stroke icon set. Every icon is a 24×24 view-box drawn as a stroke with
 * round caps/joins, 2-unit stroke by default, no fill.
 *
 * Path data ships in {@link IconData}. This parser implements the SVG path
 * subset: M/L/H/V/C/S/Q/T/A and their lowercase relatives, plus z.
 */
public final class Icons {

    private Icons() {}

    public static final float STROKE = 2f;

    /**
     * Keyed by icon name and accessed only inside the synchronized path().
     */
    private static final Map<String, Path> CACHE = new HashMap<>();

    public static synchronized Path path(String name) {
        Path p = CACHE.get(name);
        if (p != null) return p;
        p = new Path();
        for (String[] e : IconData.DATA) {
            // The first entry with a matching name wins. An unknown name leaves the Path empty,
            // and that empty Path is cached too, so draw() then paints nothing.
            if (e[0].equals(name)) { parse(e[1], p); break; }
        }
        CACHE.put(name, p);
        return p;
    }

    public static boolean has(String name) {
        // Scans the data directly, without parsing or touching the cache.
        for (String[] e : IconData.DATA) if (e[0].equals(name)) return true;
        return false;
    }

    /**
     * Draw icon glyph {@code name} filling the {@code size}×{@code size} box whose
     * top-left corner is at (x, y).
     *
     * @param c      target canvas
     * @param name   icon name
     * @param x      left edge of the box
     * @param y      top edge of the box
     * @param size   side length of the square box
     * @param color  stroke color
     * @param stroke stroke width in the 24-unit view-box scaled space
     * @param p      paint to use (left in FILL style with zero stroke width after drawing)
     */
    public static void draw(Canvas c, String name, float x, float y, float size,
                            int color, float stroke, Paint p) {
        c.save();
        c.translate(x, y);
        // The stroke width is applied on the scaled canvas, so it is in view-box units: size 48
        // gives s = 2, and the default stroke of 2 draws 4 px wide.
        float s = size / 24f;
        c.scale(s, s);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(stroke);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(color);
        c.drawPath(path(name), p);
        // Restoring before the paint reset undoes the translate and scale for later drawing on the
        // same canvas.
        c.restore();
        // Only style and stroke width are reset; color, caps and joins keep the values set here.
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(0);
    }

    /** Overload drawing at the default {@link #STROKE} width. */
    public static void draw(Canvas c, String name, float x, float y, float size,
                            int color, Paint p) {
        draw(c, name, x, y, size, color, STROKE, p);
    }

    // ---------------------------------------------------------------------
    // Path parser
    // ---------------------------------------------------------------------

    private static void parse(String d, Path out) {
        // A one-element array, so the helper methods can advance the shared read position.
        int[] i = {0};
        char cmd = 0;
        // cx,cy is the current point; sx,sy is the start of the current subpath, which z returns
        // to.
        float cx = 0, cy = 0, sx = 0, sy = 0;
        float pcx = 0, pcy = 0; // prev control point for S/T
        // prev records the last command in upper case, so S and T know whether to reflect the
        // previous control point.
        char prev = 0;
        int n = d.length();
        while (true) {
            skip(d, i);
            if (i[0] >= n) break;
            char ch = d.charAt(i[0]);
            if (Character.isLetter(ch)) {
                cmd = ch; i[0]++;
                // Closing moves the current point back to the subpath start, so relative commands
                // after z measure from there.
                if (cmd == 'z' || cmd == 'Z') { out.close(); cx = sx; cy = sy; prev = 'Z'; continue; }
            } else {
                // implicit repeat of previous command (M→L, m→l)
                if (cmd == 'M') cmd = 'L'; else if (cmd == 'm') cmd = 'l';
            }
            boolean rel = Character.isLowerCase(cmd);
            char C = Character.toUpperCase(cmd);
            // Relative commands add the current point; absolute ones add zero.
            float ox = rel ? cx : 0, oy = rel ? cy : 0;
            switch (C) {
                case 'M': cx = ox + num(d, i); cy = oy + num(d, i); sx = cx; sy = cy; out.moveTo(cx, cy); break;
                case 'L': cx = ox + num(d, i); cy = oy + num(d, i); out.lineTo(cx, cy); break;
                // H and V change one coordinate and keep the other from the current point.
                case 'H': cx = ox + num(d, i); out.lineTo(cx, cy); break;
                case 'V': cy = oy + num(d, i); out.lineTo(cx, cy); break;
                case 'C': {
                    float x1 = ox + num(d, i), y1 = oy + num(d, i);
                    float x2 = ox + num(d, i), y2 = oy + num(d, i);
                    float x = ox + num(d, i), y = oy + num(d, i);
                    out.cubicTo(x1, y1, x2, y2, x, y); pcx = x2; pcy = y2; cx = x; cy = y; break;
                }
                case 'S': {
                    // Reflection example: a current x of 10 with a previous control x of 6 gives
                    // x1 = 14. After any other command, the first control point is the current
                    // point.
                    float x1 = prev == 'C' || prev == 'S' ? 2 * cx - pcx : cx;
                    float y1 = prev == 'C' || prev == 'S' ? 2 * cy - pcy : cy;
                    float x2 = ox + num(d, i), y2 = oy + num(d, i);
                    float x = ox + num(d, i), y = oy + num(d, i);
                    out.cubicTo(x1, y1, x2, y2, x, y); pcx = x2; pcy = y2; cx = x; cy = y; break;
                }
                case 'Q': {
                    float x1 = ox + num(d, i), y1 = oy + num(d, i);
                    float x = ox + num(d, i), y = oy + num(d, i);
                    // Stores the quadratic control point so a following T can reflect it.
                    out.quadTo(x1, y1, x, y); pcx = x1; pcy = y1; cx = x; cy = y; break;
                }
                case 'T': {
                    float x1 = prev == 'Q' || prev == 'T' ? 2 * cx - pcx : cx;
                    float y1 = prev == 'Q' || prev == 'T' ? 2 * cy - pcy : cy;
                    float x = ox + num(d, i), y = oy + num(d, i);
                    out.quadTo(x1, y1, x, y); pcx = x1; pcy = y1; cx = x; cy = y; break;
                }
                case 'A': {
                    // Radii and rotation are never offset; only the endpoint can be relative.
                    float rx = num(d, i), ry = num(d, i), rot = num(d, i);
                    boolean large = flag(d, i), sweep = flag(d, i);
                    float x = ox + num(d, i), y = oy + num(d, i);
                    arc(out, cx, cy, rx, ry, rot, large, sweep, x, y);
                    cx = x; cy = y; break;
                }
                // Leaves the path built so far. This also happens when a number comes before any
                // command letter, since cmd is still 0.
                default: return; // unknown command — stop cleanly
            }
            prev = C;
        }
    }

    /**
     * Only spaces, commas and newlines count as separators.
     */
    private static void skip(String d, int[] i) {
        while (i[0] < d.length() && (d.charAt(i[0]) == ' ' || d.charAt(i[0]) == ',' || d.charAt(i[0]) == '\n')) i[0]++;
    }

    /**
     * Reads exactly one character after separators, so packed flags such as "01" parse as false
     * then true. Only '1' counts as true.
     */
    private static boolean flag(String d, int[] i) { skip(d, i); boolean v = i[0] < d.length() && d.charAt(i[0]) == '1'; i[0]++; return v; }

    /** Parse a single number (handles unitless ints, decimals, leading +/-, "50-12" sign sep). */
    private static float num(String d, int[] ip) {
        skip(d, ip);
        // Example: in "50-12" the first call reads "50" and stops at the minus sign, which starts
        // the next number, "-12". A second dot also ends a number, so ".5.5" reads as .5 and .5.
        int start = ip[0], n = d.length();
        if (ip[0] < n && (d.charAt(ip[0]) == '-' || d.charAt(ip[0]) == '+')) ip[0]++;
        boolean dot = false;
        while (ip[0] < n) {
            char c = d.charAt(ip[0]);
            if (c >= '0' && c <= '9') ip[0]++;
            else if (c == '.' && !dot) { dot = true; ip[0]++; }
            else break;
        }
        // With no sign, digit or dot at the cursor, returns 0 and leaves the cursor where it was.
        if (ip[0] <= start) return 0;
        return Float.parseFloat(d.substring(start, ip[0]));
    }

    /** SVG arc → cubic beziers (endpoint-to-center conversion, per the SVG spec). */
    private static void arc(Path out, float x1, float y1, float rxIn, float ryIn, float phiDeg,
                             boolean largeArc, boolean sweep, float x2, float y2) {
        double rx = Math.abs(rxIn), ry = Math.abs(ryIn);
        // A zero radius or identical endpoints draws a straight line instead of an arc.
        if (rx == 0 || ry == 0 || (x1 == x2 && y1 == y2)) { out.lineTo(x2, y2); return; }
        double phi = Math.toRadians(phiDeg), cp = Math.cos(phi), sp = Math.sin(phi);
        double dx = (x1 - x2) / 2.0, dy = (y1 - y2) / 2.0;
        // Half the start-to-end offset, rotated into the ellipse's own axes.
        double x1p = cp * dx + sp * dy, y1p = -sp * dx + cp * dy;
        double l = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry);
        // When l > 1 the radii are too small to reach both endpoints, so both are scaled by
        // sqrt(l) until they just do.
        if (l > 1) { double s = Math.sqrt(l); rx *= s; ry *= s; }
        double num = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p;
        double den = rx * rx * y1p * y1p + ry * ry * x1p * x1p;
        // The sign chooses which of the two possible centers is used. max(0, …) keeps a rounding
        // error from passing a negative value to sqrt.
        double coef = (largeArc == sweep ? -1 : 1) * Math.sqrt(Math.max(0, num / den));
        double cxp = coef * rx * y1p / ry, cyp = -coef * ry * x1p / rx;
        double cx = cp * cxp - sp * cyp + (x1 + x2) / 2.0;
        double cy = sp * cxp + cp * cyp + (y1 + y2) / 2.0;
        // Start and end angles are measured on the unit circle after dividing by the radii.
        double theta1 = Math.atan2((y1p - cyp) / ry, (x1p - cxp) / rx);
        double theta2 = Math.atan2((-y1p - cyp) / ry, (-x1p - cxp) / rx);
        double dTheta = theta2 - theta1;
        // Forces the sweep direction: dTheta ends negative when sweep is false and positive when
        // it is true.
        if (!sweep && dTheta > 0) dTheta -= 2 * Math.PI;
        if (sweep && dTheta < 0) dTheta += 2 * Math.PI;

        // Splits the arc into pieces of at most 90 degrees; the epsilon stops an exact quarter
        // turn from rounding up to two pieces. For example, a half turn gives seg 2 and step π/2.
        int seg = (int) Math.ceil(Math.abs(dTheta) / (Math.PI / 2) - 1e-9);
        double step = dTheta / Math.max(1, seg);
        // Tangent length for one unit-circle piece; a 90 degree step gives t = 4/3·tan(π/8) ≈
        // 0.552.
        double t = Math.tan(step / 4) * (4.0 / 3);
        for (int s = 0; s < seg; s++) {
            double phi1 = theta1 + s * step, phi2 = phi1 + step;
            double cos1 = Math.cos(phi1), sin1 = Math.sin(phi1);
            double cos2 = Math.cos(phi2), sin2 = Math.sin(phi2);
            // The piece's two control points and its end point on the unit circle, each control
            // point t along the tangent at its end.
            double[] b = {
                cos1 - t * sin1, sin1 + t * cos1,
                cos2 + t * sin2, sin2 - t * cos2,
                cos2, sin2
            };
            float[] m = new float[6];
            for (int k = 0; k < 6; k += 2) {
                // Each unit-circle point is stretched by rx and ry, rotated by phi and moved to
                // the center.
                m[k]     = (float) (cx + b[k] * rx * cp - b[k + 1] * ry * sp);
                m[k + 1] = (float) (cy + b[k] * rx * sp + b[k + 1] * ry * cp);
            }
            out.cubicTo(m[0], m[1], m[2], m[3], m[4], m[5]);
        }
    }
}
