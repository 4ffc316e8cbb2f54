/*
 * Passes a remote track-info result on to the activity for display, and on an ERROR_BAD_RESPONSE
 * or ERROR_IO failure records the failing url as the activity's lastBadUrl.
 */
package devotional.kannada.songs;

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
	public final void onError(String url, int errorStatus) {
		if (errorStatus != RemoteInfoTask.ERROR_BAD_RESPONSE) {
			if (errorStatus != RemoteInfoTask.ERROR_IO) {
				// For other statuses the uri is dropped and lastBadUrl keeps its previous value.
				return;
			}
		}

		outer.lastBadUrl = url;
	}
}
