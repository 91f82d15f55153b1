package com.ralneto.ringtoneofflinetransformer;

/**
 * What a playlist manager last did. The names are stored in shared preferences and sent in
 * broadcasts, and read back with valueOf, so they must not change.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
