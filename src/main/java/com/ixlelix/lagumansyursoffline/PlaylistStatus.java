package com.ixlelix.lagumansyursoffline;

/**
 * The status of the playlist that {@link PlaylistManager} loads, expands or saves.
 */
public enum PlaylistStatus {
	/**
	 * The names are stored in SharedPreferences and read back with valueOf, so renaming a constant
	 * makes stored values unreadable.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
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
