/*
 * Holds the design system's sizes as static constants in one shared layout unit. A five-step base
 * scale, S1 to S5, comes first, and many later values are a step times a factor. Three Size
 * records (L, M, S) bundle height, icon, font, horizontal padding and minimum width. The glyph,
 * icon and control values further down alias fields of those records, so one edit to a size class
 * moves every alias with it. Nothing is computed at run time beyond those products and aliases.
 */
package io.github.obleno.ds.core;

/** The one place UI dimensions are defined, in layout units.
 *  Every component reads through this table; re-tuning the design system
 *  is a single edit here. Colors live in {@link GameTheme}. */
public final class DsMetrics {
  /**
   * The private constructor keeps the class a constant holder that is never instantiated.
   */
  private DsMetrics() {}

  // ───────────────────────────────────────────────────────────── scale ──
  public static final float S1 = 0.5f;
  /**
   * S1 above and these steps form the base scale 0.5, 1, 1.5, 2.5, 4, and products below are
   * written against them, so editing a step moves every product at once. For example, raising S1
   * from 0.5 to 0.6 turns STROKE from 0.2 to 0.24 and BADGE_GAP from 0.3 to 0.36.
   */
  public static final float S2 = 1f;
  public static final float S3 = 1.5f;
  public static final float S4 = 2.5f;
  public static final float S5 = 4f;

  // ───────────────────────────────────────────────────────────── shape ──
  public static final float PILL = 9f;
  /**
   * CORNER and ELEVATION are defined from S4 (2.5) and S5 (4), so they change whenever those steps
   * do.
   */
  public static final float CORNER = S4;
  public static final float ELEVATION = S5;
  public static final float SHADOW = 0.3f;
  public static final float SHADOW_DY = 0.1f;
  public static final float HAIRLINE = 0.1f;
  /**
   * The trailing numbers beside products record each result at the current values; nothing checks
   * them, so they must be updated by hand when a factor or step changes.
   */
  public static final float STROKE = S1 * 0.4f;          // 0.2
  public static final float RING = 0.25f;

  // ─────────────────────────────────────────────────────────── stage ──
  public static final float STAGE_W = 100f;
  /**
   * STAGE_W over STAGE_H gives a width-to-height ratio of about 2.17 to 1 (100 / 46.15); editing
   * one without the other changes that ratio.
   */
  public static final float STAGE_H = 46.15f;
  public static final float SUBTITLE_H = 1.6f;
  public static final float MARGIN = S4;

  // ───────────────────────────────────────────────── surface widths ──
  public static final float NAV_W = 17f;
  /**
   * SHEET_W equals ROW_LABEL_W (31) and DIALOG_W_S equals CARD_W (40), but each is its own
   * literal, so changing one leaves the other as it is.
   */
  public static final float SHEET_W = 31f;
  public static final float DIALOG_W_M = 56f;
  public static final float DIALOG_W_S = 40f;
  public static final float MENU_W = 26f;
  public static final float EDITOR_W = 92f;
  public static final float BANNER_W = 26f;

  // ───────────────────────────────────────────────────────── core ──
  public static final float ROW_PAD_X = 1.2f;
  public static final float ROW_PAD_Y = 1.05f;
  public static final float SELECT_PAD = 1.2f;
  /**
   * TOUCH_DP is the only int field in the table; every other dimension here is a float layout
   * unit.
   */
  public static final int   TOUCH_DP = 48;                // minimum touch target
  public static final float ROW_BADGE_LINE_GAP = S1 * 0.4f;  // 0.2
  public static final float ROW_DESC_GAP = S1 * 0.5f;        // 0.25
  public static final float ROW_STACK_AT = 30f;
  public static final float ROW_CONTROL_GAP = 2f;
  public static final float ROW_LABEL_MIN = 14f;
  public static final float ROW_LABEL_W = 31f;
  public static final float LINE_TOP = 2.2f;
  public static final float PROGRESS_H = 0.6f;

  // ─────────────────────────────────── size classes: height, icon, font, padX, minW ──
  public static final Size L = new Size(7.2f, 3f, 2.6f, 2f, 0f);
  public static final Size M = new Size(5.2f, 2.4f, 1.8f, 1.8f, 12f);
  public static final Size S = new Size(4.2f, 2f, 1.5f, 1.2f, 8f);

