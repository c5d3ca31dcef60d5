/*
 * Groups its values by operation (loading, expanding and saving), each with an in-progress value
 * and its outcomes.
 */
package com.welrerel.Hi1Music;

/**
 * What the playlist manager is doing or last did; kept by name in its shared preferences and
 * sent in its broadcasts.
 */
public enum PlaylistStatus {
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
