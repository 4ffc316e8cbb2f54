/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private shared preferences under "STATUS", so the static getStatus and is...
 * helpers can read progress without a service instance. A successful load or expand puts its
 * result in the static loadedPlaylist, which later EXPAND and SAVE requests read, so a LOAD has to
 * come first. A CANCEL intent is acted on in onStartCommand on the main thread, which flags the
 * loader or expander that onHandleIntent then checks.
 */
package devotional.kannada.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio274126_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; it holds the loader of the latest load or save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset in this class, so once true every later LOAD or
     * EXPAND handled by the same instance reports a cancel.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast goes through it, so none can be sent before onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
     * age is accepted; without this extra onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("devotional.kannada.songs.Audio274126.PlaylistManager.action.LOAD", null, context, Audio274126_PlaylistManager.class);
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audio274126_PlaylistManager() {
        super("Audio274126_PlaylistManager");
    }

    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance and stays
     * UNKNOWN until the first one. Enum valueOf throws IllegalArgumentException if the stored name
     * is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("devotional.kannada.songs.Audio274126.PlaylistManager", Context.MODE_PRIVATE);
        if (null != sharedPreferences && sharedPreferences.contains("STATUS")) {
            pStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return pStatus;
    }

    /**
     * The action strings in this class start with this prefix; the extra keys use a different one
     * without the number.
     */
    public static String getPrefix() {
        return "devotional.kannada.songs.Audio274126.PlaylistManager.";
    }

    /**
     * Shared by every instance in the process; EXPAND replaces it with the expanded playlist and
     * SAVE writes whatever it holds.
     */
    private static Playlist loadedPlaylist;

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio274126_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
     * loader wraps the playlist and is kept in the field, and since onDestroy skips the loader
     * while status is SAVING, a write in progress is not cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // then save it
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is set before the broadcast, so a receiver calling getStatus already
                    // sees it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved( filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Field first, then preferences; commit writes synchronously, so the new status is visible to
     * getStatus once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);

    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("devotional.kannada.songs.Audio274126.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences("devotional.kannada.songs.Audio274126.PlaylistManager", Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the failing status name, for example ERROR_SAVING or
     * CANCELLED_EXPANDING, so receivers of the single ERROR action can tell the cases apart; the
     * filename and id extras are left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction("devotional.kannada.songs.Audio274126.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("devotional.kannada.songs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("devotional.kannada.songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any
     * ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null on a stale, missing, unreadable, cancelled or failed load. Only STALE,
     * NOT_FOUND, ERROR_LOADING and FRESH change the status; a loader error is ERROR_LOADING. A
     * cancel leaves it as set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        this.loader = loader;
        if (loader != null) {
            PlaylistStatus newStatus = null;
            long currentTimeMillis = System.currentTimeMillis();
            try {
                loader.load(this, filename);
                if (!loader.isCancelled() && !(loader.hasFailed())) {
                    // with a positive max age, an older (or future-dated) playlist counts as stale
                    long loadAge = currentTimeMillis - loader.timestamp;
                    // Example: maxAgeMilliSecs 86,400,000 (one day) and a timestamp 90,000,000 ms
                    // old gives STALE and a null result; with maxAgeMilliSecs 0 the age is never
                    // checked.
                    if (maxAgeMilliSecs > 0 && (loadAge < 0 || loadAge > maxAgeMilliSecs)) {
                        playlist = null;
                        newStatus = PlaylistStatus.STALE;
                    } else {
                        playlist = loader.toPlaylist(this);
                        // FRESH is set and AudioService told before the caller broadcasts
                        // PLAYLIST_LOADED.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless a save is under way, so a save can
        // finish its write; a running or pending expander is always cancelled.
        if (!(status == PlaylistStatus.SAVING) && loader != null && (loader.isRunning() || (loader.isPending()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("devotional.kannada.songs.Audio274126.PlaylistManager.action.LOAD".equals(action)) {
            // loading
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME");
            // A missing extra means a one-day limit; 0 or a negative value disables the age check
            // in loadPlaylist.
            long maxAgeMilliSecs = intent.getLongExtra("devotional.kannada.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // A cancel flagged from onStartCommand during the read wins over the load result,
                // and the error broadcast then carries CANCELLED_LOADING.
                boolean loaderCancelled = loader != null && loader.isCancelled();
                boolean expanderCancelled = expander != null && expander.isCancelled();
                if (this.cancelled || loaderCancelled || expanderCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // The STATUS extra then holds the reason set by loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    if (playlist == null ) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("devotional.kannada.songs.Audio274126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("devotional.kannada.songs.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("devotional.kannada.songs.Audio274126.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver can fetch it with
                        // getLoadedPlaylist; only the id travels in the intent.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("devotional.kannada.songs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
        } else if ("devotional.kannada.songs.Audio274126.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPANDING is persisted first, so it also shows while the loaded playlist is being
            // checked.
            this.setStatus(PlaylistStatus.EXPANDING);
            // loaded playlist
            Playlist loadedPlaylist = getLoadedPlaylist();
            if (loadedPlaylist != null) {
                Playlist playlist = null;
                // Kept for the error broadcasts below, which send the id of the playlist being
                // expanded.
                String playlistId = loadedPlaylist.id;
                // expanding
                int filesResId = intent.getIntExtra("devotional.kannada.songs.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("devotional.kannada.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("devotional.kannada.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("devotional.kannada.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty check, so saving then rests on
                // SAVE_AFTER_EXPANDING alone and savePlaylist reports ERROR_SAVING.
                boolean save = (!"".equals(filename) && intent.getBooleanExtra("devotional.kannada.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                // A CANCEL that arrived before this point stops the expansion before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlist = null;
                        // The expander starts from the loaded playlist's id and folder and copies
                        // its author, category, description and language; addTracks gets the four
                        // arrays in order.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.folder);
                        if (expander != null) {
                            String[] fileUrls = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // pass on certain values
                            expander.author = loadedPlaylist.author;
                            expander.category = loadedPlaylist.category;
                            expander.description = loadedPlaylist.description;
                            expander.language = loadedPlaylist.language;
                            playlist = expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel from onStartCommand or onDestroy during addTracks outranks a built
                // playlist.
                if (expander != null && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("devotional.kannada.songs.Audio274126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before
                            // PLAYLIST_EXPANDED goes out, so a following SAVE writes the expanded
                            // version.
                            Audio274126_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra("devotional.kannada.songs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving moves the status on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING, with its own broadcast after the expanded one.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                // Reached when no LOAD has stored a playlist yet; the error carries neither
                // filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("devotional.kannada.songs.Audio274126.PlaylistManager.action.SAVE".equals(action)) {
            // saving
            this.setStatus(PlaylistStatus.SAVING);
            // Whatever the last LOAD or EXPAND stored is saved; if nothing is stored, savePlaylist
            // reports ERROR_SAVING.
            Playlist loadedPlaylist = getLoadedPlaylist();
            String filename = intent.getStringExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME");
            // then save it
            savePlaylist(loadedPlaylist, filename);
        } else if ("devotional.kannada.songs.Audio274126.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
     * instead of waiting behind the current request. stopSelf ends the service, and onDestroy
     * cancels the loader and expander again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel
        if (intent != null) {
            String action = intent.getAction();
            if ("devotional.kannada.songs.Audio274126.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, while the expander
                    // has a cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent,  flags, startId);
    }
}
