package devotional.kannada.songs;

/**
 * Download callback bound to one activity and item.
 */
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
    // Only error codes -3 and -1 keep the returned HTML; other codes are ignored.
    if (errorCode == -3 || errorCode == -1)
      this.activity.lastFailedUrl = url;
  }
}
