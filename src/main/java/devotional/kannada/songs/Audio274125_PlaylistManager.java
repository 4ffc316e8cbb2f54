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

/**
 * Runs LOAD, EXPAND, SAVE and CANCEL one at a time on the IntentService worker thread. It reports
 * results through local broadcasts and writes each status to shared preferences, so the static
 * status queries work from any context.
 */
public class Audio274125_PlaylistManager extends IntentService
{
	// Action strings
	private static final String ACTION_PREFIX					= "devotional.kannada.songs.Audio274125.PlaylistManager.";
	private static final String ACTION_LOAD						= "devotional.kannada.songs.Audio274125.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND					= "devotional.kannada.songs.Audio274125.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE						= "devotional.kannada.songs.Audio274125.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL					= "devotional.kannada.songs.Audio274125.PlaylistManager.action.CANCEL";

	// Broadcast strings
	private static final String BROADCAST_PLAYLIST_LOADED		= "devotional.kannada.songs.Audio274125.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED	= "devotional.kannada.songs.Audio274125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED		= "devotional.kannada.songs.Audio274125.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED		= "devotional.kannada.songs.Audio274125.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR					= "devotional.kannada.songs.Audio274125.PlaylistManager.broadcast.ERROR";

	// Extra strings
	private static final String EXTRA_FILENAME					= "devotional.kannada.songs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS			= "devotional.kannada.songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS					= "devotional.kannada.songs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID				= "devotional.kannada.songs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID				= "devotional.kannada.songs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID				= "devotional.kannada.songs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID		= "devotional.kannada.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID		= "devotional.kannada.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING		= "devotional.kannada.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Preferences
	private static final String SHARED_PREFERENCES_NAME			= "devotional.kannada.songs.Audio274125.PlaylistManager";
	static final String SAVED_STATUS = "STATUS";

	// used to tell if loading was cancelled 
	private volatile boolean			cancelled;
	/**
	 * Mirrors the last value written by setStatus. sendError and the not-loaded broadcast read it,
	 * so set the status before sending either.
	 */
	private volatile PlaylistStatus			status		= PlaylistStatus.UNKNOWN;
	// used to store a loaded playlist, so that others can retrieve it
	private static Playlist	            loadedPlaylist;
	
	// Loaders
	private volatile Playlist.PlaylistLoader		playlistFile;
	private volatile Playlist.PlaylistExpander	playlistBuilder;
	
	// local broadcaster object
	private LocalBroadcastManager				localBroadcaster;
		
