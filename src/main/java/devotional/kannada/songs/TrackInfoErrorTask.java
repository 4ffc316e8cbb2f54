package devotional.kannada.songs;

import android.widget.Toast;

/**
 * On failure, the progress dialog is removed and a toast is shown; dialog 2 is never shown here.
 */
final class TrackInfoErrorTask implements Runnable {

    final Audio274125 owner;

    /**
     * Constructor
     */
    TrackInfoErrorTask(Audio274125 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {

        // remove the progress dialog and show an error message
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
