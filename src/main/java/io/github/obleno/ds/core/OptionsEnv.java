package io.github.obleno.ds.core;

import java.util.List;

/**
 * The host's view of the settings right now: availability, labels and choice
 * sets. Everything here may change at runtime, so the engine consults a live
 * view rather than caching.
 */
public interface OptionsEnv {
	/** A value from outside the store, or null / empty to fall through to the
	 *  row's own meaning. */
	String external(String key);
	/** Why {@code key} is locked right now (a token for the presentation layer),
	 *  or null when editable. */
	String disabledReason(String key);
	/** The dynamic choice set for a {@code dynamic} row. */
	List<OptionSpec.Choice> choices(String key);
	/** A choice card's sub-label as it should render right now, given its row's
	 *  key and the card's index within the row. */
	String cardSub(String key, int cardIndex);
	/** Whether a live flag named by a row's {@code when} currently holds. */
	boolean flag(String key);
	/** Whether a restart-gated key is pending a restart. */
	boolean restartPending(String key);
}
