package org.lanvania.wwhd;

import static io.github.obleno.ds.core.OptionSpec.action;
import static io.github.obleno.ds.core.OptionSpec.bool;
import static io.github.obleno.ds.core.OptionSpec.c;
import static io.github.obleno.ds.core.OptionSpec.choice;
import static io.github.obleno.ds.core.OptionSpec.info;
import static io.github.obleno.ds.core.OptionSpec.range;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import io.github.obleno.ds.core.OptionSpec;
import io.github.obleno.ds.core.OptionsEngine;
import io.github.obleno.ds.core.OptionsEnv;
import io.github.obleno.ds.core.TabSpec;
import io.github.obleno.ds.core.ValueStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Options-menu data: tabs and rows, with labels as @keys for the engine to
 * translate. Persistent state goes through the ValueStore below.
 */
final class MenuOptions {

    private MenuOptions() {}

    static final String PREFS = "menu";

    /**
     * Virtual key: its value is derived from the profile rows, and setting it
     * writes a profile's values into those rows.
     */
    static final String QUALITY = "quality";

    /** Rows that a profile sets. */
    static final String[] PROFILE_ROWS = {"res", "shadows", "rt_mips", "aniso", "fxaa"};

    /** Fixed profiles; "custom" is not a profile — it is what appears when the
      * rows match none of them. */
    static final String[] PROFILES = {"potato", "balanced", "quality"};

    /** Values of each row per profile, in the order of PROFILE_ROWS. */
    static final String[][] PROFILE_VALUES = {
        {"0.5", "0", "0", "0", "0"}, // potato: half resolution, no shadows
        {"0.75", "1", "0", "0", "0"}, // balanced: 0.75x, shadows
        {"1", "1", "1", "0", "0"} // quality: native resolution, shadows, RT mips
    };

    /** Supported languages: code, game language id passed in WWHD_LANGUAGE, display name. */
    static final String[][] LANGUAGES = {
        {"pt", "9", "Português"},
        {"en", "1", "English"},
        {"es", "5", "Español"},
        {"fr", "2", "Français"},
        {"de", "3", "Deutsch"},
        {"it", "4", "Italiano"},
    };

    /** Tabs with rows. Values are stored as strings. */
    static List<TabSpec> tabs() {
        List<TabSpec> tabs = new ArrayList<>();
        /* Video: quality profile cards + custom rows + reset. */
        tabs.add(new TabSpec(
                "video",
                "monitor",
                choice(
                                "quality",
                                c("potato", "@q_potato"),
                                c("balanced", "@q_balanced"),
                                c("quality", "@q_quality"),
                                c("custom", "@custom"))
                        .def("quality")
                        .cards(
                                new OptionSpec.Card("leaf", ""),
                                new OptionSpec.Card("gauge", ""),
                                new OptionSpec.Card("sparkles", "")),
                choice(
                                "res",
                                c("0.25", "0,25×"),
                                c("0.5", "0,5×"),
                                c("0.75", "0,75×"),
                                c("1", "1×"),
                                c("1.5", "1,5×"),
                                c("2", "2×"))
                        .def("1"),
                choice("frameskip", c("off", "@fs_off"), c("auto", "@fs_auto"), c("on", "@fs_on")).def("auto"),
                bool("shadows"),
                bool("rt_mips"),
                bool("aniso").def("0"),
                bool("fxaa").def("0"),
                action("reset", "rotate-ccw", "restore")));
        /* Screen: DRC mode + filter + present mode + overlay. */
        tabs.add(new TabSpec(
                "screen",
                "layout-grid",
                choice("drc", c("off", "@drc_off"), c("pip", "@drc_pip"), c("auto", "@drc_auto")).def("off"),
                choice("filter", c("smooth", "@f_smooth"), c("sharp", "@f_sharp"), c("integer", "@f_integer"))
                        .def("sharp"),
                choice("present", c("fifo", "@p_vsync"), c("mailbox", "@p_mailbox")).def("fifo"),
                bool("fps"),
                action("reset", "rotate-ccw", "restore")));
        /* Audio: single slider. */
        tabs.add(new TabSpec("audio", "activity", range("volume", 0, 100, 5, "%").def("100")));
        /* Touch controls: show/hide, layout editor, size and opacity. */
        tabs.add(new TabSpec(
                "controls",
                "gamepad-2",
                bool("touch"),
                action("editor", "layout-grid", "edit"),
                range("touch_size", 60, 150, 5, "%").def("100"),
                range("touch_opacity", 20, 100, 5, "%").def("85")));
        /* GPU driver: choice, download, import, delete and GPU info. */
        tabs.add(new TabSpec(
                "driver",
                "cpu",
                choice("driver")
                        .dynamic()
                        .restart()
                        .select()
                        .icon("cpu"),
                action("driver_download", "download", "download"),
                action("driver_import", "upload", "import"),
                action("driver_delete", "trash-2", "delete"),
                info("gpu")));
        /* Sobre: idioma, reimportação do jogo e diagnóstico. */
        List<OptionSpec.Choice> langs = new ArrayList<>();
        // The stored value is the language code. The game id is read only in applyLaunchEnv.
        for (String[] l : LANGUAGES) langs.add(c(l[0], l[2]));
        tabs.add(new TabSpec(
                "about",
                "info",
                choice("lang", langs.toArray(new OptionSpec.Choice[0]))
                        .def("pt")
                        .restart()
                        .select()
                        .icon("languages"),
                action("reimport", "folder-open", "import"),
                action("diag", "archive", "save"),
                info("version")));
        return tabs;
    }

