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
		// This gives the same result as a null info in TrackInfoLoadCallback, except the track
		// cache is updated before the fields are set.
		owner.removeDialog(3);
		owner.trackInfoShoutcastClickHandler();
		owner.updateTrackCache();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackUITags();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
