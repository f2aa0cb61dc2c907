package org.lanvania.wwhd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Decides which key roles are affected when a key document is lost or replaced. */
public final class SetupKeyRecoveryPolicy {
    /**
     * Order matters to openBoth: disc is opened first, so its error is the one thrown when both
     * fail.
     */
    private static final String[] KEYS = { "disc", "common" };
    private static final int LIMIT = 1024 * 1024;
    /**
     * One entry is a line of exactly 32 hex digits after optional spaces, ended by line end,
     * whitespace, '#', ';' or "//"; a 33-digit run does not match.
     */
    private static final Pattern ENTRY = Pattern.compile(
        "(?m)^\\s*[0-9a-fA-F]{32}(?=$|\\s|#|;|//)");

    private SetupKeyRecoveryPolicy() {}

    public static String other(String role) {
        // Any role other than "disc", including an unexpected value, maps to "disc".
        return role.equals("disc") ? "common" : "disc";
    }

    /** Both roles are lost when they were selected from the same document. */
    public static String[] lostKeys(String failedRole, String failedUri, String otherUri) {
        // Empty URIs never count as shared, so two unselected roles do not fail together.
        if (failedUri != null && !failedUri.isEmpty() && failedUri.equals(otherUri)) {
            return new String[] { failedRole, other(failedRole) };
        }
        return new String[] { failedRole };
    }

    /** A multi-key document replaces both roles unless the other role still has its own working selection. */
    public static String[] replacementKeys(String role, boolean multiKeyDocument,
        String selectedUri, String otherUri, boolean sameRolePairFailed,
        boolean otherCurrentlyFailed) {
        // A shared URI counts only when that same pair already failed together.
        boolean sameDocument = sameRolePairFailed && selectedUri != null && !selectedUri.isEmpty()
            && selectedUri.equals(otherUri);
        return multiKeyDocument && (otherUri == null || otherUri.isEmpty()
            || sameDocument || otherCurrentlyFailed) ? new String[] { role, other(role) }
            : new String[] { role };
    }

    /** Whether the document holds at least two hex key entries. */
    public static boolean isMultiKeyDocument(InputStream input) throws IOException {
        // Documents over the size limit are treated as single-key.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Each read is capped so at most LIMIT + 1 bytes are buffered; after 1,048,576 bytes the
        // next read asks for 1 byte, and if it arrives the document is over the limit.
        for (int read; (read = input.read(buffer, 0, Math.min(buffer.length,
            LIMIT + 1 - output.size()))) != -1; ) {
            output.write(buffer, 0, read);
            if (output.size() > LIMIT) return false;
        }
        String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
        // A leading BOM is removed because \s does not match it, which would hide an entry on the
        // first line.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        Matcher records = ENTRY.matcher(text);
        // Two successful finds mean at least two entries; one entry is single-key.
        return records.find() && records.find();
    }

    /** Opens both roles; if either fails, closes what was opened and throws the first failure. */
    public static <T extends AutoCloseable> Map<String, T> openBoth(Opener<T> opener) throws Exception {
        Map<String, T> opened = new LinkedHashMap<>();
        boolean complete = false;
        IOException first = null;
        try {
            for (String role : KEYS) {
                // Both roles are attempted even after one fails; only IOException is collected,
                // other exceptions propagate at once and the finally block still closes what was
                // opened.
                try { opened.put(role, opener.open(role)); } catch (IOException error) {
                    if (first == null) first = error;
                }
            }
            if (first != null) throw first;
            complete = true;
            return opened;
        } finally {
            // On success the caller owns every returned descriptor.
            if (!complete) {
                for (T descriptor : opened.values()) {
                    try { descriptor.close(); }
                    catch (Exception ignored) {}
                }
            }
        }
    }

    public interface Opener<T> { T open(String role) throws Exception; }
}
