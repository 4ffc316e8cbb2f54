/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from the shared static currentPlaylist and four
 * string-array resources, and SAVE writes currentPlaylist to a file. onHandleIntent dispatches on
 * the intent action, and each outcome goes out as a local broadcast whose action begins with
 * getPrefix(). Each status change is stored both in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static readStatus helpers. CANCEL
 * is handled on the main thread in onStartCommand, which flags the in-flight loader or expander,
 * and the worker checks those flags after its work returns.
 */
package devotional.kannada.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio274127_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives this service instance. It is replaced by successful loads and
     * expansions and by setLoadedPlaylist, and it is the input to both EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Both task fields are volatile because the worker thread assigns them while onStartCommand
     * and onDestroy read and cancel them on the main thread. fileTask holds the loader for loads
     * and also for saves.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader fileTask;

    /**
     * Set only on the main thread by CANCEL and read by the worker. Nothing in this class clears
     * it, so it affects every later LOAD or EXPAND handled by this instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value passed to setStatus; every broadcast copies its name into the STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Every action and broadcast string in this class begins with this prefix; the extra keys use
     * a different prefix.
     */
    public static String getPrefix() {
        return "devotional.kannada.songs.Audio274127.PlaylistManager.";
    }

    public Audio274127_PlaylistManager() {
        super("Audio274127_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method goes through this manager, so it must be set before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so that stopping the service does not abort a
        // write, while a pending or running load is marked cancelled by setting its state
        // directly.
        if (this.status != PlaylistStatus.SAVING &&
                this.fileTask != null &&
                (this.fileTask.isPending() || this.fileTask.isRunning()))
            this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (this.expander != null &&
                (this.expander.isPending() || this.expander.isRunning()))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before it is queued, so
        // CANCEL can reach work that the worker is still doing for an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if ("devotional.kannada.songs.Audio274127.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.fileTask != null)
                    this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                // The CANCEL intent is still handed to super below and queued, but onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("devotional.kannada.songs.Audio274127.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME");
                long maxAgeMillisecs =
                        intent.getLongExtra("devotional.kannada.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loadPlaylist returns, so it overrides even a
                    // successful result and replaces FRESH with CANCELLED_LOADING. An expander
                    // left cancelled by an earlier EXPAND in this instance also counts.
                    if (cancelled ||
                            (fileTask != null
                                    && fileTask.isCancelled())
                            || (expander != null
                                    && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null)
                        broadcastPlaylistLoaded(filename, loadedPlaylist);
                    else {
                        // Reached when nothing was loaded and nothing was cancelled; the STATUS
                        // extra carries the reason that loadPlaylist recorded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("devotional.kannada.songs.Audio274127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("devotional.kannada.songs.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("devotional.kannada.songs.Audio274127.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the whole expansion works from one playlist
                // even if another thread replaces currentPlaylist meanwhile.
                Playlist playlist = currentPlaylist;
                boolean saveAfterCompleteOption = false;
                String playlistIdentifier = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistIdentifier);
                } else {
                    playlistIdentifier = playlist.id;
                    // Each of the four ids defaults to 0 and is passed to getStringArray below, so
                    // the caller must supply ids that name string-array resources.
                    int filesResId =
                            intent.getIntExtra("devotional.kannada.songs.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId =
                            intent.getIntExtra("devotional.kannada.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId =
                            intent.getIntExtra("devotional.kannada.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId =
                            intent.getIntExtra("devotional.kannada.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename =
                            intent.getStringExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME");
                    // A null filename still passes this test, so the option is read and
                    // savePlaylist later reports ERROR_SAVING; only an empty string skips the
                    // option.
                    if (!"".equals(filename))
                        saveAfterCompleteOption =
                                intent.getBooleanExtra("devotional.kannada.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist;
                    // An earlier CANCEL stops the expansion before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist == null)
                        expandedPlaylist = null;
                    else {
                        Resources resources = getResources();
                        if (resources == null)
                            expandedPlaylist = null;
                        else {
                            // Stored in the field rather than a local so that CANCEL and onDestroy
                            // can reach it during addTracks and build; the source playlist's
                            // metadata is copied over before the tracks are added.
                            expander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander == null) {
                                expandedPlaylist = null;
                            } else {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.language = playlist.language;
                                expandedPlaylist =
                                        expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Cancellation during the build takes precedence over a built result.
                    if (expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdentifier);
                    } else
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, while the broadcast and
                        // currentPlaylist receive the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // The save runs after the EXPANDED broadcast, so listeners see that
                        // broadcast before the SAVING and SAVED statuses.
                        if (saveAfterCompleteOption)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdentifier);
                    }
                }
            } else if ("devotional.kannada.songs.Audio274127.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename =
                        intent.getStringExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("devotional.kannada.songs.Audio274127.PlaylistManager.action.CANCEL".equals(action)); // this is handled in onStartCommand
        }
    }

    static Playlist getLoadedPlaylist() { return currentPlaylist; }

    static void setLoadedPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Reads the value that writeStatus stored, so it works from any component and returns the last
     * status written even when the service is not running; it returns UNKNOWN if no status has
     * been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus answer = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences("devotional.kannada.songs.Audio274127.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            answer =
                    PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return answer;
    }

    /**
     * The three helpers below each read the stored status once and test it against the in-progress
     * statuses they name.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    // creates an Intent for loading a playlist
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; a max age of 0 makes loadPlaylist accept the file
        // whatever its timestamp.
        Intent loadIntent =
                new Intent( "devotional.kannada.songs.Audio274127.PlaylistManager.action.LOAD", null, context, Audio274127_PlaylistManager.class);
        loadIntent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("devotional.kannada.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }


    // loads the specified playlist; a max age of zero or less accepts a file of any age
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        PlaylistStatus errorStatus = null;
        // The loader is stored before loading starts so a CANCEL arriving during load can mark it.
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // Age is measured from when the load began. Example: with start = timestamp +
                // 1,800,000, the age is 1,800,000 ms, within the default 86,400,000, so the file
                // is accepted. A timestamp later than the start gives a negative age, which is
                // STALE unless the max age is 0 or less.
                long startTime = System.currentTimeMillis();
                fileTask.load(this, filename);
                // A cancelled loader that has not failed sets neither result nor errorStatus, so
                // the status stays LOADING until onHandleIntent records CANCELLED_LOADING.
                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    long fileAgeMillisecs = startTime - fileTask.timestamp;
                    if (maxAgeMillisecs <= 0 ||
                            (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs)) {
                        result = fileTask.toPlaylist(this);
                        // FRESH is recorded before AudioService is told of the new playlist.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else
                        errorStatus = PlaylistStatus.STALE;
                } else if (fileTask.hasFailed())
                    errorStatus = PlaylistStatus.ERROR_LOADING;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        // Every failure path sets the status at this one point; on success FRESH has already been
        // written.
        if (errorStatus != null)
            setStatus(errorStatus);
        return result;
    }

    // saves the given playlist to the given file
    private void savePlaylist(Playlist playlist, String filename) {
        // Preconditions: a playlist and a non-empty filename; otherwise only an error is
        // broadcast.
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set again because the EXPAND path arrives here with EXPANDED; this status
            // also keeps onDestroy from cancelling the save loader.
            setStatus(PlaylistStatus.SAVING);
            // The loader is built from the playlist and kept in fileTask, where CANCEL can also
            // mark it.
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask != null) {
                try {
                    fileTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field and the stored value are updated together; broadcasts read the field, and
        // readStatus reads the stored value.
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences("devotional.kannada.songs.Audio274127.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor =
                    prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously on this worker thread, so the status is stored
                // before the following broadcast is sent.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Error broadcasts always carry the current status name, and they carry the filename and
     * playlist id extras only when those are non-null.
     */
    private void broadcastError(String filename, String playlistIdentifier) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("devotional.kannada.songs.Audio274127.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("devotional.kannada.songs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME", filename);
        if (playlistIdentifier != null)
            broadcastIntent.putExtra("devotional.kannada.songs.PlaylistManager.extra.PLAYLIST_ID", playlistIdentifier);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("devotional.kannada.songs.Audio274127.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before sending, so a receiver that calls getLoadedPlaylist
        // sees the newly loaded playlist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME", filename);
        if (playlist != null)
            broadcastIntent.putExtra("devotional.kannada.songs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only after save returns without an IOException.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("devotional.kannada.songs.Audio274127.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("devotional.kannada.songs.Audio274127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist becomes current before listeners hear of it, so a later SAVE
        // writes the expanded version.
        currentPlaylist = playlist;
        broadcastIntent.putExtra("devotional.kannada.songs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
