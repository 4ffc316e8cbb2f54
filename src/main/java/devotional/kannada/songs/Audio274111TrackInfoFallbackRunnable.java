/*
 * Shows the track-info dialog using only the item's own title and description. It closes dialog 3,
 * clears the running task, and then opens dialog 2.
 */
package devotional.kannada.songs;

final class Audio274111TrackInfoFallbackRunnable implements Runnable {
  final Audio274111 activity;
  final AudioItem item;

  Audio274111TrackInfoFallbackRunnable(Audio274111 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    // Unlike the callback variant, the pending item is cleared before the fields are filled.
    this.activity.pendingTrackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // Blanking these fields keeps the previous track's details from appearing in the dialog.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
