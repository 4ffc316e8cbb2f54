package devotional.kannada.songs;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio274127 activity;

    TrackInfoFailedRunnable(Audio274127 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