	public Audio274125_PlaylistManager() 
	{
		super("Audio274125_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to perform action LOAD
	 * with the given file.
	 * 
	 * @param context
	 * @param filename
	 * @see android.app.IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio274125_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// no max age, always load the playlist from file
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}	

	/**
	 * Loads a playlist from the specified file
	 * 
	 * @param filename
	 * @param maxAgeMilliseconds
	 * @return
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist     playlist     = null;

		playlistFile    = new Playlist.PlaylistLoader();
	
		if (null != playlistFile) 
		{
			try 
			{
				// Taken before load, so the load time does not count toward the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				// A cancel returns null without changing the status, which stays LOADING when
				// called from onHandleIntent; a failed read sets ERROR_LOADING.
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
				{
					if (!playlistFile.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long diff = now - playlistFile.timestamp;
				// A future timestamp (diff < 0) also counts as stale. For example, with maxAge
				// 86400000 and a file 90000000 ms old, the load is reported STALE and returns
				// null.
				if ((maxAgeMilliseconds > 0) && (diff < 0 || diff > maxAgeMilliseconds))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist      = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// notify the audio service
					AudioService.onPlaylistLoaded(playlist);
				}
			} 
			catch (FileNotFoundException efnf) 
			{
				// This catch must stay before the IOException one, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * returns the saved status of the playlist manager
	 *
	 * @return
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status;
		status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains(SAVED_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
			// Renaming an enum constant breaks statuses already saved.
			status = PlaylistStatus.valueOf(prefs.getString(SAVED_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Sets the currently loaded playlist.
	 * 
	 * @param playlist
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;		
	}

	/**
	 * saves the specified playlist to the given file, synchronously in the current thread. 
	 *
	 * @param playlistToSave
	 * @param filenameToSave
	 */
	private void savePlaylist(Playlist playlistToSave, String filenameToSave)
	{
		// check for a playlist and a filename
		if (playlistToSave == null || filenameToSave == null || "".equals(filenameToSave))
		{
			// A null playlist, or a null or empty filename, fails here without any write. A null
			// filename is simply left out of the error broadcast.
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filenameToSave, null);
			return;
		}

		// While SAVING, onDestroy leaves the loader alone, so a write in progress is not marked
		// cancelled.
		setStatus(PlaylistStatus.SAVING);

		playlistFile = new Playlist.PlaylistLoader(playlistToSave);
		if (playlistFile == null) return;
		try 
		{
			playlistFile.save(this, filenameToSave);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filenameToSave);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filenameToSave, null);
		}
	}
		
	/**
	 * stores a status and saves it to the prefs
	 * 
	 * @param statusToSave
	 */
	private void setStatus(PlaylistStatus statusToSave)
	{
		status = statusToSave;
		saveStatus(SAVED_STATUS, status);
	}

	private void sendPlaylistSaved(String savedFile)
	{
		Intent playlistReceivedIntent = new Intent();
		playlistReceivedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistReceivedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// attach the filename of the saved playlist
		playlistReceivedIntent.putExtra(EXTRA_FILENAME, savedFile);
		localBroadcaster.sendBroadcast(playlistReceivedIntent);		
	}
	
	private void saveStatus(String key, PlaylistStatus statusToSave)
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor;
		if (null != prefs)
		{
			prefsEditor = prefs.edit();
			if (null != prefsEditor)
			{
				prefsEditor.putString(key, statusToSave.name());
				// commit writes synchronously, so getStatus from other components sees the new
				// value as soon as setStatus returns.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * sends an error broadcast with the current status
	 *  
	 * @param filename
	 * @param playlistId
	 */
	private void sendError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * returns a reference to the loaded playlist
	 *
	 * @return
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * These status queries read the persisted value, not the field. It stays as written until the
	 * next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is cancelled only when not saving, while the expander is always cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}			
		}
		if (playlistBuilder != null && (playlistBuilder.isRunning() ||
				 playlistBuilder.isPending()))
		{
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist      = null;
				String   filename      = intent.getStringExtra(EXTRA_FILENAME);
				long     maxAge        = intent.getLongExtra(Audio274125_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
						                  DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					// bad filename was passed
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAge);
				// check for any cancels
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
						 (playlistBuilder != null && playlistBuilder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}
				if (playlist != null)
				{
					// 	Broadcast playlist location and Id 
					if (playlist != null)
					{
						// send Broadcast about loading
						Intent intent2Send = new Intent();
						intent2Send.setAction(BROADCAST_PLAYLIST_LOADED);
						intent2Send.addCategory(Intent.CATEGORY_DEFAULT);

						// save the loaded playlist
						loadedPlaylist = playlist;
						// Attach the required extras
						intent2Send.putExtra(EXTRA_FILENAME, filename);
						intent2Send.putExtra(EXTRA_PLAYLIST_ID, 
								playlist.id);
						localBroadcaster.sendBroadcast(intent2Send);
					}
					return;
				}
				
				// unable to load playlist, broadcast error
				Intent playlistNotLoadedintent = new Intent();
				playlistNotLoadedintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoadedintent.addCategory(Intent.CATEGORY_DEFAULT);
				// Attach the status of loading
				playlistNotLoadedintent.putExtra(Audio274125_PlaylistManager.EXTRA_STATUS, 
						status.name());
				// Attach the required extras
				playlistNotLoadedintent.putExtra(Audio274125_PlaylistManager.EXTRA_FILENAME, 
						filename);
				localBroadcaster.sendBroadcast(playlistNotLoadedintent);
			}
		
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field and takes one snapshot of it for the whole
				// expansion.
				Playlist loadedPlaylist = Audio274125_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist != null)
				{
					String playlistId           = loadedPlaylist.id;
					Playlist playlist           = null;

					// All four ids must be supplied. A missing extra leaves 0, which is never a
					// valid resource id for getStringArray.
					int    filesResId           = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int    titlesResId          = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int    descriptionsResId    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int    trackTypesResId      = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filenameToSaveAs     = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding  = (!("".equals(filenameToSaveAs)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null)
					{
						Resources resources = getResources();
						if (null != resources)
						{
							// The expander starts from the id and folder only; the remaining
							// attributes are copied below.
							playlistBuilder = new Playlist.PlaylistExpander(loadedPlaylist.id, 
									loadedPlaylist.folder);
							if (null != playlistBuilder)
							{
								// Load string arrays from resources
								String[] filesArray        = resources.getStringArray(filesResId);
								String[] titlesArray       = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray   = resources.getStringArray(trackTypesResId);
								// transfer over the other attributes
								playlistBuilder.description = loadedPlaylist.description;
								playlistBuilder.category = loadedPlaylist.category;
								playlistBuilder.author = loadedPlaylist.author;
								playlistBuilder.language = loadedPlaylist.language;
								// and expand
								playlist = playlistBuilder.addTracks(filesArray, titlesArray, 
										descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// check for any cancels
					if (playlistBuilder != null && playlistBuilder.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
						return;
					}
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service receives the playlist as it was before expansion,
						// since the static field is replaced only afterwards.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						// send Broadcast about expanding
						if (playlist != null)
						{
							Intent intent2Send = new Intent();
							intent2Send.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2Send.addCategory(Intent.CATEGORY_DEFAULT);
							// save the expanded playlist and attach its ID
							Audio274125_PlaylistManager.loadedPlaylist = playlist;
							intent2Send.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcaster.sendBroadcast(intent2Send);
						}
						// also save the playlist if asked to do so
						if (saveAfterExpanding)
						{
							// Runs synchronously on this thread, moving the status from EXPANDED
							// to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filenameToSaveAs);
						}
						
						return;
					}
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
					
					return;
				}
				// no playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
				return;
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; if it is null, the result is
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
				return;
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
				// does nothing, loading will have been cancelled by onStartCommand
				return;
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// check if it was a cancel intent, if yes then first cancel before handling intent
			if (ACTION_CANCEL.equals(intent.getAction()))  
			{
				// onStartCommand runs on the main thread before the intent is queued, so this
				// reaches an operation already running. The flag is never cleared, so it applies
				// to every intent this instance still handles.
				cancelled = true; 
				// cancel the loader and the expander in case they are still running
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}
				// Stopping ends the worker's queue, so intents queued behind the current one are
				// not handled.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
