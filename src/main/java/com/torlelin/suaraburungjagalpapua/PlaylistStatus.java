/*
 * Lists the states a playlist manager can report: unknown, then the loading, expanding and saving
 * phases, each with its outcomes.
 */
package com.torlelin.suaraburungjagalpapua;

/**
 * What a playlist manager last did; stored by name in its STATUS preference.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
