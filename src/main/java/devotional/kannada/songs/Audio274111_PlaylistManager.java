/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and keeps it
 * only if it is fresh enough, EXPAND rebuilds the current playlist from four string-array
 * resources and may then save it, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus both in memory and in SharedPreferences, so the static isLoading,
 * isExpanding and isSaving helpers can query it from any ContextWrapper. Results go out as local
 * broadcasts, and error broadcasts carry the status name, so the status is always set before they
 * are sent. The static currentPlaylist links the actions: LOAD and EXPAND replace it, while EXPAND
 * and SAVE read it. CANCEL is handled in onStartCommand on the main thread, so it can mark running
 * work as cancelled instead of waiting in the queue.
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

public class Audio274111_PlaylistManager extends IntentService {
	// Playlist most recently loaded or expanded.
	// Can be null.  This state is retained for as long as the application
	// process is running.
	private static Playlist currentPlaylist;

	// A playlist loader
	// A null value means no loader is present.  A reference to a
	// loader does not imply that the loader is currently working.
	private volatile Playlist.PlaylistLoader loader;

	// A playlist expander
	// A null value means no expander is present.  A reference to a
	// expander does not imply that the expander is currently working.
	private volatile Playlist.PlaylistExpander expander;

	// Indicates that loading or expanding a playlist should be cancelled
	private volatile boolean cancelled;

	/**
	 * The last status set by setStatus in this instance; broadcastError and the NOT_LOADED
	 * broadcast read it, while other components read the persisted copy through readStatus.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast path finds it
	 * set; LocalBroadcastManager delivers only to receivers in this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * IntentService uses the name for its worker thread. The in-memory status starts as UNKNOWN
	 * even when preferences still hold an older value.
	 */
	public Audio274111_PlaylistManager() {
		super("Audio274111_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds a LOAD intent for this service. A max age of 0 is treated by loadPlaylist as no age
	 * limit, whereas an intent without this extra gets one day from onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			PLAYLIST_MANAGER_ACTION_LOAD,
			null,
			context,
			Audio274111_PlaylistManager.class
		);

		intent.putExtra(
			PLAYLIST_MANAGER_EXTRA_FILENAME,
			filename
		);
		
		intent.putExtra(
			PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
			0L
		);

		return intent;
	}

