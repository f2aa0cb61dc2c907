package io.github.obleno.ds.core;

/** Pure decision logic for the auto-start-on-launch flow. Android-free
 *  so it can be unit-tested in isolation; the Activity feeds it the
 *  preference, the config-ready state and the intent flags.
 *
 *  Decisions: START (ready + cold launch + auto-start on) boots the game
 *  directly; HOME falls back to the normal menu (not ready, auto-start
 *  off, warm launch, or an explicit home request); HOME_AFTER_FAILURE is
 *  the HOME fallback reached because the previous session failed. */
public final class AutoStart {
  public enum Decision { HOME, START, HOME_AFTER_FAILURE }

  /** Confirmation window for a started session, in milliseconds. */
  public static final long CONFIRM_MS = 15_000L;

  private AutoStart() {}

  /** @param homeRequested the intent carried an explicit home request —
   *         deliberate navigation always lands home.
   *  @param lastFailed the previous session failed. */
  public static Decision decide(boolean enabled, boolean ready, boolean coldLaunch,
      boolean homeRequested, boolean lastFailed) {
    // These exits come first, so a warm launch or an explicit home request after a failed session
    // gives plain HOME, not HOME_AFTER_FAILURE.
    if (!enabled || !coldLaunch || homeRequested) return Decision.HOME;
    // Checked before ready, so a failed previous session never auto-starts, even when the config
    // is ready.
    if (lastFailed) return Decision.HOME_AFTER_FAILURE;
    return ready ? Decision.START : Decision.HOME;
  }
}
