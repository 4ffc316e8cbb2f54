package devotional.kannada.songs;

/**
 * State of a playlist manager's load, expand and save work. The names are persisted in the
 * managers' preferences and sent as the STATUS extra, then read back with valueOf, so they must
 * not be renamed.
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
