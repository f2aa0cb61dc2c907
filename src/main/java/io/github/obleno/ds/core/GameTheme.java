/*
 * Defines fixed color palettes as immutable GameTheme instances. Each one holds background and
 * surface tones, accent, focus, warning and danger colors, three corner radii, a title-case flag
 * with letter spacing, three selection-gradient stops and two further colors. Five private
 * constants are built through the package-private constructor, collected into ALL and looked up by
 * byId. Colors shared by every theme sit beside them as static constants.
 */
package io.github.obleno.ds.core;

/** The one style declaration per game: a palette of surface tones, the
 *  accent roles, an accent foreground that reads on the accent, a radius
 *  trio and the title treatment. This file has no Android dependency so
 *  the palettes are reviewable (and unit-testable) in isolation. */
public final class GameTheme {

  // ───────────────────────────────────────────────────────── roles ──
  public final String id, brand;
  /**
   * Each color role is a packed 32-bit color int, as written in the hex literals of the palettes
   * below.
   */
  public final int bg, side, surface, surface2, line, fg, dim, accent, accentFg, focus, warn, danger;
  public final float rSm, rMd, rLg;
  public final boolean upperTitle;
  /** Page-title letter spacing, in layout units. */
  public final float titleSpacing;
  /** Selection-gradient stops. */
  public final int selA, selB, selC;

  public static final int WHITE = 0xFFFFFFFF;
  public static final int PAD_A = 0xFF3E9A3A;
  public static final int PAD_B = 0xFFC8321E;
  public static final int TRACK = 0x66000000;
  public static final int TEXT_SHADOW = 0xAA000000;
  public static final int CAUTION = 0xFFFFD34D;
  public static final int CRITICAL = 0xFFFF5A5F;
  /** Scrim / shade family. */
  public static final int SCRIM = 0x73000000;
  public static final int SCRIM_DEEP = 0xD0000000;
  public static final int SHADE = 0x80000000;
  /** Translucent white overlays. */
  public static final int PRESS = 0x22FFFFFF;
  public static final int GLINT = 0x38FFFFFF;

  /**
   * Only the S class gets rSm; L, M and any other argument, null included, get rMd, so this method
   * never returns rLg.
   */
  public float radius(DsMetrics.Size s) {
    return s == DsMetrics.S ? rSm : rMd;
  }

  /**
   * Parameters are positional and mostly ints, so the order shown, with bar and ok last, must
   * match every palette call; a swapped pair of colors still compiles.
   */
  GameTheme(String id, String brand, int bg, int side, int surface, int surface2,
      int line, int fg, int dim, int accent, int accentFg, int focus, int warn, int danger,
      float rSm, float rMd, float rLg, boolean upperTitle, float titleSpacing,
      int selA, int selB, int selC, int bar, int ok) {
    this.id = id;
    this.brand = brand;
    this.bg = bg;
    this.side = side;
    this.surface = surface;
    this.surface2 = surface2;
    this.line = line;
    this.fg = fg;
    this.dim = dim;
    this.accent = accent;
    this.accentFg = accentFg;
    this.focus = focus;
    this.warn = warn;
    this.danger = danger;
    this.rSm = rSm;
    this.rMd = rMd;
    this.rLg = rLg;
    this.upperTitle = upperTitle;
    this.titleSpacing = titleSpacing;
    this.selA = selA;
    this.selB = selB;
    this.selC = selC;
    this.bar = bar;
    this.ok = ok;
  }

  public static GameTheme dmc() { return DMC; }
  public static GameTheme diablo() { return DIABLO; }
  public static GameTheme street() { return STREET; }
  public static GameTheme rayman() { return RAYMAN; }
  public static GameTheme mario() { return MARIO; }
  /**
   * Scans ALL in order and returns the first id match. A null or unknown id matches nothing, since
   * equals returns false for null, and yields the DMC palette.
   */
  public static GameTheme byId(String id) {
    for (GameTheme t : ALL) if (t.id.equals(id)) return t;
    return DMC; // unknown ids fall back to DMC
  }

  /**
   * The palette constants must stay declared above ALL: static fields initialize top to bottom, so
   * an ALL placed earlier would hold nulls.
   */
  private static final GameTheme DMC = new GameTheme("dmc", "Projeto Belmante",
      0xFF0C0A0B, 0xFF120E10, 0xFF1B1517, 0xFF271C1F, 0xFF2C2124,
      0xFFF3EEEE, 0xFF9B8F91, 0xFFE0262F, 0xFFFFFFFF,
      0xFF5AA7FF, 0xFFFF9A3C, 0xFFFF6A4C,
      0.25f, 0.5f, 0.8f, true, 0.04f,
      0xFF8E1018, 0xFFE0262F, 0xFFB3171F, 0xFF5AA7FF, 0xFF6BD68A);

  private static final GameTheme DIABLO = new GameTheme("diablo", "Diablo III",
      0xFF061613, 0xFF091D1A, 0xFF0F2522, 0xFF183533, 0xFF21403C,
      0xFFE9FAFA, 0xFF8FB3B1, 0xFFF3E6D0, 0xFF061613,
      0xFF4CFDFE, 0xFFE8A54A, 0xFFFF6A55,
      0.25f, 0.5f, 0.8f, true, 0.04f,
      0xFFC9B48C, 0xFFF3E6D0, 0xFFE6D3AE, 0xFF4CFDFE, 0xFF4CFDFE);

  private static final GameTheme STREET = new GameTheme("street", "Ultra Street Fighter IV",
      0xFF0E0E11, 0xFF131317, 0xFF1C1C22, 0xFF2A2A32, 0xFF2B2B33,
      0xFFF6F3EE, 0xFFA5A1A0, 0xFFFF9F1A, 0xFF1A0D00,
      0xFFFFE27A, 0xFFFF7A3C, 0xFFFF5A3C,
      0.5f, 0.9f, 1.3f, true, 0.05f,
      0xFFFF5A00, 0xFFFF9F1A, 0xFFFFC24D, 0x00000000, 0xFF7EE06A);

  private static final GameTheme MARIO = new GameTheme("mario", "Super Mario 3D World",
      0xFF121729, 0xFF0E1222, 0xFF1C2340, 0xFF283058, 0xFF2C3556,
      0xFFF2F4FA, 0xFFA5ACC6, 0xFFE8382E, 0xFFFFFFFF,
      0xFF35B9F0, 0xFFFFC633, 0xFFFF5A4C,
      0.8f, 1.4f, 2.2f, false, 0.0f,
      0xFFC62A22, 0xFFE8382E, 0xFFF27A3A, 0x00000000, 0xFF5BD06A);

  private static final GameTheme RAYMAN = new GameTheme("rayman", "Rayman Origins",
      0xFF0D1118, 0xFF111722, 0xFF182130, 0xFF233044, 0xFF26324A,
      0xFFF2F6FF, 0xFF93A1BA, 0xFFFFC83D, 0xFF2A1D00,
      0xFF7CC4FF, 0xFFFF8A5B, 0xFFFF6A4C,
      0.8f, 1.4f, 2.2f, false, 0.0f,
      0xFFFF3D8B, 0xFFFF9A1F, 0xFFFFD02E, 0x00000000, 0xFF6FF0A8);

  /**
   * ALL lists the themes in a different order from their declarations; byId relies on the ids
   * being distinct, or only the earlier entry would be found.
   */
  public static final GameTheme[] ALL = {DMC, STREET, RAYMAN, DIABLO, MARIO};

  /**
   * bar and ok are declared last but are still assigned in the constructor, like every other final
   * field.
   */
  public final int bar, ok;
}
