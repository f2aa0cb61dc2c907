/*
 * Builds a text block for the device report from sysfs thermal zones and the performance-hint
 * service. read walks the numbered zone folders up to the first missing one, reading each zone's
 * type and temperature through Diagnostics.readLine, then appends one line about
 * PerformanceHintManager.
 */
package org.lanvania.wwhd;

import android.content.Context;
import android.os.PerformanceHintManager;

import java.io.File;
import java.util.Locale;

/** The device report's thermal section: every thermal zone, and the performance-hint service. */
final class PerformanceThermals {
    private PerformanceThermals() {}

    /** One line per zone ("thermal_zone0 type=cpu temp_c=41.5", "?" where unreadable), then the
     * hint service line; no trailing newline. */
    static String read(Context context) {
        StringBuilder b = new StringBuilder();
        // Zones are numbered from 0 without gaps.
        int i = 0;
        for (File zone; (zone = new File("/sys/class/thermal/thermal_zone" + i)).isDirectory(); i++) {
            b.append(zone.getName()).append(" type=").append(Diagnostics.readLine(zone + "/type"))
             .append(" temp_c=").append(celsius(Diagnostics.readLine(zone + "/temp"))).append('\n');
        }
        // i stays 0 only when thermal_zone0 is absent or not a folder.
        if (i == 0) b.append("thermal_zones=none readable\n");
        PerformanceHintManager hints = context.getSystemService(PerformanceHintManager.class);
        b.append("performance_hint=").append(hints == null ? "unavailable"
            : "available preferred_update_rate_ns=" + hints.getPreferredUpdateRateNanos());
        return b.toString();
    }

    /** The kernel reports millidegrees: "41500" gives "41.5". */
    private static String celsius(String milli) {
        try {
            // A value that is not a whole number gives "?".
            return String.format(Locale.ROOT, "%.1f", Long.parseLong(milli) / 1000.0);
        } catch (NumberFormatException e) {
            return "?";
        }
    }
}