  // ─────────────────────────────────── glyphs + control canonical heights ──
  public static final float T_TITLE = 3f;
  public static final float T_LINE  = S2 * 1.12f; // 1.12
  public static final float T_BADGE = S1 * 2.3f;  // 1.15
  /**
   * These read the size table at class load: T_ITEM = L.font = 2.6, T_BODY = M.font = 1.8, T_DESC
   * = S.font = 1.5, and ICON_S, ICON_M, ICON_L become 2, 2.4 and 3.
   */
  public static final float T_ITEM  = L.font;
  public static final float T_BODY  = M.font;
  public static final float T_DESC  = S.font;
  public static final float ICON_S  = S.icon;
  public static final float ICON_M  = M.icon;
  public static final float ICON_L  = L.icon;
  /**
   * CONTROL_H takes S.h (4.2) and ROW_MIN_H takes M.h (5.2); NAV_ITEM_H and NOTICE_MIN_H reuse the
   * same heights, so a change to S.h or M.h resizes all four together.
   */
  public static final float CONTROL_H = S.h;
  public static final float ROW_MIN_H = M.h;
  /**
   * SELECT_ARROW and SELECT_LEAD both alias ICON_S, so both are 2 and follow S.icon, as BADGE_ICON
   * and CARD_CHECK do below.
   */
  public static final float SELECT_ARROW = ICON_S;
  public static final float SELECT_MIN_W = 16f;
  public static final float SELECT_LEAD  = ICON_S;
  public static final float SELECT_ARROW_GAP = S2 * 1.6f; // 1.6
  public static final float SELECT_LEAD_GAP = 0.9f;

  // ───────────────────────────────────────────────────────── chrome ──
  public static final float LOGO_TOP = S5;
  public static final float LOGO_W = 13f;

  // ──────────────────────────────────────────────────────── badges ──
  public static final float BADGE_H = 2.6f;
  public static final float BADGE_GAP = S1 * 0.6f;         // 0.3
  public static final float BADGE_SPACING = S1 * 0.1f;     // 0.05
  public static final float ROW_BADGE_GAP = S1 * 1.6f;     // 0.8
  public static final float BADGE_ICON = ICON_S;
  public static final float ICON_GAP = S2 * 1.2f;          // 1.2
  public static final float PAD_RIGHT = S2 * 1.2f;         // 1.2
  public static final float PAD_BADGE = S2 * 1.7f;         // 1.7
  public static final float PAD_GAP = S1 * 0.8f;           // 0.4

  // ─────────────────────────────────────────────────────── nav rail ──
  public static final float NAV_ITEM_H = S.h;
  public static final float NAV_ITEM_FRAC = 0.072f;
  public static final float NAV_PAD = S2 * 0.9f;       // 0.9
  public static final float NAV_PAD_X = 1.2f;
  public static final float NAV_PAD_Y = S2 * 1.6f;     // 1.6
  public static final float NAV_INSET = S1 * 0.4f;     // 0.2
  public static final float NAV_TEXT_GAP = S1 * 2.2f;  // 1.1
  public static final float NAV_RIGHT = 0.4f;
  public static final float NAV_VER_PAD = S2 * 0.9f;   // 0.9
  public static final float NAV_BRAND_PAD = 0.8f;
  public static final float NAV_LIST_GAP = 1.2f;
  public static final float COL_CONTENT = S4;
  public static final float COL_STATE = 32.5f;

  // ─────────────────────────────────────── modal dialog (centered card) ──
  public static final float DIALOG_PAD = 2.5f;
  public static final float DIALOG_STEP = 6f;
  public static final float DIALOG_HEIGHT_FRAC = 0.92f;
  public static final float DIALOG_MAX_FRAC = 0.9f;
  public static final float DIALOG_WIDE_FRAC = 0.84f;
  public static final float DIALOG_MIN_SCROLL = 6f;
  public static final float DIALOG_SCROLL_LEAD = 3f;
  public static final float DIALOG_MSG_TOP = 0.3f;
  public static final float DIALOG_NOTE_PAD = 0.5f;
  public static final float DIALOG_TEXT_PAD = 0.4f;
  public static final float DIALOG_PROGRESS_H = 0.9f;
  public static final float DIALOG_ROW_LABEL_W = 13f;
  public static final float DIALOG_WELL_X = 0.8f;
  public static final float DIALOG_WELL_Y = 0.6f;

  // ─────────────────────────────────────────────────── notice toast ──
  public static final float NOTICE_MAX_W = S4 * 24f;  // 60
  public static final float NOTICE_ICON = ICON_M;
  public static final float NOTICE_MIN_H = M.h;
  public static final float NOTICE_PAD_X = 1.5f;
  public static final float NOTICE_PAD_Y = S2;

  // ──────────────────────────────────────────────────────────── cards ──
  public static final float CARD_W = 40f;
  public static final float CARD_W_STATE = 44f;
  public static final float CARD_TOP = 1f;
  public static final float CARD_GAP = 1f;
  public static final float CARD_LINE = 1.25f;
  public static final float CARD_ICON = ICON_M;
  public static final float CARD_ICON_GAP = S2 * 0.3f;     // 0.3
  public static final float CARD_CHECK = ICON_S;
  public static final float CARD_CHECK_INSET = S1 * 1.8f;  // 0.9
  public static final float CARD_PAD = S2 * 1.1f;          // 1.1

  // ─────────────────────────────────────────────── toggles + segments ──
  public static final float TOGGLE_W = 5.4f;
  public static final float TOGGLE_H = 3f;
  public static final float TOGGLE_KNOB = 2.3f;
  public static final float TOGGLE_INSET = 0.35f;
  public static final float SEG_GAP = 0.2f;
  public static final float SEG_HIT = 0.1f;
  public static final float SEG_INSET = 0.3f;
  public static final float SEG_PAD = S2 * 1.4f;       // 1.4

