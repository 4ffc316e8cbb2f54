/*
 * Shows one audio playlist as a scrolling list with music controls, and drives playback and
 * download caching through two bound services, AudioService and AudioCacheService. onCreate either
 * builds the playlist straight from resource arrays or asks Audio274111_PlaylistManager to load or
 * expand it. The manager answers with local broadcasts, and PlaylistManagerReceiver then installs
 * the new list, hands it to the player service and refreshes the adapter. onStart binds both
 * services and registers four receivers, and onStop undoes all of them, so each start is paired
 * with a stop. Player broadcasts update the seek bar, times, title and play/pause buttons, while
 * CacheSyncTask checks each row's cache entry against the files on disk and the track now playing.
 * Shuffle and repeat modes are stored in shared preferences and take priority over the modes held
 * by a playlist or the service.
 */
package devotional.kannada.songs;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons, and as the track-tap listener and
 * context-menu populator for the list rows; setupRecyclerAdapter passes this activity to
 * PlaylistAdapter in both roles.
 */
public class Audio274111 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ContextMenuPopulator
{

	/**
	 * Helper for loading navigation menu to other activities.
	 */
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Background color for the music controls, written by onToolbarSwatchReady only when the
	 * swatch it receives is not -1.
	 */
	private int toolbarColor;

	private static boolean isFirstRun = true;

	/**
	 * True while the activity is retained for a configuration change.
	 */
	private boolean retainingConfig;

	/**
	 * Music controls views that need to change when dark/light theme changes.
	 */
	private TextView trackTitleView, currentTimeView, totalTimeView;
	/**
	 * Both buttons are looked up lazily and cached; updatePlayPauseButtons keeps exactly one of
	 * them visible when both exist.
	 */
	private ImageButton pauseButton, playButton;


	/**
	 * Re-looked-up on each updatePlayerUi call and cleared in onStop, so a stale view from before
	 * a restart is not reused.
	 */
	private SeekBar seekBar;

	/**
	 * Root view of the track info dialog (id 2), inflated in onCreateDialog and filled in by
	 * onPrepareDialog; onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description area. showTrackInfo resets it to 0, onSaveInstanceState
	 * saves it only while the dialog is showing, and onPrepareDialog applies it through a posted
	 * Runnable.
	 */
	int trackInfoScrollY;

	/**
	 * These texts fill the rows of the track info dialog, and a null or empty value hides that
	 * row. They are saved and restored with the instance state, so the dialog can be rebuilt after
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is saved as a Parcelable,
	 * and a restored non-null value makes onCreate treat track info as pending, which passes a max
	 * age of 0 to loadPlaylist.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The info lookup now in flight. The progress dialog's cancel listener and onDestroy cancel
	 * it, and showTrackInfo drops the reference once results arrive.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Request code of the ringtone action that is waiting for a permission: 1 ringtone, 2
	 * notification sound, 3 alarm. -1 means nothing is waiting. It survives the confirm dialog and
	 * the trip to the system settings screen.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Track index paired with permissionRequestCode. Every exit path of the permission flow sets
	 * both back to -1 together.
	 */
	private int pendingTrackIndex = -1;
	private int displayRotation = -1;
	/**
	 * -1 until onCreate fills it from AppNames.getDefaultColor. It is passed to AppNames.getName
	 * when building fallback share text.
	 */
	int defaultColor = -1;
	/**
	 * Last text written through setTrackTitle, kept even when no title view exists. Several places
	 * compare it with the no_track string to decide whether to refresh or blank the title, and it
	 * is saved with the instance state.
	 */
	private String statusText;

	/**
	 * volatile, so a write from any thread is seen by the UI thread. isNewUrl compares against it:
	 * a live-stream item whose URI equals this value skips the remote lookup and shows title-only
	 * info. It is saved under the key "LastBad7Html".
	 */
	volatile String lastFailedUrl;

	/**
	 * A broadcast manager to send broadcasts that will stay in the application
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Broadcast receiver for playlist manager broadcasts.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Broadcast receiver for audio service broadcasts.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Broadcast receiver for ringtone setter broadcasts.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Broadcast receiver for cache service broadcasts.
	 */
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * The audio controller service.
	 */
	private AudioService audioService;

	/**
	 * The audio caching service.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * The type of source for audio.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A toast to display status messages.
	 */
	private Toast statusToast = null;

	/**
	 * Color used for the music controls.
	 */
	private int accentColor = -536870913;

	/**
	 * Color to tint the shuffle and repeat indicators.
	 */
	private int iconTint = -536870913;

	/**
	 * Boolean to record if audioService is bound or not. True if bound, false if not bound.
	 */
	private boolean serviceBound = false;

	/**
	 * Boolean to record if bindService was called but connection is not yet established.
	 */
	private boolean bindingInProgress = false;

	/*
	 * Background task to sync playlist and media cache.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Context menu options to set as ringtone, notification sound, alarm sound and to share.
	 */
	private boolean showRingtoneOption = true, showNotificationOption = true,
			showAlarmOption = true, showShareOption = true;

	/**
	 * Whether the share action is shown in the options menu.
	 */
	private boolean showShareAction = true;

	/**
	 * True if playlist can be expanded, false if it cannot be expanded.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, track 0 is played as soon as both the playlist and the bound service exist.
	 * onServiceConnected or setupRecyclerAdapter, whichever sees both first, consumes it.
	 */
	private boolean autoPlayPending;

	/**
	 * True if we are showing the track info dialog.
	 */
	boolean showingTrackInfo;

	/**
	 * Visibility the next blink tick applies to the current-time view; each tick flips it.
	 */
	private boolean titleVisible = false;
	/**
	 * Created on the UI thread along with the activity, so work posted through it (dialog display,
	 * info fallbacks) runs on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Track to start playing when the activity was started with one, or -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Assumed present in audio_main. onCreate calls methods on it without a null check, and
	 * several methods call getAdapter on it directly.
	 */
	protected RecyclerView recyclerView;

	/**
	 * The layout manager for the recycler view.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Shows whether a refresh icon must be put in the menu.
	 */
	private boolean needRefreshAction;

	/**
	 * The refresh menu item whose action view shows progress.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Boolean flag to record if progress should start when the refresh action is ready.
	 */
	private boolean progressWhenReady;

	/**
	 * The playlist for this media list screen.
	 */
	private Playlist playlist;

	private AdHelper pendingServiceSession;



