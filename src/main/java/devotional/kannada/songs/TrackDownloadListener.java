package devotional.kannada.songs;

/**
 * This keeps the item passed at construction, so the result is saved against that item when it
 * arrives.
 */
final class TrackDownloadListener implements RemoteInfoTask.DownloadListener {

    final Audio274125 owner;

    // capture info needed by callback
    final AudioItem item;

    /**
     * Constructor
     */
    TrackDownloadListener(Audio274125 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onResult(TrackResult result) {

        this.owner.showTrackInfo(this.item, result);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onError(String url, int error) {

        // remember the url when the server gave a bad response or could not be reached
        if ((error == RemoteInfoTask.ERROR_BAD_RESPONSE) || (error == RemoteInfoTask.ERROR_IO)) {
            // Any other error code leaves lastFailedUrl unchanged.
            this.owner.lastFailedUrl = url;
        }
    }
}
