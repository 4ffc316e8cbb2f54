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
    public final void onError(String html, int errorCode) {
        // Only codes -1 and -3 keep the returned HTML. Other failures are ignored.
        switch (errorCode) {
            case -1:
            case -3:
                activity.lastBadHtml = html;
                break;
        }

    }
}
