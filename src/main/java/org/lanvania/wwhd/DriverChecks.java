/*
 * Holds package checks that need no Android objects: vendor detection from two device strings,
 * reading and validating meta.json fields, refusing unsafe ZIP entry names, and recognizing a
 * 64-bit ARM ELF header. The JSON readers share object, which turns any parse failure or
 * non-object into an empty map, so absent fields fall back to defaults instead of throwing.
 */
package org.lanvania.wwhd;

import io.github.obleno.ds.core.MiniJson;

import java.util.Collections;
import java.util.Map;

/** The Android-free checks behind {@link DriverStore}: SoC, meta.json, entry names and ELF. */
final class DriverChecks {
    private DriverChecks() {}

    /** The fields of a driver package's meta.json that the store uses. */
    static final class Meta {
        String name = "";
        String packageVersion = "";
        String libraryName = "";
        /** 0 when the field is absent. */
        int minApi;
    }

    static boolean isQualcomm(String socManufacturer, String hardware) {
        // Either manufacturer spelling is accepted, or the hardware string alone, all compared
        // case-insensitively.
        return "QTI".equalsIgnoreCase(socManufacturer) || "Qualcomm".equalsIgnoreCase(socManufacturer)
            || "qcom".equalsIgnoreCase(hardware);
    }

    static Meta parseMeta(String json) {
        Map<String, Object> o = object(json);
        Meta m = new Meta();
        m.name = MiniJson.str(o, "name", "");
        m.packageVersion = MiniJson.str(o, "packageVersion", "");
        m.libraryName = MiniJson.str(o, "libraryName", "");
        // A fractional minApi is truncated, so 28.9 counts as 28.
        m.minApi = (int) MiniJson.num(o, "minApi", 0);
        return m;
    }

    /** Null when the package can be used on this SDK, else a short English reason. */
    static String validate(Meta m, int sdk) {
        if (m.name.isEmpty()) return "meta.json has no name";
        if (m.libraryName.isEmpty()) return "meta.json has no libraryName";
        // libraryName must be a bare file name; either separator counts as a path.
        if (m.libraryName.contains("/") || m.libraryName.contains("\\")) return "libraryName is a path";
        if (m.minApi > sdk) return "needs Android API " + m.minApi;
        return null;
    }

    /** That string field of the top-level object; "" when absent. */
    static String stringField(String json, String field) {
        return MiniJson.str(object(json), field, "");
    }

    /** The JSON text's top-level object; empty when the text is not one. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(String json) {
        try {
            Object o = MiniJson.parse(json);
            return o instanceof Map ? (Map<String, Object>) o : Collections.emptyMap();
        } catch (RuntimeException e) {
            return Collections.emptyMap();
        }
    }

    /** Refuses empty names, absolute paths, backslashes and ".." segments. */
    static boolean safeEntryName(String name) {
        if (name.isEmpty() || name.startsWith("/") || name.contains("\\")) return false;
        // Only whole ".." segments are refused: "a/..b" passes while "a/../b" fails. split drops
        // trailing empty strings, so "dir/" yields just "dir".
        for (String part : name.split("/")) {
            if (part.equals("..")) return false;
        }
        return true;
    }

    /** ELF magic, 64-bit class, little-endian data and e_machine EM_AARCH64 (183). */
    static boolean isAarch64Elf(byte[] head, int length) {
        // The machine field is a little-endian 16-bit value at offsets 18 and 19, so the bytes
        // 0xB7 and 0x00 give 183.
        return length >= 20 && head[0] == 0x7f && head[1] == 'E' && head[2] == 'L' && head[3] == 'F'
            && head[4] == 2 && head[5] == 1 && (head[18] & 0xff | (head[19] & 0xff) << 8) == 183;
    }
}
