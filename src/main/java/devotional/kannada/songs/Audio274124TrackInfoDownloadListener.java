package devotional.kannada.songs;

/**
 * Forwards remote track lookup results for one item to the activity.
 */
final class Audio274124TrackInfoDownloadListener implements RemoteInfoTask.DownloadListener {
	final Audio274124 outer;
	final AudioItem item;

	Audio274124TrackInfoDownloadListener(Audio274124 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String errorString, int errorStatus) {
		// Only statuses -3 and -1 keep the error text
		if (errorStatus != -3) {
			if (errorStatus != -1) {
				// For other statuses the text is dropped and lastBadHtml keeps its previous value.
				return;
			}
		}

		outer.lastBadHtml = errorString;
	}
}
