package devotional.kannada.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 * <p>
 * Use {@link #createLoadIntent(Context, String)} to create the Intent that requests
 * a playlist load. Results are communicated back to the Activity via the
 * {@link LocalBroadcastManager}.
 */
public class Audio274124_PlaylistManager extends IntentService {

    /**
     * The ACTION_ and BROADCAST_ values all begin with the string returned by getActionPrefix(),
     * so a change to that prefix must be made in both places.
     */
    static final String ACTION_LOAD = "devotional.kannada.songs.Audio274124.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "devotional.kannada.songs.Audio274124.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "devotional.kannada.songs.Audio274124.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "devotional.kannada.songs.Audio274124.PlaylistManager.action.CANCEL";

    static final String EXTRA_FILENAME = "devotional.kannada.songs.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "devotional.kannada.songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "devotional.kannada.songs.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "devotional.kannada.songs.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "devotional.kannada.songs.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "devotional.kannada.songs.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "devotional.kannada.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "devotional.kannada.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "devotional.kannada.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast action for a load
    public static final String BROADCAST_PLAYLIST_LOADED = "devotional.kannada.songs.Audio274124.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // Broadcast action for a failed load
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "devotional.kannada.songs.Audio274124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Broadcast action for an expansion
    public static final String BROADCAST_PLAYLIST_EXPANDED = "devotional.kannada.songs.Audio274124.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // Broadcast action for a save
    public static final String BROADCAST_PLAYLIST_SAVED = "devotional.kannada.songs.Audio274124.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Broadcast action for an error
    public static final String BROADCAST_ERROR = "devotional.kannada.songs.Audio274124.PlaylistManager.broadcast.ERROR";

    /**
     * The status is stored in this preferences file under STATUS_NAME as the enum constant's
     * name(), and readStatus() turns it back with valueOf(). Renaming a PlaylistStatus constant
     * makes a previously stored name throw IllegalArgumentException on read.
     */
    private static final String PREFERENCES_NAME = "devotional.kannada.songs.Audio274124.PlaylistManager";
    private static final String STATUS_NAME = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86400000 ms, one day. It applies only when a load Intent has no
     * EXTRA_MAX_AGE_MILLISECS; createLoadIntent() always passes 0.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
    
    /**
     * Set by onStartCommand() on the main thread and read by onHandleIntent() on the worker
     * thread. Once set, it stays true for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Reassigned on the worker thread but cancelled from the main thread in onStartCommand() and
     * onDestroy(), so both threads must see the latest instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The Playlist that is currently active in the AudioService
     */
    private static Playlist currentPlaylist;

    /**
     * Current status, also written to the shared preferences
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    

    /**
     * local broadcaster corresponding with playlist-related status events
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Create a Load Intent so that the Activity can request that a playlist get loaded in the background
     */
    static Intent createLoadIntent(Context context, String filename) {
        
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio274124_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 disables the age check, so playlists of any age get loaded
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the Playlist specified by filename.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stays null when the file is missing, unreadable, cancelled, failed or too old. Except
        // after a cancel, the status set below tells the caller which case occurred.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the read, so the read's own duration does not add to
                // the measured age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);

                // Note that loader can be cancelled by onDestroy() while the above is executing.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long dt = currentTimeMillis - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms ago, dt is
                    // 90000000, which is over the limit, so the playlist is STALE. A timestamp in
                    // the future gives a negative dt and is also STALE. A maxAgeMillis of 0 skips
                    // the check.
                    if ((maxAgeMillis > 0L) && ((dt < 0L) || (dt > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // update the current playlist at the audio service right away
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // This catch must come before IOException, since FileNotFoundException is a
                // subclass. It separates a missing file (NOT_FOUND) from a read error
                // (ERROR_LOADING).
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * @return the status stored in the shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        // UNKNOWN is returned when no status has ever been written.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;        
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sp != null) {
            // so proceed to read it
            if (sp.contains(STATUS_NAME)) {
                String name = sp.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()); 
                playlistStatus = PlaylistStatus.valueOf(name);
            }
        }        
        return playlistStatus;
    }
    
    public Audio274124_PlaylistManager() {
        super("Audio274124_PlaylistManager");
    }

    /**
     * @return a prefix constant used for actions as the prefix of all other playlist actions
     */
    public static String getActionPrefix() {
        // This must remain the common prefix of the ACTION_ and BROADCAST_ constants above.
        return "devotional.kannada.songs.Audio274124.PlaylistManager.";
    }

    /**
     * @return the playlist currently active in the audio service 
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return true if expanding is in progress based on the stored status
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {

        // These checks read the persisted status rather than the field, so other components can
        // call them without a service instance. If the process ended mid-operation, the stored
        // value keeps its last state.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true if loading or expanding is in progress based on the stored status
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * @return true if saving or expanding is in progress based on the stored status
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * For use in AudioService only, in loading the current playlist at the service level
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
               
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without any
        // write.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING must be set before the write, because onDestroy() skips cancelling the loader
        // while the status is SAVING.
        setStatus(PlaylistStatus.SAVING);
        
        // This replaces any loader left from a load, so onDestroy() and a cancel request act on
        // the writer.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            // The early return means the error status and broadcast below run only after an
            // IOException.
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
            // NOTE that broadcastError() is down below, do not call it here
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets and writes new status to the shared preferences
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field must be set before any broadcastError() call, which reports this.status rather
        // than the stored value.
        writeStatus(STATUS_NAME, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    private void writeStatus(final String status_name, final PlaylistStatus status_value) {
                
        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(status_name, status_value.name());
                // commit() writes synchronously, so a readStatus() right after this already sees
                // the new value. Blocking here is acceptable because setStatus() is called from
                // onHandleIntent() on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error with the current status and, where given, the filename and playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the failure status first, so receivers can tell which failure occurred.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any onHandleIntent() call; every broadcast in this class depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {

        // this is a polite way to prod the loader to stop, if and only if it seems to be needed
        if  (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // cancel expander if needed.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        // Called last, after the loader and expander have been told to stop.
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService delivers intents here one at a time, on its worker thread, in arrival
        // order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                
                // write status this value before we attempt to load
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS /* 1 day */);
                if (filename == null || "".equals(filename)) {
                    // indicate failure to load
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Either complete or cancelled, but normally should never cancel during a load
                if (cancelled || (loader != null && loader.isCancelled()) || 
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        // write asynch broadcast for activity to receive
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // note the status is already set, no need to set here.
                        // We want to save this already-loaded playlist in the activity.
                        setCurrentPlaylist(playlist);
                        
                        // attach filename and playlist id as extras to the broadcast
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        // Only the id is sent; receivers obtain the Playlist through
                        // getCurrentPlaylist(), which is set just above.
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                else {
                    // notify Activity that the playlist was not loaded
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // attach load status and filename values as extras to the broadcast
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }

            }
            else if (ACTION_EXPAND.equals(action)) {

                // write status this value before we attempt to expand
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the playlist already current, never from Intent
                // data, so a load must have set it first.
                Playlist basePlaylist = currentPlaylist;
                boolean saveAfterExpanding = false;
                Playlist playlist = null; 
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                String playlistId = basePlaylist.id;
                
                // All four resource ids are required. A missing extra gives 0, which makes
                // getStringArray() throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this check; the later savePlaylist() then rejects it
                // with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                
                // cancelled before the expansion started; the checks below still run
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                }
                // expand the current playlist
                else if (basePlaylist != null) {
                    
                    // pass in copy of both of the base playlist properties to the new instance
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            
                            // These are copied because the expander's constructor takes only the
                            // id and name.
                            expander.description = basePlaylist.description;
                            expander.author = basePlaylist.author;
                            expander.category = basePlaylist.category;
                            expander.language = basePlaylist.language;
                            
                            // this is where and when the playlist is expanded!!
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }                

                // user cancelled
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                if (playlist != null) {
                    // now write status this value after we succeed
                    setStatus(PlaylistStatus.EXPANDED);

                    // Tell the AudioService about the expansion of the base playlist.
                    AudioService.onPlaylistExpanded(basePlaylist);

                    // now write asynch broadcast for activity to receive
                    if (playlist != null) {
                        
                        // write asynch broadcast for activity to receive
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // note the status is already set, no need to set here
                        setCurrentPlaylist(playlist);

                        // now we can signal the activity to upgrade the list of audio items it displays
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // The save runs after the expanded broadcast, so receivers see EXPANDED first,
                    // then SAVED or an error.
                    if (saveAfterExpanding) {
                        // do saving in this case, and execute notifications.
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                
                // now write status this value before we attempt to save
                setStatus(PlaylistStatus.SAVING);

                // saves the current Playlist instance to store
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist ends as ERROR_SAVING with an error broadcast.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand, so this is a no-op
            }
        }
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancelling is handled here, on the main thread, because onHandleIntent() would see it
        // only after the current job finishes.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            // this is a polite way to prod the loader to stop
            
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The super call still queues the cancel intent, which later reaches the empty branch in
        // onHandleIntent().
        return super.onStartCommand(intent, flags, startId);
    }
}