    /** Defaults de todas as rows (key -> valor inicial). */
    static Map<String, String> defaults(List<TabSpec> tabs) {
        Map<String, String> out = new HashMap<>();
        for (TabSpec t : tabs) {
            // An empty def means no default, so raw() then reads "" for that key.
            for (OptionSpec r : t.rows) if (!r.def.isEmpty()) out.put(r.key, r.def);
        }
        return out;
    }

    /** ValueStore over SharedPreferences ("menu", plus "controls" for touch) and the driver store. */
    static final class Store implements ValueStore {
        final DriverStore drivers;
        final SharedPreferences prefs;
        final SharedPreferences controls;
        final Map<String, String> defaults;

        Store(Context c, Map<String, String> defaults) {
            this.drivers = new DriverStore(c);
            this.prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            this.controls = c.getSharedPreferences("controls", Context.MODE_PRIVATE);
            this.defaults = defaults;
        }

        /** Raw read (only the quality key is virtual). */
        String raw(String key) {
            // Touch lives in the "controls" prefs as a boolean under "touch_controls", default
            // true. It is mapped to "1"/"0" to fit the string values.
            if (key.equals("touch")) return controls.getBoolean("touch_controls", true) ? "1" : "0";
            else if (key.equals("driver")) return drivers.selected();
            String d = defaults.get(key);
            return prefs.getString(key, d == null ? "" : d);
        }

        @Override
        public String get(String key) {
            if (!key.equals(QUALITY)) return raw(key);
            /* The profile whose values match the current rows, or "custom". */
            for (int p = 0; p < PROFILES.length; p++) {
                boolean match = true;
                // Stops at the first mismatching row. The first matching profile in PROFILES order
                // wins.
                for (int i = 0; i < PROFILE_ROWS.length && match; i++)
                    match = PROFILE_VALUES[p][i].equals(raw(PROFILE_ROWS[i]));
                if (match) return PROFILES[p];
            }
            return "custom";
        }

        @Override
        public void set(String key, String value) {
            if (key.equals(QUALITY)) {
                /* Choosing a profile writes its rows; "custom" changes nothing. */
                for (int p = 0; p < PROFILES.length; p++) {
                    if (PROFILES[p].equals(value)) {
                        // All profile rows go through one editor, so a following get() sees the
                        // whole profile. apply() updates memory at once and writes to disk in the
                        // background.
                        SharedPreferences.Editor e = prefs.edit();
                        for (int i = 0; i < PROFILE_ROWS.length; i++)
                            e.putString(PROFILE_ROWS[i], PROFILE_VALUES[p][i]);
                        e.apply();
                    }
                }
            } else if (key.equals("touch")) {
                // Any value other than "1" stores false.
                controls.edit().putBoolean("touch_controls", "1".equals(value)).apply();
            } else if (key.equals("driver")) {
                try {
                    drivers.select(value);
                } catch (IOException e) {
                    // Failure is only logged; get("driver") keeps returning the previous
                    // selection.
                    Log.w("wwhd", "driver not chosen", e);
                }
            } else {
                prefs.edit().putString(key, value).apply();
            }
        }

        @Override
        public boolean resetTab(String tabKey) {
            return false;
        }
    }

    /** Snapshot of the values in force at launch (lang, driver). */
    static Map<String, String> launchSnapshot(Context c) {
        // A new Store reads the prefs as they are now.
        Store s = new Store(c, defaults(tabs()));
        Map<String, String> out = new HashMap<>();
        out.put("lang", s.get("lang"));
        out.put("driver", s.get("driver"));
        return out;
    }

    /** Whether any value in the snapshot differs from the current one. */
    static boolean restartNeeded(Context c, Map<String, String> launchValues) {
        Store s = new Store(c, defaults(tabs()));
        // Only keys in the snapshot are compared; as built by launchSnapshot, those are lang and
        // driver.
        for (Map.Entry<String, String> e : launchValues.entrySet()) if (!e.getValue().equals(s.get(e.getKey()))) return true;
        return false;
    }

