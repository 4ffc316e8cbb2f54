/*
 * Fills the owner's track info fields from the audio item and the looked-up info, clears the task
 * and pending item, then swaps dialog 3 for dialog 2.
 */
package devotional.kannada.songs;

final class TrackInfoLoadCallback implements TrackInfoCallback { 
	final Audio274126 owner;
	final AudioItem item;
	TrackInfoLoadCallback(Audio274126 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item  = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist  = info.artist;
			owner.trackInfoAlbum   = info.album;
			owner.trackInfoYear    = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcastInfo = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
