/*
 * A Runnable that shows the track-info dialog for an item without fetched details: it closes
 * dialog 3, clears the pending task and item, fills title and description from the item with the
 * other fields blank, and opens dialog 2.
 */
package devotional.kannada.songs;

final class EmptyTrackInfoRunnable implements Runnable {
    final Audio274127 activity;
    final AudioItem item;

    EmptyTrackInfoRunnable(Audio274127 activity,AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Same outcome as a null TrackInfo, except the pending item is cleared before its fields
     * are filled.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