    /** Builds the options engine: tabs, persistence and the environment callbacks. */
    static OptionsEngine model(Context c, Map<String, String> launchValues) {
        List<TabSpec> tabs = tabs();
        Store store = new Store(c, defaults(tabs));
        return new OptionsEngine(
                tabs,
                store,
                new OptionsEnv() {
                    @Override
                    public boolean flag(String name) {
                        return "game".equals(name);
                    }

                    @Override
                    public String external(String key) {
                        if ("version".equals(key)) return versionName(c);
                        if ("gpu".equals(key)) {
                            String g = DriverStore.gpuModel();
                            // An empty model string shows as "?".
                            return g.isEmpty() ? "?" : g;
                        }
                        // null for any other external key.
                        return null;
                    }

                    @Override
                    public boolean restartPending(String key) {
                        String at = launchValues.get(key);
                        // Keys missing from the launch snapshot never show a pending restart.
                        return at != null && !at.equals(store.get(key));
                    }

                    @Override
                    public List<OptionSpec.Choice> choices(String key) {
                        if (!"driver".equals(key)) return Collections.emptyList();
                        List<OptionSpec.Choice> out = new ArrayList<>();
                        // The empty id stands for the system driver and is always listed first.
                        out.add(c("", "@driver_system"));
                        for (DriverStore.Driver d : store.drivers.list()) out.add(c(d.id, d.label()));
                        return out;
                    }

                    @Override
                    public String disabledReason(String key) {
                        /* Why a driver row is unavailable, as a "why_*" string key. */
                        if (!key.startsWith("driver")) return null;
                        // Support is checked first. driver_download and driver_import are only
                        // ever blocked by missing support.
                        if (!store.drivers.supported()) return "why_no_driver_support";
                        if ((key.equals("driver") || key.equals("driver_delete")) && store.drivers.list().isEmpty())
                            return "why_no_driver_imported";
                        return null;
                    }

                    @Override
                    public String cardSub(String key, int index) {
                        return QUALITY.equals(key) && index < PROFILES.length ? "@q_" + PROFILES[index] + "_sub" : "";
                    }
                });
    }

    /**
     * Passes the chosen values to the game as environment variables.
     * The volume (0-100) becomes 0.00-1.00.
     */
    static void applyLaunchEnv(Context c) {
        Store s = new Store(c, defaults(tabs()));
        try {
            set("WWHD_RES_SCALE", s.get("res"));
            set("WWHD_VK_SKIP_SHADOWS", "1".equals(s.get("shadows")) ? "0" : "1");
            // The variable is only ever set to "1", so turning mips back on needs it removed. That
            // also clears a value left in the process environment.
            if ("1".equals(s.get("rt_mips"))) Os.unsetenv("WWHD_NO_RT_MIPS");
            else set("WWHD_NO_RT_MIPS", "1");
            set("WWHD_ANISO", s.get("aniso"));
            set("WWHD_FXAA", s.get("fxaa"));
            set("WWHD_FRAMESKIP", "on".equals(s.get("frameskip")) ? "2" : "auto".equals(s.get("frameskip")) ? "1" : "0");
            set("WWHD_DRC_MODE", s.get("drc"));
            set("WWHD_SCALE_FILTER", s.get("filter"));
            set("WWHD_VK_PRESENT_MODE", s.get("present"));
            set("WWHD_PERF_OVERLAY", s.get("fps"));
            /* File log: on by default; an already set WWHD_LOG_FILE is kept. */
            if (System.getenv("WWHD_LOG_FILE") == null) set("WWHD_LOG_FILE", "1");
            set("WWHD_VIEW_BUTTON", "0");
            set("WWHD_AUDIO_VOLUME", String.format(Locale.ROOT, "%.2f", parse(s.get("volume"), 100) / 100f));
            // An unknown language code leaves WWHD_LANGUAGE as it was.
            for (String[] l : LANGUAGES)
                if (l[0].equals(s.get("lang"))) set("WWHD_LANGUAGE", l[1]);
        } catch (ErrnoException e) {
            Log.w("wwhd", "menu settings not passed to the game", e);
        }
    }

    private static void set(String name, String value) throws ErrnoException {
        // overwrite = true replaces any value from a previous call.
        Os.setenv(name, value, true);
    }

    static int parse(String s, int def) {
        try {
            // trim() allows surrounding spaces. null and non-numeric input both end up as def,
            // since NullPointerException and NumberFormatException are RuntimeExceptions.
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** versionName from the installed APK, or "?". */
    static String versionName(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
    }
}
