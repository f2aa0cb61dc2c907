package io.github.obleno.ds.android;

import android.content.Context;
import android.graphics.Typeface;

import io.github.obleno.ds.core.GameTheme;

/**
 * Process-wide registry: the active {@link GameTheme} and a {@link Fonts}
 * provider. Without a provider, the default system typefaces are used.
 */
public final class DsConfig {

    /** Typeface provider. */
    public interface Fonts {
        Typeface title(Context ctx);
        Typeface body(Context ctx);
    }

    /**
     * This theme applies until install is called.
     */
    private static GameTheme theme = GameTheme.diablo();
    private static Fonts fonts;

    private DsConfig() {}

    /**
     * Both values are replaced together. A null provider falls back to the system typefaces.
     */
    public static void install(GameTheme t, Fonts f) {
        theme = t;
        fonts = f;
    }

    public static GameTheme theme() { return theme; }

    public static Typeface title(Context ctx) {
        // The provider is asked on every call, and the result is not cached here.
        return fonts != null ? fonts.title(ctx) : Typeface.DEFAULT_BOLD;
    }

    public static Typeface body(Context ctx) {
        return fonts != null ? fonts.body(ctx) : Typeface.DEFAULT;
    }
}
