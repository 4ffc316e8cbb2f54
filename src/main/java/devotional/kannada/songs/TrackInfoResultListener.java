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
	public final void onError(String url, int status) {
		// Only a bad response or an unreachable server keeps the url on the owner; other errors are ignored.
		if (status == RemoteInfoTask.ERROR_BAD_RESPONSE || status == RemoteInfoTask.ERROR_IO) {
			owner.lastBadUrl = url; 
		}
	}
}