	/**
	 * Class for interacting with the player's main service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Runs on the main thread after bindService succeeds, either from onStart or from
		// playTrack.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service object is read from the binder's serviceRef; the null checks on
			// audioService below cover the case where it yields none.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// The UI is refreshed before the playlists are reconciled, so the controls first
			// reflect what the service was already doing.
			updatePlayerUi();

			// A track of this playlist that is paused restarts the blinking current time, which
			// onStop had stopped.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			// Associate the service with this activity's playlist.
			if (playlist != null && audioService != null) {
				// Three cases: the service holds an equal non-empty list, so we adopt the
				// service's own instance; it holds a different non-empty list, which is left
				// alone; or it holds nothing, so it receives ours.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's instance makes the activity and the service share one
					// object, so the current index and playback state seen by the rows match the
					// player's.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// Only reached when the service has no playlist or an empty one. startPosition
					// 0 and autoStart off go with the handover, as in every other place the list
					// is handed over.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}

				// Auto-play is consumed here when the service connects after the playlist exists;
				// setupRecyclerAdapter covers the opposite order. An explicit track index wins
				// over autoPlayPending, and both are cleared so the play happens once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators are re-tinted because getShuffleMode and getRepeatMode can now fall back
			// to the bound service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	/**
	 * Class for interacting with the cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Same binder pattern as the player connection, but this reference is not null-checked
			// before the calls below.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// The cache service is configured with two fixed file names before syncCache, because
			// the sync task reads cache entries through this service.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.prefetch("Audio274111_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// With audioCacheService null, the download and delete menu actions fall back to
			// starting AudioCacheService with intents, and the sync task skips its work.
			cacheBound = false;
			audioCacheService = null;
			pendingServiceSession = null;
		}
	};

	private boolean cacheBound;

	/**
	 * Scheduler for blinking the current time while paused.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run() {
			// Each tick flips the current-time view between visible and invisible; stopTitleBlink
			// ends the cycle with the view left visible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Updates the seek bar once a second and reposts itself only while the service reports
	 * playing, so the chain stops on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// getPosition returns -1 when no position is known. That case shows 0:00 and
					// passes -1 to setProgress, which the SeekBar clamps to its minimum.
					int playerPosition = audioService.getPosition();
					if (playerPosition != -1) {
						seekBar.setProgress(playerPosition);
						setCurrentTimeText(TimeFormatter.format(playerPosition));
					}
					else {
						seekBar.setProgress(playerPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for a track. Title, then album, artist and year in parentheses, joined
	 * by ", " and skipping the empty ones, then the URI when the item has one. For example, title
	 * "Song", no album, artist "Artist", year "1999" gives "Song (Artist, 1999)", followed by " "
	 * and the URI.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String message = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of album, artist or year is
				// non-empty, so a bare title stays as it is.
				if (hasAlbum || hasArtist || hasYear) {
					String extra = "";
					extra += itemTitle + " (";
					if (hasAlbum) {
						extra += album;
						if (hasArtist) {
							extra += ", " + artist;
						}
						if (hasYear) {
							extra += ", " + year;
						}
					}
					else if (hasArtist) {
						extra += artist;
						if (hasYear) {
							extra += ", " + year;
						}
					}
					else if (hasYear) {
						extra += year;
					}
					extra += ")";
					itemTitle = extra;
				}
				if (item.hasUri()) {
					if (itemTitle.length() > 0) {
						message += itemTitle + " ";
					}
					message += item.uri;
				}
				else {
					message += itemTitle;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				// An item with no title falls back to its raw URI; a null item leaves the message
				// empty.
				message += item.uri;
			}
		}
		// The result always goes through the listening_to format, even with an empty message.
		return getString(R.string.listening_to, message);
	}

	/**
	 * Second step of the ringtone flow, after the write-settings check. The request code and track
	 * are stored first, so the rationale dialog and onRequestPermissionsResult can resume the
	 * action later.
	 */
	private void handleStoragePermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Three paths: permission missing with a rationale to show, so a confirm dialog;
		// permission missing, so a direct system request; permission granted, so the sound is set
		// right away.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// Check if we need to inform the user.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored field rather than the parameter, because this
								// runs later from the dialog; it still holds requestCode unless
								// the user cancelled first.
								ActivityCompat.requestPermissions(
										Audio274111.this,
										new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
										permissionRequestCode);
								return;
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				String requestMessage = getString(R.string.file_save_permission_request);
				showConfirmDialog(requestMessage, confirmListener, cancelListener);
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(
					this,
					new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
					requestCode);
			// The pending code and track stay set while the system prompt is open;
			// onRequestPermissionsResult clears them.
			return;
		}
		// The permission is granted already.
		switch (requestCode) {
			// Codes 1, 2 and 3 map to the three RingtoneManager types, and any other code sets
			// nothing.
			case 1: {
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
		}
		// The granted path finishes synchronously, so the pending state is cleared here.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the list saved in Audio274111_playlist.json. The
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second one
	 * triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"devotional.kannada.songs.Audio274111.PlaylistManager.action.LOAD",
				null,
				this,
				Audio274111_PlaylistManager.class);
		intent.putExtra(
				"devotional.kannada.songs.PlaylistManager.extra.FILENAME",
				"Audio274111_playlist.json");
		// Max age in milliseconds. onCreate passes 0 while track info is showing or pending, and
		// one day otherwise; onRestart passes one day.
		intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called once an info lookup finishes. The task references are dropped right away, and the
	 * dialog work is posted to the main-thread handler so it runs on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult status) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public final void run() {
					// Remove progress dialog, we are done.
					removeDialog(3);
					// A null status, or the very object TrackResult.empty() returns, shows the
					// item title only. Any other status adds the stream title after two line
					// separators and builds a five-line block: online or offline, current and
					// unique listeners, peak, maximum and bitrate.
					String formattedStatus = "";
					// Compared with ==, so only a status that is the same object as
					// TrackResult.empty() takes the title-only path.
					if (status == null || status == TrackResult.empty()) {
						trackInfoTitle = item.title;
					}
					else {
						// The platform line separator joins the lines of the title and status
						// texts.
						String endOfLine = System.getProperty("line.separator");
						if (status.getStreamTitle().length() > 0) {
							trackInfoTitle =
									item.title + endOfLine + endOfLine + status.getStreamTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						formattedStatus =
								getString(
										status.online != 0 ? R.string.metadata_status_online
												: R.string.metadata_status_offline)
										+ endOfLine
										+ getString(
										R.string.metadata_current_listeners,
										status.currentListeners,
										status.uniqueListeners)
										+ endOfLine
										+ getString(
										R.string.metadata_peak_listeners,
										status.peakListeners)
										+ endOfLine
										+ getString(
										R.string.metadata_max_listeners,
										status.maxListeners)
										+ endOfLine
										+ getString(
										R.string.metadata_bitrate,
										status.bitrate);
					}
					// Artist, album and year are blanked, so onPrepareDialog hides those rows for
					// this kind of lookup; only title, status and description can show.
					trackInfoShoutcast = formattedStatus;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// The flag goes up before showDialog, so a recreation during display restores
					// the dialog state.
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	// Set the list to shuffle or not.
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The mode is written to the activity's list and, separately, to the service's list. They
		// may be the same object after onServiceConnected adopted the service's instance.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service list is shuffled only when its order differs from ours. When both fields
			// hold one shared object, hasSameOrder is true and the list is not shuffled a second
			// time. With no activity playlist the service list is always shuffled.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Saved as PLAYLIST_MODE, which getSavedShuffleMode reads back. commit writes
		// synchronously, so the value is on disk before the toast shows.
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// The options-menu paths pass null and show no toast; the indicator button passes a
		// message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sequential shows the plain shuffle icon in iconTint. Shuffle keeps the current drawable and
	 * uses accentColor. Any other value gets the sequential look.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconTint;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through its setter, while the activity's playlist field is written
	 * directly. Neither is required; the indicator and the saved preference update regardless.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// Saved as REPEAT_MODE; getRepeatMode prefers this stored value over the playlist's.
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and unknown values use the repeat icon in iconTint. ALL_TRACKS uses the same icon in
	 * accentColor, and ONE_TRACK switches to the repeat-one icon in accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
				default:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Show a confirmation dialog for a permission request.
	 *
	 * @param requestMessage the long message text to show on the dialog
	 * @param confirmListener a listener for the dialog buttons
	 * @param cancelListener a listener for cancelling the dialog
	 */
	private void showConfirmDialog(String requestMessage, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
		// One click listener serves both buttons and tells them apart by the button id. Dismissing
		// with back goes to the cancel listener instead, so every way out clears the pending
		// request or continues it.
		new AlertDialog.Builder(this)
				.setMessage(requestMessage)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when the service is playing and its list is this screen's list.
		// Playback started from another list leaves this screen showing Play.
		final boolean forThisPlaylist = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (forThisPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (forThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Result of the storage permission request started in handleStoragePermission. The request
	 * code says which sound type to set for pendingTrackIndex.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults
	) {
		// An empty grant array (cancelled request) or a denial falls through with nothing set.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			// Codes this screen did not issue go to the superclass.
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Cleared on every path, including denial and foreign codes.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * False for a null URI. Otherwise true unless the URI equals lastFailedUrl; with lastFailedUrl
	 * null, any non-null URI counts as new.
	 */
	private boolean isNewUrl(String uri) {
		return uri != null && !uri.equals(lastFailedUrl);
	}

	/**
	 * The cache entry's file name is resolved to a full path by the cache service and checked on
	 * disk. An unbound service or an empty name gives false without touching the disk.
	 */
	private boolean isCachedFilePresent(String filePath) {
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * First step of the ringtone flow on devices where canWriteSettings is false. The user
	 * confirms, then the system write-settings screen opens for this package.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Negative, cancel and any other button drop the pending request; only the positive button
		// keeps it for onActivityResult.
		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						// Launch settings, allowing user to make a change
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:devotional.kannada.songs"));
						// Request code 50 is the one onActivityResult checks on return.
						startActivityForResult(intent, 50);
						return;
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		String requestMessage = getString(R.string.write_settings_permission_request);
		showConfirmDialog(requestMessage, confirmListener, cancelListener);
	}

	/**
	 * Hands the newly loaded playlist to the audio service, keeping the current track position
	 * when the service already plays an equivalent list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens until the service is bound. When called from PlaylistManagerReceiver,
		// the playlist field already holds newPlaylist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// When the service list does not match the activity's list, it is replaced only if
				// it is the same playlist as the new one. A different list playing in the service
				// returns early, and the service keeps it.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current index is kept when its item is still the service's
					// current item. Otherwise the now-playing item is searched in the new list,
					// first by item and then by URI, so a track survives re-ordering or
					// re-loading.
					int playPosition = servicePlaylist.getCurrentIndex();
					if (playPosition == -1 ||
						!AudioItem.areSameTrack(servicePlaylist.getItem(playPosition),
							audioService.getCurrentItem()))
					{
						// Find the now playing item in the new playlist.
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						// With no now-playing item, or no match in the new list, the position
						// stays -1 and the new list's index is left as it was.
						if (nowPlayingItem != null) {
							playPosition = newPlaylist.indexOf(nowPlayingItem);
							if (playPosition == -1) {
								playPosition = newPlaylist.indexOfUri(nowPlayingItem.uri);
							}
						}
						else {
							playPosition = -1;
						}
					}
					if (newPlaylist.isValidIndex(playPosition)) {
						newPlaylist.setCurrentIndex(playPosition);
					}
				}
				// The playback state is copied, so the new list object reports what the service is
				// actually doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist at all, in which case it simply
			// receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the system write-settings screen opened by requestWriteSettingsPermission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// With the setting granted, the flow continues into the storage permission step
				// using the stored request code and track. Both must still be set, since a
				// negative dialog button cleared them.
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					handleStoragePermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Applies the provided color to the music controls.
	 * @param uiColor a color to apply to the controls, or -1 to use the toolbar theme's color
	 */
	private void applyThemeColors(int uiColor) {
		// -1 means no color was supplied: the primary color of the toolbar theme is used. When the
		// theme attribute is missing (resource id 0), accentColor keeps its earlier value.
		if (uiColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				Context themeContext = ThemeUtils.getThemeContext(this, toolbarThemeResId);
				uiColor = ThemeUtils.getPrimaryColor(themeContext);
				accentColor = uiColor;
			}
		}
		else {
			accentColor = uiColor;
		}
		// iconTint starts as the accent and becomes the toolbar theme's secondary text color when
		// that theme exists; the accent is passed along with it. Shuffle and repeat use iconTint,
		// all other controls use accentColor.
		iconTint = accentColor;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			Context toolbarThemeContext = ThemeUtils.getThemeContext(this, toolbarThemeResId);
			iconTint = ThemeUtils.getSecondaryTextColor(toolbarThemeContext, accentColor);
		}
		// Each control is looked up and null-checked on its own, because the controls layout may
		// not have been inflated.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView trackTime = (TextView) findViewById(R.id.time_current);
		if (trackTime != null) {
			trackTime.setTextColor(accentColor);
		}
		ImageView buttonImage = (ImageView) findViewById(R.id.prev);
		if (buttonImage != null) {
			buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImage = (ImageView) findViewById(R.id.next);
		if (buttonImage != null) {
			buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (buttonImage != null) {
			buttonImage.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		buttonImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (buttonImage != null) {
			buttonImage.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, item not a
	 * live stream, and telephony present for the ringtone type. The first failure shows a long
	 * toast and stops.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		// Check if external storage is available for read and write.
		if (!isExternalStorageMounted()) {
			// getRingtoneTypeName throws for unknown types; every caller here passes one of the
			// three RingtoneManager constants.
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem selectedItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				selectedItem = playlist.getItem(trackIndex);
			}
			if (selectedItem != null) {
				if (selectedItem.source.isLiveStream()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
						return;
				}
				else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					// Notification and alarm sounds are still allowed on devices without a phone;
					// only the ringtone type needs telephony.
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// The actual work is handed to SetRingtoneService with the item, the playlist
				// folder and the type; its outcome arrives as a RINGTONE_SET or ERROR broadcast.
				Intent serviceIntent = new Intent(this, SetRingtoneService.class);
				serviceIntent.putExtra("devotional.kannada.songs.SetRingtoneService.AUDIO_ITEM", selectedItem);
				serviceIntent.putExtra("devotional.kannada.songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				serviceIntent.putExtra("devotional.kannada.songs.SetRingtoneService.RINGTONE_TYPE", type);
				startService(serviceIntent);
			}
			else {
				Toast.makeText(
						Audio274111.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up lazily and caches it; if the layout lacks the view, the text is dropped
	 * silently.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Tell player the calling activity wants to play the specified item.
	 * @param position the zero-based position to start at
	 */
	private void playTrack(int position) {
		// The playlist index moves even when nothing is played below, for example when the adapter
		// or the service is missing.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item is taken from the adapter at this position; a null adapter or item means no
		// play request is sent.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;
		if (selectedItem != null) {
			// With the service unbound nothing is started, because the play action and class are
			// read from the service object.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoStart(false);

				// The service receives the whole list and a play intent carrying TRACK_INDEX; it
				// is given the list first so the index refers to this playlist.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("devotional.kannada.songs.extra.TRACK_INDEX", position);

				startService(intent);

				// Force the title update to wait until the player posts an update.
				trackTitleView = null;
				// Clearing trackTitleView makes the next updatePlayerUi look the view up again and
				// rewrite the title from getNowPlayingText. When unbound, the same intent is used
				// to bind, and onServiceConnected performs that update.
				if (!serviceBound) {
					bindingInProgress = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Same lazy lookup as setTotalTimeText. stopTitleBlink and the blink Runnable depend on
	 * currentTimeView being filled here first.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for the error toasts.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Any type other than ringtone, notification or alarm throws
				// IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * statusText is updated before the view lookup, so saved state and later comparisons see the
	 * text even when the view is missing.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index and the group id carries the action, both set by
		// populateContextMenu. An id of -1 goes straight to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				// Track info: the item is stored and progress dialog 3 is shown; onPrepareDialog
				// for that dialog starts the lookup that reads pendingTrackInfoItem.
				case 6: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							pendingTrackInfoItem = selectedItem;
							showDialog(3);
						}
					}
					break;
				}
				// Ringtone, notification and alarm share one pattern: with write-settings allowed,
				// go to the storage permission step, otherwise ask for write-settings first. The
				// code 1, 2 or 3 travels with the request.
				case 1: {
					if (showRingtoneOption) {
						if (canWriteSettings()) {
							handleStoragePermission(1, trackIndex);
						}
						else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				}
				case 2: {
					if (showNotificationOption) {
						if (canWriteSettings()) {
							handleStoragePermission(2, trackIndex);
						}
						else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				}
				case 3: {
					if (showAlarmOption) {
						if (canWriteSettings()) {
							handleStoragePermission(3, trackIndex);
						}
						else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				}
				// Share: the track's text from buildNowPlayingText is sent as plain text through
				// ACTION_SEND. A missing playlist or item shows an error toast and sends nothing.
				case 4: {
					if (showShareOption) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(trackIndex);
							if (selectedItem != null) {
								String message = buildNowPlayingText(selectedItem);
								// Falls back to the app name in the listening_to format when the
								// built message is empty.
								if (message.length() == 0) {
									message =
											getString(
													R.string.listening_to,
													AppNames.getName(this, defaultColor));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(
										Audio274111.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				}
				// Only downloadable, non-live items are handled; others are ignored silently.
				case 11: { // download and play
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							if (selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
								// Fresh request codes keep the two PendingIntents apart.
								// PendingIntent matching ignores extras, so a reused code with
								// flags 0 would hand back an older intent with its old track
								// index.
								int requestCode = RequestIdGenerator.next();
								Playlist playlist = this.playlist;
								String itemTitle = selectedItem.title;

								// The play intent carries everything AudioService needs to play
								// this track without the activity: track index, player type,
								// playlist id and manager prefix, plus a nested PendingIntent that
								// reloads the playlist file.
								Intent intent = new Intent(
										"devotional.kannada.songs.audio.action.PLAY",
										null,
										Audio274111.this,
										AudioService.class);
								intent.putExtra("devotional.kannada.songs.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("devotional.kannada.songs.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									intent.putExtra("devotional.kannada.songs.extra.PLAYLIST_ID", playlist.id);
								}
								intent.putExtra(
										"devotional.kannada.songs.extra.PLAYLIST_MANAGER_PREFIX",
										Audio274111_PlaylistManager.getPrefix());
								if (itemTitle != null && !itemTitle.isEmpty()) {
									intent.putExtra("devotional.kannada.songs.extra.TITLE", itemTitle);
								}
								// Built by the manager class, so the reload intent matches the
								// load action that loadPlaylist sends.
								Intent loadPlaylistIntent = Audio274111_PlaylistManager
										.createLoadIntent(
												this,
												"Audio274111_playlist.json");
								PendingIntent loadPlaylist =
										PendingIntent.getService(
												Audio274111.this,
												RequestIdGenerator.next(),
												loadPlaylistIntent,
												0);
								intent.putExtra("devotional.kannada.songs.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);
								// This PendingIntent is the autoplay action handed to the cache
								// service together with the download.
								PendingIntent pendingIntent =
										PendingIntent.getService(
												Audio274111.this,
												requestCode,
												intent,
												0);
								if (pendingIntent != null) {
									// A bound cache service is called directly. Otherwise an
									// explicit DOWNLOAD intent carries the same URI, autoplay flag
									// and PendingIntent.
									if (audioCacheService != null) {
										audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
									}
									else {
										Intent downloadIntent = new Intent(
												"devotional.kannada.songs.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
										downloadIntent.putExtra("devotional.kannada.songs.extra.FROM_URI", selectedItem.uri);
										downloadIntent.putExtra("devotional.kannada.songs.extra.AUTOPLAY", true);
										downloadIntent.putExtra("devotional.kannada.songs.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(downloadIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(
											Audio274111.this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				}
				// Download only: the same checks as download-and-play, with no autoplay intent.
				case 12: { // download without playing
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							if (selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadDefault(selectedItem.uri);
								}
								else {
									Intent downloadIntent = new Intent(
											"devotional.kannada.songs.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra("devotional.kannada.songs.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("devotional.kannada.songs.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				}
				case 13: { // cancel
					// Cancelling needs the bound cache service; there is no intent fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				}
				// Play and resume both go through playTrack, which resends the play action for
				// this index.
				case 14:
				case 15: {
					playTrack(trackIndex);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only when this row is the current track of the list the
				// service holds; a stale menu for another row does nothing.
				case 16: { // pause
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);

							Intent intent =
									new Intent(
											audioService.getPauseAction(),
											null,
											Audio274111.this,
											audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: { // stop
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);

							Intent intent = new Intent(audioService.getStopAction(), null, Audio274111.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				// Rewind: for the current track the player seeks to 0 and the saved progress is
				// reset. For any other row only the saved progress is reset, which needs the cache
				// service.
				case 18: { // rewind to the start
					if (audioService != null && playlist != null) {
						boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex);
						boolean forceRefresh = false;
						if (isCurrentItem) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							}
							forceRefresh = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							forceRefresh = true;
						}
						// The whole list is redrawn so the row's progress display reflects the
						// reset.
						if (forceRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Delete: a direct call when the cache service is bound, otherwise an explicit
				// DELETE intent with the URI.
				case 19: { // delete the downloaded file
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(selectedItem.uri);
							}
							else {
								Intent deleteIntent = new Intent(
										"devotional.kannada.songs.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra("devotional.kannada.songs.extra.FROM_URI", selectedItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				// Unknown groups go to the superclass and return its answer.
				default: {
					return super.onContextItemSelected(item);
				}
			}
			// Every known group reports handled, even when its checks led to nothing.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Runs whenever a playlist becomes available: from onCreate for resource lists, and from
	 * PlaylistManagerReceiver for loaded or expanded ones.
	 */
	private void setupRecyclerAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and later only given the new playlist, so the RecyclerView
		// keeps its adapter across reloads.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio274111);
			recyclerView.setAdapter(adapter);
		}
		else {
			// Set the new playlist here.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}

		}
		// Scroll position and cache states are restored for each new list; syncCache restarts the
		// background task, which redraws rows that changed.
		restoreListPosition();
		// The list has arrived: its cache states are checked against the services.
		syncCache();
		// Auto-play runs only when the service is stopped, or paused on a different list, so a
		// track already playing or paused here is not interrupted. The pending values are cleared
		// either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| audioService.isPaused() && !playlistSame)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| audioService.isPaused() && !playlistSame)
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	public final void onTrackSelected(int trackIndex) {
		// Negative indices from the adapter are ignored; valid taps play right away, like the
		// context menu's play item.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void populateContextMenu(
			ContextMenu menu,
			int position) {
		// The group ids added here are the action codes that onContextItemSelected switches on,
		// and the item id is the row position.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				// Track info is offered only when the item resolves, and its title becomes the
				// menu header.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is shown only on devices with telephony, matching the check in
			// setAsRingtone.
			if (showRingtoneOption && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
				// With the cache service unbound, CacheItem.empty() stands in, so the menu can
				// still be built.
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(selectedItem.uri) : CacheItem.empty();
				// Downloaded rows offer delete, queued or downloading rows offer cancel, and all
				// others offer both download-and-play and download.
				if (cacheItem.downloaded) {
					menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
				}
				else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}
				else {
					menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
				}
			}
			// Pause or resume, stop and restart appear only for the row that is current in the
			// service's list while it is playing or paused; every other row offers play.
			boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
			if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
				menu.add(audioService.isPlaying() ? 16 : 15, position, Menu.NONE,
						audioService.isPlaying() ? R.string.audio_context_menu_pause : R.string.audio_context_menu_resume);
				menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
				menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
			}
			else {
				menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, so the ringtone option stays
		// available.
		return telephonyManager == null ?
				true :
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Show the refresh progress. If the menu is not ready yet, progress starts once it is.
	 */
	private void showRefreshAction() {
		// onCreateOptionsMenu calls this again when progressWhenReady is set, completing a start
		// requested before the menu existed.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	/**
	 * Hide the refresh progress.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * Updates the player UI elements like the seekbar, times, title and play/pause buttons.
	 */
	private void updatePlayerUi() {
		// Called on connect, on start, after a playlist arrives and on play state changes. The
		// seek bar is looked up again each time, since onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a service, or with the service on another list, the controls reset to an
			// idle look and the method returns before the seek listener is attached.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// From here on audioService is non-null and playing this playlist.
			seekBar.setEnabled(true);
			// Display the max time, assuming that a current track exists.
			if (audioService.hasTrack()) {

				// The seek bar's range is the track duration, so progress values are the same time
				// units the service reports.
				seekBar.setMax(audioService.getDuration());
				// The title is refreshed only when there is no cached view, no text yet, or the
				// no_track text, so a title set by a broadcast is not overwritten.
				if (trackTitleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int playerPosition = audioService.getPosition();
				String timeText;
				if (playerPosition != -1) {
					seekBar.setProgress(playerPosition);
					timeText = TimeFormatter.format(playerPosition);
				}
				else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);

				/* Set total time of audio */
				int duration = audioService.getDuration();
				String durationText;
				if (duration != -1) {
					durationText = TimeFormatter.format(duration);
				}
				else {
					durationText = "0:00";
				}
				setTotalTimeText(durationText);

				// Starts the one-second progress chain. Each call while playing posts another
				// chain.
				if (audioService.isPlaying()) {
					// Post a delayed seekbar update.
					seekBar.postDelayed(progressUpdater, 1000L);
				}

			}
			else {
				seekBar.setProgress(0);
			}

			// A new listener replaces the old one on every call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						// Checked again at drag time, because the service may have switched lists
						// since the listener was attached; the time label still follows the drag.
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Reached only with a bound service on this playlist, so the buttons follow its
			// playing state.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Save the current playlist to internal storage.
	 */
	private void savePlaylist() {
		// The playlist travels through the manager's static setCurrentPlaylist instead of the
		// intent, which carries only the file name; it must be set before the service handles the
		// SAVE action.
		Intent intent = new Intent(
				"devotional.kannada.songs.Audio274111.PlaylistManager.action.SAVE",
				null,
				this,
				Audio274111_PlaylistManager.class);
		intent.putExtra(
				"devotional.kannada.songs.PlaylistManager.extra.FILENAME",
				"Audio274111_playlist.json");
		Audio274111_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio274111_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts stay inside the app; onStart registers all four receivers on this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio274111_activity_title);

		// The music controls are inflated into the stub. NO_ID leaves the inflated root with the
		// id from its own layout, so later lookups by view id find it.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Each control button is wired to onClick when present in the layout.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Find the recycler view so we can manage it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed-size list lets RecyclerView skip re-measuring itself when rows change.
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Loaded once; a value other than -1 is kept.
		if (defaultColor == -1) {
			defaultColor = AppNames.getDefaultColor(this);
		}
		boolean trackInfoPending;
		// Restored state brings back the dialog texts, the title and the refresh flags.
		// trackInfoPending is true when the dialog was showing or a lookup was still in progress.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastFailedUrl =
					savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		/* Get the intent that started this activity. */
		Intent startIntent = getIntent();
		// The AutoPlayTrack extra is read only on a fresh start, so a recreation does not play the
		// track again.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		// Cleared on every create.
		autoPlayPending = false;

		// When the manager is not already loading, the playlist is obtained now. If it is loading,
		// for example after a recreation, the activity waits for its broadcast.
		if (!Audio274111_PlaylistManager.isLoading(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio274111_track_types, R.array.Audio274111_track_files);
			// Expandable lists come from the manager and get a refresh action. Others are built at
			// once from the resource arrays and shown without any broadcast.
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				// A max age of 0 is passed while track info is shown or pending. Otherwise it is
				// one day.
				if (showingTrackInfo || trackInfoPending) {
					maxAge = 0L;
				}
				else {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAge);
			}
			else {
				// The resource list takes the saved shuffle and repeat modes, and the class name
				// as its id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio274111/playlist_1";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
						this,
						R.array.Audio274111_track_files,
						R.array.Audio274111_track_titles,
						R.array.Audio274111_track_descriptions,
						R.array.Audio274111_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				setupRecyclerAdapter();
			}
		}
		else {
			// On a fresh create during a load, the expandable flag is worked out again; after a
			// recreation the restored values stand.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio274111_track_types, R.array.Audio274111_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion still running shows the refresh progress, deferred until the menu
			// exists if needed.
			if (Audio274111_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdsLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display's rotation at creation is recorded.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Initial colors come from the toolbar theme; onToolbarSwatchReady may repaint them later
		// with a swatch-derived color.
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is removed when disabled; otherwise it is shown as an action with the
		// share icon.
		if (!showShareAction) {
			menu.removeItem(R.id.share);
		}
		else {
			MenuItem shareActionItem = menu.findItem(R.id.share);
			if (shareActionItem != null) {
				shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareActionItem != null) {
					shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		// The refresh item is kept only for lists the manager can expand. Keeping a reference lets
		// showRefreshAction swap in a progress view later.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Handing off to the superclass's three-argument overload.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdsLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		// The task is cancelled and the service reference dropped before the superclass tears the
		// activity down.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// Reports that there is no current track, whatever the player state.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Prefers the service's now-playing text and current URI when it has any track, even
			// one from another list. Otherwise the current item of this playlist is used, and
			// finally the app name.
			case R.id.share: {
				String message = "";
				String currentTrackTitle = "";
				if (audioService != null && audioService.hasTrack()) {
					currentTrackTitle  = audioService.getNowPlayingText();
					if (currentTrackTitle != null && currentTrackTitle.length() > 0 &&
						!currentTrackTitle.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, currentTrackTitle);
					}
					AudioItem selectedItem = audioService.getCurrentItem();
					if (selectedItem != null && selectedItem.hasUri()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += selectedItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// buildNowPlayingText already wraps its text in listening_to.
					AudioItem selectedItem = playlist.getCurrentItem();
					message = buildNowPlayingText(selectedItem);
				}

				if (message.length() == 0) {
					message =
							getString(
									R.string.listening_to,
									AppNames.getName(this, defaultColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(sendIntent);
				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio274111.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			// The shuffle items set the mode but report unhandled, so the superclass also sees
			// them. The repeat items count as handled only when a playlist exists.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			}

			// The list position is saved before expanding, so restoreListPosition can return to it
			// once the expanded list arrives.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			default: {
				handled = false;
			}
		}

		// Anything not handled here goes to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; a read-only mount is treated like no storage.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media.
			return true;
		}
		return false;

	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			// Play hands this list to the service and starts it at the list's current index, or 0
			// with no list.
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("devotional.kannada.songs.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("devotional.kannada.songs.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			// Pause and stop forward the service's own actions and do nothing while it is unbound.
			case R.id.pause: {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, Audio274111.this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null, Audio274111.this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;
			}

			case R.id.prev: {
				// While the service plays this list, it moves to the previous track itself.
				if (isPlayingCurrentPlaylist()) {
					Intent skipToPreviousIntent =
							new Intent(audioService.getPreviousAction(),
									null,
									Audio274111.this,
									audioService
											.getClass());
					startService(skipToPreviousIntent);
					break;
				}
				// Otherwise only the list cursor moves, and the rows are redrawn to show the new
				// current index.
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.next: {
				if (isPlayingCurrentPlaylist()) {
					Intent skipToNextIntent =
							new Intent(audioService.getNextAction(),
									null,
									Audio274111.this,
									audioService
											.getClass());
					startService(skipToNextIntent);
					break;
				}
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			// Toggles between sequential and shuffle, starting from the saved mode.
			case R.id.indicator_shuffle: {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			}

			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
			// step.
			case R.id.indicator_repeat: {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(
								Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(
								Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(
								Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
			}
		}
	}

	/**
	 * Handles the manager's answers to loadPlaylist, expandPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A loaded list replaces the current one, keeps the saved modes, is synced into the
			// service, fills the adapter and is saved back to file.
			if ("devotional.kannada.songs.Audio274111.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced: true when the service has no
				// list or holds the same list as the old one, so the new list replaces it in the
				// service as well.
				boolean sameAgain = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						sameAgain = true;
					}
				}

				// Keep the saved repeat and shuffle settings on the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The saved modes are read before the swap, because getShuffleMode and
				// getRepeatMode may fall back to the playlist field.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded playlist is read from the manager's static slot, not from the
				// broadcast intent.
				Playlist loadedPlaylist = Audio274111_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before setupRecyclerAdapter, so the new list already has the service's
					// current index and state when the rows bind.
					syncServicePlaylist(playlist);

					setupRecyclerAdapter();
					// Restore the shuffle and repeat settings.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the playlist so it can be loaded next time without repeating this step.
					savePlaylist();
					// Here audioService is non-null whenever sameAgain is true, since sameAgain is
					// only set when the service is bound.
					if (sameAgain) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// The controls refresh, and a paused track of this list starts the blink
					// again.
					updatePlayerUi();

					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}

			}
			else if ("devotional.kannada.songs.Audio274111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be used, so the list is built by expanding from resources.
				Audio274111.this.expandPlaylist();
			}
			else if ("devotional.kannada.songs.Audio274111.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as the loaded case, without savePlaylist: expandPlaylist sent
				// SAVE_AFTER_EXPANDING to the manager.
				boolean sameAgain = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						sameAgain = true;
					}
				}

				// Keep the saved repeat and shuffle settings on the expanded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio274111_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupRecyclerAdapter();
					// Restore the shuffle and repeat settings.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (sameAgain) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The refresh progress is hidden even when no expanded list was delivered.
				hideRefreshAction();
			}
			else if ("devotional.kannada.songs.Audio274111.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("devotional.kannada.songs.Audio274111.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status changes the UI, by hiding the refresh progress.
				String statusName =
						intent.getStringExtra("devotional.kannada.songs.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the STATUS extra names no PlaylistStatus constant.
					PlaylistStatus loadState = PlaylistStatus.valueOf(statusName);
					switch (loadState) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives broadcasted messages from the audio service about player state,
	 * playback position, the now playing text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * All player broadcasts are dropped while the service plays another list, so that list's
		 * events never change these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				// Ignore this broadcast so events for other playlists don't interfere with our
				// display.
				return;
			}
			// The STATE extra must name an AudioService.PlaybackState constant, since valueOf
			// throws otherwise.
			if ("devotional.kannada.songs.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("devotional.kannada.songs.extra.STATE");
				intent.getIntExtra("devotional.kannada.songs.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState =
						AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
						// Playing runs a full refresh, which also restarts the progress chain, and
						// stops the blink.
						case Playing:
							updatePlayerUi();
							updatePlayPauseButtons(true);
							stopTitleBlink();

							break;
						// Paused shows Play and blinks the current time; the seek position is left
						// where it was.
						case Paused:
							updatePlayPauseButtons(false);
							if (titleBlinker != null) {
								titleBlinker.start();
							}
							break;
						// Stopped resets position and time, and blanks the title unless it already
						// shows no_track.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							stopTitleBlink();
							if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
					// Preparing shows the new track's title at once and shows Pause while loading.
					case Preparing:
						// Update the start text to the new track's title.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						// Update the audio controls.
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}

				// Rows are redrawn after any state change so their play indicators follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("devotional.kannada.songs.broadcast.POSITION_CHANGED".equals(action)) {
				// Uses the cached seek bar only; before updatePlayerUi has found it, the update is
				// skipped.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("devotional.kannada.songs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeText = TimeFormatter.format(seekPosition);
					setCurrentTimeText(timeText);
				}
			}
			else if ("devotional.kannada.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track. Non-empty text is blanked while the player is stopped
				// and the title is not no_track, matching the Stopped handling above.
				String nowPlayingText = intent.getStringExtra("devotional.kannada.songs.extra.NOW_PLAYING_TEXT");
				String viewText;
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					viewText = getString(R.string.no_track);
				}
				else {
					boolean forceBlank;
					if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						forceBlank = true;
					}
					else {
						forceBlank = false;
					}
					if (forceBlank) {
						viewText = "";
					}
					else {
						viewText = nowPlayingText;
					}
				}
				setTrackTitle(viewText);
			}
			else if ("devotional.kannada.songs.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("devotional.kannada.songs.broadcast.ERROR".equals(action)) {
				// Error text from the service replaces the title.
				String message = intent.getStringExtra("devotional.kannada.songs.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions sent after setAsRingtone.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("devotional.kannada.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("devotional.kannada.songs.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// The rows show the cache state, so every cache event redraws them.
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
			// A new sync run follows, so the states written by the task also reach the rows.
			syncCache();
		}
	}

	/**
	 * Restarts the cache sync task, which redraws the list when an entry changed.
	 */
	private void syncCache() {
		// At most one sync task runs: the previous one is cancelled with interruption before a new
		// one starts.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// The task reads all its state through this reference from its background thread, so it
		// must be set before execute.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Does nothing until currentTimeView is known; otherwise it leaves the current time visible.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The test that most UI paths share: the service is bound, a list exists, and the service's
	 * list is the same as this one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Shows a status toast to the user.
	 *
	 * @param message the message to display
	 */
	private void showToast(String message) {
		// One Toast object is reused, so a new status message replaces the one on screen.
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * A fixed preferences file for shuffle and repeat modes, unlike getPreferences, which stores
	 * the list position per activity.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("devotional.kannada.songs.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The fallbacks apply only when getSavedShuffleMode returns null, which happens only
		// without a preferences object, since a missing key already reads as SEQUENTIAL.
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode saved = null;
		SharedPreferences pref = getPlayerPreferences();
		if (pref != null) {
			String current =
					pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// A stored string that names no ShuffleMode makes valueOf throw.
			saved = Playlist.ShuffleMode.valueOf(current);
		}
		return saved;
	}

	/**
	 * Same order as getShuffleMode: saved value, then playlist, then service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * A missing key reads as OFF; an unknown stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode saved = null;
		SharedPreferences pref = Audio274111.this.getPlayerPreferences();
		if (pref != null) {
			String current =
					pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			saved = Playlist.RepeatMode.valueOf(current);
		}
		return saved;
	}

	private void restoreListPosition() {
		SharedPreferences preferences = Audio274111.this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// Defaults to the top of the list when nothing was saved.
			int listPosition = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is saved rather than the first partly visible one, so
			// the restored list starts on a whole row.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means there is nothing visible.
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = Audio274111.this
					.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					// The playback state and current index are stored next to the scroll position
					// when a list exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Before Android M writing system settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean enabled;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			enabled = Settings.System.canWrite(Audio274111.this);
		}
		else {
			enabled = true;
		}
		return enabled;
	}

	/**
	 * Syncs the cache states of the playlist items with the cache service and the player.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Object, Boolean> {
		/**
		 * Assigned by syncCache before execute; all reads below go through it from the background
		 * thread.
		 */
		Audio274111 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			// The list is read through activity fields, and a list swapped in mid-run is not
			// picked up by this run.
			Playlist currentPlaylist = activity.playlist;
			boolean modified = false;
			// Nothing is done without both a list and a bound cache service; the task then returns
			// false.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean enableCache = CacheSettings.isCacheEnabled();
				boolean enablePrefetch = CacheSettings.isPrefetchEnabled();
				int size;
				// With a player, download flags are checked and live play states are set as well.
				// Without one, only download flags are checked.
				if (activity.audioService != null) {
					boolean isLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current;
					// For another list, AudioItem.empty() stands in for the current item.
					if (isLoaded) {
						current = activity.audioService.getCurrentItem();
					}
					else {
						current = AudioItem.empty();
					}
					size = activity.playlist.size();
					// The loop checks isCancelled on each row, so a cancelled run stops early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean forCurrent = item.matches(current);
							// Only rows the cache service already knows are checked against the
							// disk.
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem existing = activity.audioCacheService.getCacheItem(uri);
								// A downloaded flag whose file is gone, or set while caching is
								// disabled, is cleared. For example, downloaded=true with caching
								// off gives setItemDownloaded(uri, false) and modified=true.
								if (existing.downloaded) {
									if (!(enableCache && activity.isCachedFilePresent(existing.fileName))) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										modified = true;
									}
								}
								else if (existing.state == CacheItem.CacheState.DOWNLOADED) {
									// State DOWNLOADED without the flag becomes downloaded when
									// the file exists, and NONE otherwise.
									if (enableCache && activity.isCachedFilePresent(existing.fileName)) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								// Read from the snapshot taken before the updates above, not from
								// the service again.
								CacheItem.CacheState status = existing.state;
								// With prefetch on, queued downloadable non-live items start
								// downloading.
								if (enablePrefetch && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										activity.audioCacheService.downloadDefault(item.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!isLoaded || !forCurrent))
								{
									// A row still marked playing or streaming that is not the
									// current track of this list is set to STOPPED.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							// The current track gets STREAMING or PLAYING while the player plays,
							// PAUSED while paused, and no change when neither.
							if (isLoaded && forCurrent) {
								AudioCacheService cacheService;
								CacheItem.CacheState status;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService = activity.audioCacheService;
										status = CacheItem.CacheState.STREAMING;
									}
									else {
										cacheService = activity.audioCacheService;
										status = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									cacheService = activity.audioCacheService;
									status = CacheItem.CacheState.PAUSED;
								}
								cacheService.setItemStatus(uri, status);
								modified = true;
							}
						}
					}
				}
				else {
					// Without a player only download flags are checked, using the same rules as
					// above.
					size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem existing = activity.audioCacheService.getCacheItem(uri);
								// A kept flag with its file present skips the row; any change
								// falls through to set modified.
								if (existing.downloaded) {
									if (enableCache && activity.isCachedFilePresent(existing.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemDownloaded(uri, false);
								}
								else {
									// Rows neither flagged nor in DOWNLOADED state are skipped.
									if (existing.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (enableCache && activity.isCachedFilePresent(existing.fileName)) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			}
			// True when any entry changed, which is what tells onPostExecute to redraw.
			return modified;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean modified) {
			// The redraw is skipped for a cancelled run or when nothing changed.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is saved only while a lookup is pending, so onCreate can tell that one was in
		// progress.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog and saved only while it is showing; a
		// missing key restores as 0.
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScroll != null) {
				trackInfoScrollY =
						trackInfoScroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// The dialog texts are saved unconditionally; onCreate restores them even when the dialog
		// was closed.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The flag is set when the activity is retained across a configuration change and cleared
	 * again in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding is skipped while a bind is connected or in flight. The cache service is bound in
		// the same block, which onStop depends on when it unbinds that connection without a check.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent(
					"devotional.kannada.songs.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("devotional.kannada.songs.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound with a plain intent and no action.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and clears the field, so one start registers it once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("devotional.kannada.songs.broadcast.STATE_CHANGED");
			filter.addAction("devotional.kannada.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("devotional.kannada.songs.broadcast.POSITION_CHANGED");
			filter.addAction("devotional.kannada.songs.broadcast.TRACK_CHANGED");
			filter.addAction("devotional.kannada.songs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("devotional.kannada.songs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("devotional.kannada.songs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("devotional.kannada.songs.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("devotional.kannada.songs.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("devotional.kannada.songs.AudioCache.broadcast.DELETED");
			filter.addAction("devotional.kannada.songs.AudioCache.broadcast.CANCELLED");
			filter.addAction("devotional.kannada.songs.AudioCache.broadcast.ERROR");
			filter.addAction("devotional.kannada.songs.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		// The playlist receiver is registered after the player and cache receivers; its filter
		// covers loaded, not loaded, saved, expanded and error.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("devotional.kannada.songs.Audio274111.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("devotional.kannada.songs.Audio274111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("devotional.kannada.songs.Audio274111.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("devotional.kannada.songs.Audio274111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("devotional.kannada.songs.Audio274111.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Set the correct display mode based on whether the service is playing or not.
		updatePlayerUi();
	}

	/**
	 * Nothing is added to the superclass's resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Reloads when returning to the screen, based on the manager's stored status. EXPANDED expands
	 * again, and SAVED loads with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed lists reload; a resource list keeps its in-memory copy.
		if (playlistExpandable) {
			AdsLoader.refresh();
			// EXPANDED expands again, SAVED loads with a one-day age limit, and any other status
			// does nothing.
			PlaylistStatus loadState = Audio274111_PlaylistManager.readStatus(this);
			if (loadState == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (loadState == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Sends the resource array ids to the manager, which builds the list and saves it to file. The
	 * result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"devotional.kannada.songs.Audio274111.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio274111_PlaylistManager.class);

		// The manager is first given an empty list with the same name, id and modes as the
		// resource list, through its static slot.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio274111/playlist_1";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio274111_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"devotional.kannada.songs.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio274111_track_files);
		intent.putExtra(
				"devotional.kannada.songs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio274111_track_titles);
		intent.putExtra(
				"devotional.kannada.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio274111_track_descriptions);
		intent.putExtra(
				"devotional.kannada.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio274111_track_types);
		intent.putExtra(
				"devotional.kannada.songs.PlaylistManager.extra.FILENAME",
				"Audio274111_playlist.json");
		// The expanded list is written to file by the manager, which is why the EXPANDED handler
		// does not call savePlaylist.
		intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Progress shows until the expanded or error broadcast, or onStop, hides it.
		showRefreshAction();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause, so restoreListPosition can use it after the
		// next load.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Manager-backed lists are saved unless the manager is already saving.
		if (playlistExpandable && !Audio274111_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// The sync task reads the bound services, so it is cancelled before they are unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A binding that has not connected yet is undone as well.
		if (serviceBound || bindingInProgress) {
			// A binding still in flight is counted as well as a connected one, matching the check
			// in onStart.
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		// onStart binds the cache service with the player, so it is unbound even before it
		// connected.
		unbindService(cacheConnection);
		cacheBound = false;
		audioCacheService = null;
		// onServiceConnected starts the blink again for a paused track.
		stopTitleBlink();
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached view references are dropped, so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		// The refresh progress is hidden on every stop, whatever the manager is doing.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int uiColor) {
		// A swatch of -1 leaves the controls background unchanged; the colors are applied in
		// either case.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(uiColor);
	}

	/**
	 * Overridden with an empty body.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies the layout for the superclass to set.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the saved texts. Each info row (artist, album, year, stream
		// status, description) is shown when its text is non-empty and hidden otherwise.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView)
						trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					// An empty or null title shows track_has_no_title.
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title)
					);
				}

				/* Display rows for each piece of info. Hide them if there is no data. */
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				// The heading, divider and text of a row are shown or hidden together.
				View dividerView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				dividerView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				dividerView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				dividerView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied through post, because scrolling
						// before the dialog's layout pass has no effect.
						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// We have to use post or the scroll won't work.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run() {
									scrollView
											.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// The description row also restores the saved scroll offset. Posting waits
						// until the dialog has laid out.
						return;
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 starts the lookup for pendingTrackInfoItem. Three routes: remote status for
			// live streams, asset metadata for bundled files, and stream metadata for everything
			// else.
			final AudioItem pendingItem = pendingTrackInfoItem;
			if (pendingItem != null) {
				// Live items go through RemoteInfoTask only when their URI differs from
				// lastFailedUrl. Otherwise the dialog shows title and description only.
				if (pendingItem.source.isLiveStream()) {
					// A live stream whose URI equals lastFailedUrl skips the remote lookup and
					// shows title-only info at once.
					if (isNewUrl(pendingItem.uri)) {
						pendingTrackInfoItem = pendingItem;
						RemoteInfoTask task = new RemoteInfoTask(new Audio274111TrackInfoDownloadListener(this, pendingItem));
						trackInfoTask = task;
						task.execute(new String[] { pendingItem.uri });
						return;
					}
					// Passing the TrackResult.empty() object itself makes showTrackInfo take its
					// title-only path.
					showTrackInfo(pendingItem, TrackResult.empty());
					return;
				}
				pendingTrackInfoItem = pendingItem;
				TrackInfoCallback callback = new Audio274111TrackInfoLoadedCallback(this, pendingItem);
				// Asset items are read from the app's assets through a file descriptor instead of
				// a URL.
				if (pendingItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String urlPath = pendingItem.uri;
						String playlistFolder = playlist.folder;
						// The path is relative to the playlist folder when one is set. For
						// example, folder "music" and uri "a.mp3" give "music/a.mp3", and an empty
						// folder gives "a.mp3".
						String assetPath = playlistFolder != null && !"".equals(playlistFolder) ?
								playlistFolder + "/" + urlPath : urlPath;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					}
					catch (IOException e) {
						// A failed open clears the lookup and posts the fallback runnable for this
						// item.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio274111TrackInfoFallbackRunnable(this, pendingItem));
						}
						return;
					}
				}
				// Every remaining item is looked up by its URI.
				StreamInfoTask task = new StreamInfoTask(callback);
				trackInfoTask = task;
				task.execute(new String[] { pendingItem.uri });
				return;
			}
			// With no pending item, the failure runnable is posted.
			if (handler != null) {
				handler.post(new Audio274111TrackInfoFailedRunnable(this));
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialogs created here are cached and reused by showDialog until removeDialog discards
		// them.
		switch (id) {
			case 2: {
				// The view is inflated fresh for each new dialog 2, and trackInfoView then points
				// at it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// OK and back both clear showingTrackInfo, so a later recreation does not restore
				// the dialog.
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				// An indeterminate progress dialog shown while track info loads.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Cancelling stops the running lookup and discards the dialog, so
								// the next lookup builds a fresh one.
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									removeDialog(3);
								}
							}
						});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		SubMenu submenu;
		// Check the menu item of the current shuffle mode.
		menuItem = menu.findItem(R.id.shuffle_mode);
		// The checked shuffle and repeat items follow the saved modes every time the menu is
		// shown.
		if (menuItem != null) {
			submenu = menuItem.getSubMenu();
			if (submenu != null) {
				menuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		// Check the menu item of the current repeat mode.
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			submenu = menuItem.getSubMenu();
			if (submenu != null) {
				// Starts at repeat off, which covers OFF and any unknown mode.
				int repeatModeId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				menuItem = submenu.findItem(repeatModeId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Whether the parent screen can be reached is left to the shared navigation helper, given the
	 * "material" string.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}
}
