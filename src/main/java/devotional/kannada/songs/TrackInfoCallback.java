package devotional.kannada.songs;

/**
 * Receives the tags that AssetInfoTask or StreamInfoTask read. Called on the UI thread.
 */
public interface TrackInfoCallback {
    /**
     * info is null when nothing was found or the lookup failed.
     */
    void onTrackInfo(TrackInfo info);
}
