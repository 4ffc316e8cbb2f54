/*
 * On the activity, removes dialog 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package devotional.kannada.songs;

import android.widget.Toast;

final class Audio274124TrackInfoFailedRunnable implements Runnable {
	final Audio274124 outer;

	Audio274124TrackInfoFailedRunnable(Audio274124 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
