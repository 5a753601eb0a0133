/*
 * Constants are stored by name, so renaming one stops saved values matching.
 */
package com.mivorio.dev137436.app253349;

/**
 * What a playlist manager last did; stored and broadcast by name.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