  // ─────────────────────────────────────────────── sliders ──
  public static final float SLIDER_KNOB = 2.2f;
  public static final float SLIDER_MIN = S5;
  public static final float SLIDER_PAD = S2 * 1.1f;    // 1.1
  public static final float SLIDER_TRACK_H = S1 * 1.8f; // 0.9
  public static final float SLIDER_TRACK_W = 28f;
  public static final float SLIDER_CHIP_H = S5 * 0.75f; // 3
  public static final float SLIDER_CHIP_PAD = 1f;
  public static final float SLIDER_CHIP_GAP = 1.2f;

  // ─────────────────────────────────────────────── fps + stats ──
  public static final float FPS_PAD = 1.1f;
  /**
   * Most values in this block are step products with their results noted beside them; FPS_PAD,
   * FPS_PILL_H, FPS_CARD_MIN_W, FPS_BAR_GAP, FPS_BAR_MIN, FPS_LABEL_INDENT and FPS_DOT are fixed
   * literals.
   */
  public static final float FPS_PILL_H = 3.6f;
  public static final float FPS_CARD_PAD = S2 * 1.2f;    // 1.2
  public static final float FPS_CARD_TOP = S2 * 0.9f;    // 0.9
  public static final float FPS_CARD_MIN_W = 15f;
  public static final float FPS_GRAPH_H = S2 * 2.8f;     // 2.8
  public static final float FPS_GRAPH_GAP = S1 * 1f;     // 0.5
  public static final float FPS_BAR_GAP = 0.15f;
  public static final float FPS_BAR_MIN = 0.2f;
  public static final float FPS_LABEL_INDENT = 1.5f;
  public static final float FPS_ROW_H = S2 * 2.45f;      // 2.45
  public static final float FPS_UNIT_GAP = S1 * 1.2f;    // 0.6
  public static final float FPS_DOT_GAP = S1 * 1.6f;     // 0.8
  public static final float FPS_DOT = 0.45f;
  public static final float FPS_SLOP = S1 * 1.6f;        // 0.8
  public static final float FPS_LABEL_GAP = S1 * 3.2f;   // 1.6
  /**
   * STATS_GRAPH_H is twice S5 (8), STATS_VALUE is 0.8 of S5 (3.2) and PAUSE_DOT a quarter of it
   * (1); STATS_HEAD_H and STATS_LEFT_W are literals.
   */
  public static final float STATS_GRAPH_H = S5 * 2f;     // 8
  public static final float STATS_HEAD_H = 7.4f;
  public static final float STATS_LEFT_W = 52f;
  public static final float STATS_VALUE = S5 * 0.8f;     // 3.2
  public static final float PAUSE_DOT = S5 * 0.25f;      // 1
  public static final float PAUSE_PILL_GAP = S1 * 1.8f;  // 0.9
  public static final float WARN_PAD = S1 * 2.4f;        // 1.2

  // ─────────────────────────────────────────────── main stage + header ──
  public static final float MAIN_PAD_L = S2 * 1.8f;   // 1.8
  public static final float MAIN_PAD_R = S2 * 2f;     // 2
  public static final float HEAD_TAB_GAP = S2 * 1.4f; // 1.4
  public static final float HEAD_SUB_GAP = S1 * 0.7f; // 0.35
  public static final float HEAD_PAD_X = S2 * 1.2f;   // 1.2
  public static final float HEAD_PAD_T = 1.4f;
  public static final float HEAD_PAD_B = S2 * 0.8f;   // 0.8
  public static final float ITEM_LINE = 0.3f;
  public static final float ITEM_BAR = S1 * 1f;       // 0.5

  // ─────────────────────────────────────────────── split home layout ──
  public static final float SPLIT_MARGIN = 4f;
  public static final float SPLIT_GAP = 1.2f;
  public static final float SPLIT_BOTTOM = 2.2f;
  public static final float SPLIT_COL_W = 50f;
  public static final float SPLIT_COL_GAP = 3f;
  public static final float SPLIT_COL_TOP = 5f;
  public static final float SPLIT_ITEM_H = 6.2f;
  public static final float SPLIT_LOGO_MIN = 9f;
  public static final float SPLIT_MENU_W = 28f;
  public static final float SPLIT_MENU_TOP = 5f;
  public static final float SPLIT_MENU_BOTTOM = 8f;

  /** A control size class. */
  public static final class Size {
    public final float h;
    public final float icon;
    public final float font;
    public final float padX;
    public final float minW;

    /**
     * Argument order is height, icon, font, padX, minW, matching the block header above L; all
     * five are floats, so a swapped pair compiles without error.
     */
    public Size(float h, float icon, float font, float padX, float minW) {
      this.h = h;
      this.icon = icon;
      this.font = font;
      this.padX = padX;
      this.minW = minW;
    }
  }
}
