/*
 * Receives the result of a track-info lookup for one item and copies it into the activity's
 * track-info fields, then closes dialog 3 and opens dialog 2.
 */
package devotional.kannada.songs;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio274127 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio274127 activity,AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null info leaves artist, album and year empty, matching EmptyTrackInfoRunnable; title
        // and description always come from the item.
        if (null != info) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position is reset and the pending item cleared after all fields are set,
        // before dialog 2 is shown.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.gettingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
