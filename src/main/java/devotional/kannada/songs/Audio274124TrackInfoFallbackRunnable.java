/*
 * On the activity, removes dialog 3, clears the pending task and item, and opens dialog 2 using
 * only the item's own title and description, with artist, album, year and shoutcast fields set to
 * empty strings.
 */
package devotional.kannada.songs;

final class Audio274124TrackInfoFallbackRunnable implements Runnable {
	final Audio274124 outer;
	final AudioItem item;

	Audio274124TrackInfoFallbackRunnable(Audio274124 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
