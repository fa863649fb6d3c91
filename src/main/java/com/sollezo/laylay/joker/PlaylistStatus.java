/*
 * Stages the playlist managers record while a playlist is loaded, expanded and saved, including
 * the stale, missing, error and cancelled outcomes.
 */
package com.sollezo.laylay.joker;

/**
 * Stages of the playlist managers' load, expand and save work. The names are stored in the
 * managers' preferences and read back with valueOf, so they must not be renamed.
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
