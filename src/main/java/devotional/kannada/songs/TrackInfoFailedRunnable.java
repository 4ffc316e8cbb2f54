/*
 * Closes dialog 3 on the owner activity, then shows a long toast saying track info could not be
 * fetched.
 */
package devotional.kannada.songs;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	
	final AndromoActivity owner;
	TrackInfoFailedRunnable(AndromoActivity owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
