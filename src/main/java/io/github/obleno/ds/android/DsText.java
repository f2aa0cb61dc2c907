package io.github.obleno.ds.android;

import android.content.Context;

import io.github.obleno.ds.core.TextBundle;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DS-owned text resolution. A name the active {@link TextBundle} carries is
 * taken from the bundle in the current locale; anything else resolves as an
 * Android string resource, or to an empty string when there is none.
 */
public final class DsText {

    /** @name-inside-string substitution. */
    private static final Pattern PART = Pattern.compile("@([A-Za-z0-9_]+)");

    private DsText() {}

    /** The DS text for a name: the active TextBundle's entry in the config
     *  locale if it has one, otherwise the string resource of that name, or ""
     *  if neither exists. */
    public static String get(Context context, String name) {
        // A bundle entry wins over a string resource of the same name.
        TextBundle bundle = TextBundle.active();
        if (bundle.has(name))
            return bundle.get(name, tag(context));
        int id = identifier(context, name, "string");
        return id == 0 ? "" : context.getString(id);
    }

    /** The active, config-resolved locale as a tag ("en", "ja", "pt-BR"). */
    public static String tag(Context context) {
        // Only the first configured locale counts. An empty country yields the bare language.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale.getLanguage() + (locale.getCountry().isEmpty() ? "" : "-" + locale.getCountry());
    }

    /** {@code @key} substitution. Each key is looked up as {@code ds_<key>} and
     *  then as {@code <key>}; a key neither resolves is replaced by "". */
    public static String token(Context context, String text) {
        // Null gives "". Text with no '@' is returned as is, without running the pattern.
        if (text == null || text.indexOf('@') < 0)
            return text == null ? "" : text;
        Matcher m = PART.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // Prefer the ds_-prefixed name, then fall back to the bare key.
            String value = get(context, "ds_" + m.group(1));
            // The fallback triggers on an empty result, so a ds_ entry whose value is "" also
            // falls through to the bare key.
            if (value.isEmpty()) value = get(context, m.group(1));
            // quoteReplacement keeps '$' and '\' in values literal instead of treating them as
            // group references.
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    // ── widget styles ─────────────────────────────────────────────────────

    /** A style resource id by NAME; 0 for an unrecognised name. */
    public static int style(Context context, String name) {
        return identifier(context, name, "style");
    }

    /** A resource NAME → its id (0 if absent). Checks the app's own package
     *  first, then the host package. */
    static int identifier(Context context, String name, String type) {
        // getIdentifier returns 0 for a missing name, which triggers the second package lookup.
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        return id != 0 ? id : context.getResources().getIdentifier(name, type, "org.lanvania.wwhd");
    }
}
