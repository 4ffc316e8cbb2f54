/*
 * Fills the activity's track-info fields from a finished lookup and opens dialog 2, after first
 * removing dialog 3 and clearing the task reference; the pending item is cleared just before the
 * dialog opens.
 */
package devotional.kannada.songs;

final class Audio274124TrackInfoLoadedCallback implements TrackInfoCallback {
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;

		outer.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings, so the dialog never receives
		// null for these fields.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackInfoItem = null;
		outer.showDialog(2);
	}

	final Audio274124 outer;

	final AudioItem item;

	Audio274124TrackInfoLoadedCallback(Audio274124 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
}
