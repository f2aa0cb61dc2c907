package org.lanvania.wwhd;

import java.util.Locale;

/**
 * Identifies gaming handhelds with a fan (AYANEO, KONKR, AYN, Retroid) from the build
 * manufacturer, brand and model strings, and publishes the device class to native code.
 */
final class HeatGuardDevice {
    private HeatGuardDevice() {}

    static final int PHONE = 0;
    static final int FAN_HANDHELD = 1;

    /** 0 = phone/unknown, 1 = fan handheld. */
    static int classify(String manufacturer, String brand, String model) {
        // Any non-null reason counts as a fan handheld.
        return reason(manufacturer, brand, model) != null ? FAN_HANDHELD : PHONE;
    }

    /** Human-readable reason, or null if not a known fan handheld. */
    static String reason(String manufacturer, String brand, String model) {
        String m = norm(manufacturer), b = norm(brand), mo = norm(model);
        // The order of checks decides the result. Brand "ayaneo" with a "konkr" model reports
        // AYANEO. "aya" and "ayn" must equal the whole manufacturer or brand, while models are
        // only prefix-matched.
        if (at(m, b, "ayaneo") || at(m, b, "aya") || mo.startsWith("ayaneo")) {
            return "AYANEO handheld (fan)";
        }
        if (at(m, b, "konkr") || mo.startsWith("konkr")) {
            return "KONKR (AYANEO) handheld (fan)";
        }
        if (at(m, b, "ayn") || mo.startsWith("odin")) {
            return "AYN handheld (fan)";
        }
        // Retroid alone is a substring match on manufacturer and brand.
        if (m.contains("retroid") || b.contains("retroid") || mo.startsWith("retroid")) {
            return "Retroid handheld (fan)";
        }
        return null;
    }

    private static String norm(String s) {
        // Null becomes "", so missing build fields never match. Locale.ROOT keeps lowercasing the
        // same under every device locale.
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean at(String m, String b, String v) {
        return m.equals(v) || b.equals(v);
    }

    /** Classify and publish to native; returns the class published. */
    static int publish(String manufacturer, String brand, String model) {
        int cls = classify(manufacturer, brand, model);
        nativeSetDeviceClass(cls);
        return cls;
    }

    private static native void nativeSetDeviceClass(int deviceClass);
}
