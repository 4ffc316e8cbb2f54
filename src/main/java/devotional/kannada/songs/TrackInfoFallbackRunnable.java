package devotional.kannada.songs;

final class TrackInfoFallbackRunnable implements Runnable {
	
	final Audio274126 owner;
	final AudioItem item;
	TrackInfoFallbackRunnable(Audio274126 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item  = audioItem;
	}
	@Override
	public final void run() {
		// This gives the same result as a null info in TrackInfoLoadCallback, except the pending
		// item is cleared before the fields are set.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcastInfo = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
