/*
 * Receives fetched track info for an item, fills the activity's track-info fields, clears the
 * running task and pending item, closes dialog 3 and opens dialog 2.
 */
package devotional.kannada.songs;

final class Audio274111TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audio274111 activity;
  final AudioItem item;

  Audio274111TrackInfoLoadedCallback(Audio274111 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year left blank instead of
    // keeping values from an earlier track.
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    } 
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // Cleared only after every field is filled, just before the dialog is shown.
    this.activity.pendingTrackInfoItem = null;
    this.activity.showDialog(2);
  }
}
