/*
 * Closes dialog 3 on the activity and shows a long toast saying that the track info could not be
 * fetched.
 */
package devotional.kannada.songs;

import android.widget.Toast;

final class Audio274111TrackInfoFailedRunnable implements Runnable {
  final Audio274111 activity;

  Audio274111TrackInfoFailedRunnable(Audio274111 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
