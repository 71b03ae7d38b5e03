/*
 * Tracks a per-game on/off setting that is saved through at most one outstanding request at a
 * time. selectGame and toggle change the wanted value and bump a revision. next hands out a
 * snapshot request, and complete applies its result only if nothing changed meanwhile.
 */
package org.telegram.ui;

final class GatAssistantAutoState {
	private boolean needsSave;
	private boolean notifyNext;
	private boolean enabled;
	private boolean desiredEnabled;
	private long revision;
	private String game = "";
	private Request active;

	/**
	 * Returns false for null, empty or unchanged input. A new game is unconfirmed (enabled false)
	 * but queued to be saved as enabled.
	 */
	boolean selectGame(String value) {
		if (value == null || value.isEmpty() || value.equals(game)) {
			return false;
		}
		game = value;
		enabled = false;
		desiredEnabled = true;
		needsSave = true;
		notifyNext = false;
		revision++;
		return true;
	}

	boolean isEnabled(String value) {
		return game.equals(value) && enabled;
	}

	void toggle(String value) {
		if (selectGame(value)) {
			notifyNext = true;
			return;
		}
		if (game.isEmpty()) {
			return;
		}
		// With a save pending, this flips the pending value; otherwise it flips the confirmed one.
		desiredEnabled = needsSave ? !desiredEnabled : !enabled;
		needsSave = true;
		notifyNext = true;
		revision++;
	}

	Request next() {
		// Returns null while a request is still in flight. notifyNext is cleared so only one
		// request carries the notify flag.
		if (active != null || game.isEmpty()) {
			return null;
		}
		active = new Request(game, needsSave, desiredEnabled, notifyNext, revision);
		notifyNext = false;
		return active;
	}

	boolean isCurrent(Request request) {
		return request == active && request.revision == revision && request.game.equals(game);
	}

	/**
	 * A toggle during flight moves revision from 2 to 3, so the older request is dropped and the
	 * next call to next() sends the newer wanted value. A saved reply for another game keeps
	 * needsSave set so it is sent again.
	 */
	boolean complete(Request request, boolean saved, String responseGame, boolean currentValue) {
		if (request != active) {
			return false;
		}
		boolean current = isCurrent(request);
		active = null;
		if (!current) {
			return false;
		}
		if (saved && game.equals(responseGame)) {
			desiredEnabled = currentValue;
			enabled = currentValue;
			needsSave = false;
			return true;
		}
		if (saved) {
			needsSave = true;
		}
		return false;
	}

	static final class Request {
		final String game;
		final boolean save;
		final boolean enabled;
		final boolean notify;
		private final long revision;

		private Request(String game, boolean save, boolean enabled, boolean notify, long revision) {
			this.game = game;
			this.save = save;
			this.enabled = enabled;
			this.notify = notify;
			this.revision = revision;
		}
	}
}
