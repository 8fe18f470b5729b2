package com.sellerex.adzanmp3;

/**
 * What a playlist manager is doing or last did. The managers keep it in their preferences by
 * name, so a renamed constant makes a stored status unreadable.
 */
public enum PlaylistStatus {
	/**
	 * Only the names are stored, so constants may be added or reordered.
	 */
	UNKNOWN,
	LOADING,
	/** Loaded, and young enough to use. */
	FRESH,
	/** Loaded, but older than the maximum age, so it is expanded again. */
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