	/** Load a playlist object from a file. */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns the playlist only when the file loads cleanly and is fresh enough; otherwise it
		// returns null and leaves the reason in status. The loader is kept in a field so that
		// onStartCommand or onDestroy can mark it cancelled during the load.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before loading, so age is measured from the start of this call back
				// to the file's stored timestamp.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load sets no status here and returns null, so the status stays as the
				// caller left it (LOADING); a corrupt one sets ERROR_LOADING.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = (now - loader.timestamp);
					// A maxAge of 0 or less turns the check off. With maxAge 86,400,000 (one day)
					// and a timestamp 172,800,000 ms before now, age is greater than maxAge, so
					// the status becomes STALE. A negative age, meaning a timestamp later than
					// now, also counts as stale.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent makes it
						// current and broadcasts LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet. writeStatus stores only enum names, so
	 * valueOf matches them.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_MANAGER_STATUS)) {
				String statusString = prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
				retVal = PlaylistStatus.valueOf(statusString);
			}
		}

		return retVal;
	}

	/**
	 * Prefix for the action and broadcast names. The extra keys below use a separate fixed prefix
	 * that lacks Audio274111.
	 */
	public static String getPrefix() {
		return "devotional.kannada.songs.Audio274111." + "PlaylistManager" + '.';
	}

	/**
	 * Replaces the process-wide playlist that EXPAND and SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** 
	 * Save a playlist to disk.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and goes straight to
		// ERROR_SAVING with an error broadcast. The save runs through a PlaylistLoader built
		// around the playlist and stored in the loader field, and while status is SAVING,
		// onDestroy leaves that loader running.
		boolean errorCondition = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			errorCondition = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// SAVED is broadcast with the filename only. An IOException leaves status at
					// SAVING until the branch below sets ERROR_SAVING.
					broadcastSaved(filename);
				} catch (IOException e) {
					errorCondition = true;
					e.printStackTrace();
				}
			}
		}

		if (errorCondition) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes to both the volatile field and SharedPreferences. commit writes
	 * synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		writeStatus(PLAYLIST_MANAGER_STATUS, newStatus);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void writeStatus(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is taken from the current status field, so callers set the failure status
	 * first. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than any service instance. isLoading and
	 * isSaving both also return true while the status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus myStatus = readStatus(contextWrapper);
		return (myStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus myStatus = readStatus(contextWrapper);
		return ((myStatus == PlaylistStatus.LOADING) || (myStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus myStatus = readStatus(contextWrapper);
		return ((myStatus == PlaylistStatus.SAVING) || (myStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs when the service stops, including after stopSelf from a CANCEL. A loader that is
	 * running or pending is marked CANCELLED unless a save is under way, and an active expander is
	 * always cancelled.
	 */
	@Override
	public void onDestroy() {
		// If we are in saving mode, we let ourselves finish saving
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread, one intent at a time, in the order they
		// arrive.
		if (intent != null) {
			String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so a failed check still moves the
				// status on to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String myFilename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// A missing max-age extra defaults to one day; createLoadIntent always sends 0
				// instead.
				long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((myFilename == null) || "".equals(myFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(myFilename, null);
					return;
				}

				Playlist playlist = loadPlaylist(myFilename, maxAge);
				// Cancellation takes precedence over any result: a playlist loaded just before the
				// flag was set is dropped, and CANCELLED_LOADING is broadcast as an error.
				if ((cancelled || ((loader != null) && loader.isCancelled())) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(myFilename, null);
					return;
				} else if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name here carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, myFilename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				} else if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, myFilename);
					broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on the process-wide playlist, so a LOAD or setCurrentPlaylist
				// must come first; otherwise ERROR_EXPANDING is broadcast with no filename or id.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String originalPlaylistId = playlistToExpand.id;
				// Resource ids of four string arrays holding files, titles, descriptions and track
				// types; each id is 0 when its extra is absent.
				int fileID = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
				int titleID = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
				int descID = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typeID = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
				String myFilename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// A null filename passes the empty-string test, so it can still request a save,
				// and savePlaylist then ends that save with ERROR_SAVING.
				boolean willSave = (!"".equals(myFilename))
					&& intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the original id and folder and copies the
						// descriptive fields; addTracks and build then produce the expanded
						// playlist.
						this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
						if (expander != null) {
							String[] files = resources.getStringArray(fileID);
							String[] titles = resources.getStringArray(titleID);
							String[] descs = resources.getStringArray(descID);
							String[] types = resources.getStringArray(typeID);
							expander.description = playlistToExpand.description;
							expander.author = playlistToExpand.author;
							expander.language = playlistToExpand.language;
							expander.category = playlistToExpand.category;
							playlist = expander.addTracks(files, titles, descs, types)
								.build();
						}
					}
				}

				// A cancel during the build discards the result. Otherwise the built playlist
				// becomes current, EXPANDED is broadcast, and a requested save follows, so the
				// status moves from EXPANDED to SAVING.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlistToExpand);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					if (willSave) {
						savePlaylist(playlist, myFilename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}
			} else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; a null playlist makes
				// savePlaylist report ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String myFilename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				savePlaylist(currentPlaylist, myFilename);
				return;
			} else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * IntentService queues intents for onHandleIntent, so a CANCEL handled there would wait behind
	 * the work it is meant to stop. Here it acts at once on the main thread: it sets the flag,
	 * marks the loader and expander as cancelled and stops the service, and the intent is still
	 * passed on to be queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Action names accepted by onHandleIntent and broadcast names sent through the local
	 * broadcaster, each built on getPrefix().
	 */
	private static final String PLAYLIST_MANAGER_ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_MANAGER_ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	private static final String PLAYLIST_MANAGER_ACTION_CANCEL = getPrefix() + "action.CANCEL";

	/**
	 * Keys of intent extras, used both by incoming commands and by outgoing broadcasts.
	 */
	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "devotional.kannada.songs.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "devotional.kannada.songs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_STATUS = "devotional.kannada.songs.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "devotional.kannada.songs.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "devotional.kannada.songs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "devotional.kannada.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "devotional.kannada.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "devotional.kannada.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "devotional.kannada.songs.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * SharedPreferences file that holds the status under the STATUS key.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "devotional.kannada.songs.Audio274111.PlaylistManager";

	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

}
