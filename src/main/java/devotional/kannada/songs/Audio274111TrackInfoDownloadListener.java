/*
 * Passes the outcome of a remote track-info fetch back to the activity: a result goes to
 * showTrackInfo with the stored item, and a bad-response or I/O error records the URL as the last
 * failed one.
 */
package devotional.kannada.songs;

final class Audio274111TrackInfoDownloadListener implements RemoteInfoTask.DownloadListener {
  final Audio274111 activity;
  final AudioItem item;

  Audio274111TrackInfoDownloadListener(Audio274111 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackResult result) { this.activity.showTrackInfo(this.item, result); }
  
  @Override
  public final void onError(String url, int errorCode) {
    // A cancelled fetch does not mark the URL as failed.
    if (errorCode == RemoteInfoTask.ERROR_BAD_RESPONSE || errorCode == RemoteInfoTask.ERROR_IO)
      this.activity.lastFailedUrl = url;
  }
}
