package org.lanvania.wwhd;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        return "QTI".equalsIgnoreCase(socManufacturer) || "Qualcomm".equalsIgnoreCase(socManufacturer)
            || "qcom".equalsIgnoreCase(hardware);
    }

    static Meta parseMeta(String json) {
        Meta m = new Meta();
        m.name = stringField(json, "name");
        m.packageVersion = stringField(json, "packageVersion");
        m.libraryName = stringField(json, "libraryName");
        Matcher api = Pattern.compile("\"minApi\"\\s*:\\s*(\\d{1,9})").matcher(json);
        if (api.find()) m.minApi = Integer.parseInt(api.group(1));
        return m;
    }

    /** Null when the package can be used on this SDK, else a short English reason. */
    static String validate(Meta m, int sdk) {
        if (m.name.isEmpty()) return "meta.json has no name";
        if (m.libraryName.isEmpty()) return "meta.json has no libraryName";
        if (m.libraryName.contains("/") || m.libraryName.contains("\\")) return "libraryName is a path";
        if (m.minApi > sdk) return "needs Android API " + m.minApi;
        return null;
    }

    /** The first string value of that field, with JSON escapes decoded; "" when absent. */
    static String stringField(String json, String field) {
        Matcher f = Pattern.compile("\"" + field
            + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\u[0-9a-fA-F]{4}|\\\\[^u])*)\"").matcher(json);
        if (!f.find()) return "";
        String raw = f.group(1);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '\\') { b.append(c); continue; }
            c = raw.charAt(++i);
            if (c == 'u') {
                b.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c);
            }
        }
        return b.toString();
    }

    /** Refuses empty names, absolute paths, backslashes and ".." segments. */
    static boolean safeEntryName(String name) {
        if (name.isEmpty() || name.startsWith("/") || name.contains("\\")) return false;
        for (String part : name.split("/")) {
            if (part.equals("..")) return false;
        }
        return true;
    }

    /** ELF magic, 64-bit class, little-endian data and e_machine EM_AARCH64 (183). */
    static boolean isAarch64Elf(byte[] head, int length) {
        return length >= 20 && head[0] == 0x7f && head[1] == 'E' && head[2] == 'L' && head[3] == 'F'
            && head[4] == 2 && head[5] == 1 && (head[18] & 0xff | (head[19] & 0xff) << 8) == 183;
    }
}
