package devotional.kannada.songs;

/**
 * Settings of the download cache: both are on.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** When false, the screens treat every downloaded record as missing. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** When true, the screens start the downloads of queued items. */
    public static boolean isPrefetchEnabled() {
        return true;
    }
}
