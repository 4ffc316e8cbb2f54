package devotional.kannada.songs;

/**
 * Forwards a remote track-info result to the activity.
 */
final class TrackInfoDownloadListener implements RemoteInfoTask.DownloadListener {
    final Audio274127 activity;
    final AudioItem item;

    TrackInfoDownloadListener(Audio274127 activity,AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        activity.showTrackInfoDialog(item, trackResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only an unreachable server or a bad response keeps the url. Other failures are ignored.
        switch (errorCode) {
            case RemoteInfoTask.ERROR_IO:
            case RemoteInfoTask.ERROR_BAD_RESPONSE:
                activity.lastBadUrl = url;
                break;
        }

    }
}
