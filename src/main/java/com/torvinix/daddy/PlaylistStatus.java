/*
 * Loading and expanding each have error and cancelled values; saving has only an error value.
 */
package com.torvinix.daddy;

/**
 * Where a playlist manager stands with loading, expanding and saving.
 */
public enum PlaylistStatus
{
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
