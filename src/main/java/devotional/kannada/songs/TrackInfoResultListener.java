package devotional.kannada.songs;

final class TrackInfoResultListener implements RemoteInfoTask.DownloadListener { 

	final AudioItem item;
	final Audio274126 owner;
	TrackInfoResultListener(Audio274126 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}
	@Override
	public final void onResult(TrackResult result) {
		owner.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String html, int status) {
		// Only statuses -3 and -1 keep the returned html on the owner; other errors are ignored.
		if (status == -3 || status == -1) {
			owner.lastBadUrl = html; 
		}
	}
}
