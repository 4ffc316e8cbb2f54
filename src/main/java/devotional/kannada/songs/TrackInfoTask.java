package devotional.kannada.songs;

import android.os.AsyncTask;

/**
 * Base type of the background lookups behind the track info dialog. Subclasses hand their result
 * to their listener only from onPostExecute, on the UI thread, so cancel(true) suppresses it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
