/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step's status is kept both in a volatile
 * field and in private SharedPreferences, so other components can query it through the static
 * readStatus helpers even while the service is not running. A load stores its result in the static
 * current playlist. An expand builds a new playlist from that playlist's metadata plus four
 * string-array resources, replaces it, and may then save it. A cancel is handled in onStartCommand
 * on the main thread, so it can interrupt work already running on the worker.
 */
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
 * Manages loading, expanding and storing of playlists. Gives rise to related Broadcasts.
 */
public class Audio272452_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "devotional.kannada.songs.Audio272452.PlaylistManager.";
	/**
	 * Extras use a shorter prefix than actions, without the Audio272452 segment, so extra keys
	 * cannot be rebuilt from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "devotional.kannada.songs.PlaylistManager.";
	private static final String PREFS_NAME = "devotional.kannada.songs.Audio272452.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Default maximum age for a load request that has no age extra: 24 × 60 × 60 × 1000 =
	 * 86,400,000 ms.
	 */
	private static final long MSECS_IN_DAY = 86400000L;
	public static String getActionPrefix() { return ACTION_PREFIX; }
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * setStatus mirrors it into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a cancel arrives, later load and expand requests handled by
	 * the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save, so cancel and onDestroy can reach the operation
	 * in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives the service instance; a successful load or expand replaces it, and a
	 * save reads it.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audio272452_PlaylistManager() {
		super("Audio272452_PlaylistManager");
	}

	/*---------------------------
	 * 	STATIC ACCESSORS
	 *--------------------------*/	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	/**
	 * These checks read the stored status rather than the field, so they work from any context
	 * without a bound service.
	 */
	static boolean isExpanding(ContextWrapper context) { 
		return readStatus(context) == PlaylistStatus.EXPANDING; 
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) { 
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.LOADING
				|| current == PlaylistStatus.EXPANDING; 
	}
	static boolean isSavingOrExpanding(ContextWrapper context) { 
		PlaylistStatus current = readStatus(context);
		return 	current == PlaylistStatus.SAVING
				|| current == PlaylistStatus.EXPANDING; 
	}
	/**
	 * A max age of 0 turns the staleness check off, because loadPlaylist tests the age only when
	 * the limit is positive; load intents built without this extra get the one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,	null, context,	Audio272452_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
		return intent;
	}

	/*---------------------------------
	 * 	SERVICE CALLBACKS
	 *---------------------------------*/
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers need this instance, and onHandleIntent only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onHandleIntent handles queued intents one at a time, so a cancel must act here or it
		// would wait behind the work it is meant to stop; super still queues it, and
		// onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			handleActionCancel();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While SAVING, the loader is left alone so that destroying the service does not mark a
		// save in progress as cancelled; loads are marked cancelled by setting their state
		// directly.
		if (status != PlaylistStatus.SAVING && playlistStore != null 
				&& (playlistStore.isRunning() || playlistStore.isPending())) { 
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null 
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/*---------------------------------
	 * 	HELPERS
	 *---------------------------------*/
	/**
	 * Store the status in the SharedPreferences and to a member variable.
	 * The status can then be queried as <code>readStatus(ContextWrapper)</code>.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first; commit writes synchronously, so a status read from preferences
		// matches once this returns.
		this.status = status;
		storeStatus(STATUS_KEY, status);
	}
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences state = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor stateSaver = state.edit();
			if (stateSaver != null) {
				// Stored as the enum name; readStatus turns it back with valueOf.
				stateSaver.putString(key, value.name());
				stateSaver.commit();
			}
		}
	}
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when nothing has been stored yet, for example before the first request.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences state = context.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (state != null 
				&& state.contains(STATUS_KEY)) {
			String recorded = state.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(recorded);
		}
		return status;
	}
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status as the failure reason, so every caller sets the status before
		// calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistID != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Returns null when stale, missing, failed, cancelled or on an I/O error. A failure without an
	 * exception sets ERROR_LOADING; a cancel leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// A fresh loader per call replaces the earlier one, so a cancel reaches the current load.
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(playlistStore != null) {
			try {
				// The time is taken before loading, so the time spent reading does not count
				// toward the playlist's age.
				long timeNow = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long lastWrite = playlistStore.timestamp;
					long elapsed = timeNow - lastWrite;
					// Example: with a limit of 86,400,000 and a file written 90,000,000 ms ago,
					// the elapsed time exceeds the limit, so the status becomes STALE and null is
					// returned; a timestamp in the future (negative elapsed) is also stale.
					if(maxAgeMilliSecs > 0 && (elapsed < 0 || elapsed > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before the caller sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or an empty filename fails without creating a loader.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null /*playlistID*/);
			return;
		}
		// SAVING makes onDestroy leave this store running.
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore != null) {
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null /*playlistID*/);
			}
		}
	}
	
	private void handleActionCancel() {
		cancelled = true;
		if(playlistStore != null) { playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
		if(playlistExpander != null) { playlistExpander.cancel(); }
		stopSelf();
	}

	/*---------------------------------
	 * 	MAIN METHOD
	 *---------------------------------*/
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before validation, so isLoadingOrExpanding reports true at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, MSECS_IN_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null /*playlistID*/);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
				// Checked before the null result because a cancelled load also returns null; an
				// expander left from an earlier expand request also counts, and only a cancel
				// through onStartCommand sets the flag.
				if(cancelled 
						|| (playlistStore != null && playlistStore.isCancelled()) 
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null /*playlistID*/);
				}
				else if(playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				else {
					if(playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						this.currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the current playlist, so a load or setCurrentPlaylist must
				// come first.
				Playlist sourcePlaylist = currentPlaylist;
				if(sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null /*filename*/, null /*playlistID*/);
					return;
				}
				Playlist playlist = null;
				String playlistID = sourcePlaylist.id;
				// All four ids are needed, since each is passed straight to getStringArray.
				int filesResID = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				boolean saveOnExpanding = false;
				// A null filename passes this check too; savePlaylist then rejects it with
				// ERROR_SAVING.
				if(!"".equals(filename)) { 
					saveOnExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null /*filename*/, sourcePlaylist.id);
					return;
				}
				else if(sourcePlaylist != null) {
					Resources res = getResources();
					if(res != null) {
						// The expander keeps the source id and folder, copies the descriptive
						// fields, and takes its tracks from the resource arrays.
						playlistExpander = new Playlist.PlaylistExpander(
								sourcePlaylist.id, sourcePlaylist.folder);
						if(playlistExpander != null) {
							String[] srcFiles = res.getStringArray(filesResID);
							String[] srcTitles = res.getStringArray(titlesResID);
							String[] srcDescriptions = res.getStringArray(descriptionsResID);
							String[] srcTrackTypes = res.getStringArray(trackTypesResID);
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.author = sourcePlaylist.author;
							playlistExpander.category = sourcePlaylist.category;
							playlistExpander.language = sourcePlaylist.language;
							playlist = playlistExpander.addTracks(srcFiles, srcTitles, srcDescriptions, srcTrackTypes)
									.build();
						}
					}
				}
				// A cancel during building is reported as cancelled, even if a playlist was
				// produced.
				if(playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null /*filename*/, playlistID);
				}
				else if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist, while the broadcast and
					// currentPlaylist get the newly built one.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if(playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						this.currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving comes after the broadcast; it moves the status from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if(saveOnExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null /*filename*/, playlistID);
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; if there is no current playlist, it ends in
				// ERROR_SAVING with an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = this.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} 
			else if (ACTION_CANCEL.equals(action)) {
				//cancelled flag already set by going through onStartCommand method
			}
		}
	}
}
