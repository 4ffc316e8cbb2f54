/*
 * Plays a list of audio tracks through a bound AudioService and keeps each row's download state in
 * step with a bound AudioCacheService. onCreate either builds the playlist straight from resource
 * arrays or asks Audio274127_PlaylistManager to load or expand it. The manager's answers arrive as
 * local broadcasts, and PlaylistManagerReceiver then installs the playlist, hands it to the
 * service and redraws the RecyclerView. onStart binds both services and registers four receivers,
 * and onStop undoes all of that, so state held in service references and view fields lasts only
 * between those two calls. Buttons, the options menu and the per-row context menu send action
 * intents to the service, while CacheSyncTask reconciles cache entries each time the list or the
 * cache changes.
 */
package devotional.kannada.songs;

import android.Manifest;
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

import devotional.kannada.songs.AudioService.PlaybackState;
import devotional.kannada.songs.CacheItem.CacheState;
import devotional.kannada.songs.Playlist.AdvanceReason;
import devotional.kannada.songs.Playlist.LoadMode;
import devotional.kannada.songs.Playlist.RepeatMode;
import devotional.kannada.songs.Playlist.ShuffleMode;

/**
 * Acts as the click listener for every control button, and as the adapter's track-click and
 * context-menu callback, so PlaylistAdapter calls populateContextMenu and onTrackSelected here
 * with a playlist index.
 */
public class Audio274127
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuPopulator
{
    
    // Bundle state
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * onSaveInstanceState writes every key from here through STATUS_TEXT_KEY, and onCreate reads
     * them back after recreation. AUTOPLAY_TRACK_KEY is different: it names an int extra of the
     * launching intent, which is read only on a fresh start.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESC_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";

    // SharedPreferences file and keys
    private static final String PREFS_FILENAME = "devotional.kannada.songs.AudioActivity";
    /**
     * Both values are stored as enum constant names and read back with valueOf, so anything
     * written under these keys must be an existing ShuffleMode or RepeatMode name.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    // Playlist file used by the playlist manager
    private static final String PLAYLIST_FILENAME = "Audio274127_playlist.json";

    // Dialog ids
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Preparing this progress dialog is what starts the track-info lookup, using
     * gettingTrackInfoItem. Cancelling it cancels the running task.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean controlsEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper. It is used only to answer
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

    // View state
    private boolean cacheBound;
    /**
     * At most one sync runs per activity. startCacheSync cancels the previous task before starting
     * a new one, and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True from the moment showTrackInfoDialog shows the info dialog until OK or cancel dismisses
     * it. onCreate uses the restored value to pass a max age of 0 to loadPlaylist instead of one
     * day.
     */
    boolean showingTrackInfo;
    /**
     * Replaced by applyThemeColors, which onCreate calls with -1 and onToolbarSwatchReady calls
     * with the swatch accent. The play and pause tints, the time labels and the active shuffle and
     * repeat icons take this color.
     */
    private int accentColor = -1 ^ (1<<29);
    /**
     * Color for shuffle and repeat in their inactive state. applyThemeColors sets it to the
     * accent, or to the toolbar theme's secondary text color when that theme resolves.
     */
    private int iconColor = -1 ^ (1<<29);
    /**
     * Captured from the dialog's scroll view in onSaveInstanceState and reapplied by a posted
     * scrollTo in onPrepareDialog. showTrackInfoDialog resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfoDialog or restored from the bundle, and
     * onPrepareDialog reads them. A null or empty value hides that section's heading, divider and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Volatile so a write made on a worker thread is seen by the UI thread. isNewUrl compares
     * against it, and a live stream whose uri equals this value skips the remote lookup.
     */
    volatile String lastBadUrl;
    /**
     * Assigned in onCreateOptionsMenu only when needRefreshAction is set, and null otherwise. The
     * spinner methods swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner start that was asked for before the menu existed. onCreateOptionsMenu acts
     * on it, and it is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;
    /**
     * Computed by Playlist.isExpandable from the track resource arrays. It decides between loading
     * and building the playlist in onCreate, saving it in onStop, and refreshing it in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Inflated again each time the info dialog is created. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched. It is non-null while the progress dialog is up, and it
     * is saved as a Parcelable so that a re-prepared progress dialog can restart the lookup after
     * recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Cancelled when the progress dialog is cancelled and in onDestroy. showTrackInfoDialog clears
     * it so that a later cancel does nothing.
     */
    TrackInfoTask trackInfoTask;

    // Reconnecting to service
    private boolean serviceBound = false;
    /**
     * Set before bindService so that a second onStart before the connection arrives does not bind
     * again. onStop clears it together with serviceBound after unbinding.
     */
    private boolean bindingRequested = false;

    // Configuration state
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private int toolbarColor;
    private boolean shareActionEnabled = true;
    /**
     * Stays -1 until onCreate fills in the default from AppNames. It is passed to AppNames.getName
     * for the share text used when nothing else describes the track.
     */
    int themeId = -1;
    /**
     * Read once in onCreate from the default display.
     */
    int displayRotation = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Permissions request
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen. Its result comes back through
     * onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * These two hold the chosen action and the playlist index while the asynchronous permission
     * flows run, and -1 means nothing is pending. They are reset when a flow finishes, is refused
     * or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Taken from the binder's serviceRef on connection and null until then. onDestroy clears it.
     * Most actions return early or take a local path while it is null.
     */
    private AudioService audioService;
    /**
     * Null until the cache connection arrives and again after onStop or a disconnect. The download
     * and delete handlers fall back to starting the cache service with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * The activity's copy of the list. onServiceConnected may replace it with the service's own
     * instance when isSameAs holds, so both then share one current index.
     */
    private Playlist playlist;
    /**
     * Looked up again in every updatePlaybackUi call and cleared in onStop, which also ends the
     * progressUpdater chain.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The view fields are found lazily on first use. trackTitleView is cleared in onStop and after
     * each playTrack so the next update looks it up again.
     */
    private TextView trackTitleView;

    // track to auto-play on startup
    private int autoPlayTrack = -1;
    /**
     * onCreate sets this to false. When it is true, the first point where both playlist and
     * service exist plays index 0.
     */
    private boolean autoPlayPending;
    
    private boolean activityRetained;

    // Toast, for updating the message without creating a new one each time
    private Toast toast = null;

    private AdHelper cacheHelper;

    /**
     * The visibility that the blinker applies on its next tick.
     */
    private boolean timeLabelVisible = false;

    // Blinker to indicate that we are paused by flashing the time label
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the stored flag and then flips it, so successive ticks alternate
            // between visible and invisible. stopTimeBlink forces VISIBLE afterwards.
            if (currentTimeView != null) {
                if (timeLabelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    private String statusText;

    // Time display update
    private final Handler mainHandler = new Handler();

    /**
     * Refreshes the seek bar and current time once a second, and reposts itself only while the
     * service reports playing, so pausing ends the chain. updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
    	public void run() {
    		if (audioService == null) {
    			return;
    		}
        	if (seekBar != null) {
	    		int currentPosition = audioService.getPosition();
	    		// A position of -1 means the service has none. The label then shows 0:00 instead
	    		// of a formatted time.
	    		if (currentPosition != -1) {
	    			seekBar.setProgress(currentPosition);
	    			setCurrentTime(TimeFormatter.format(currentPosition));
	    		} else {
	    			seekBar.setProgress(currentPosition);
	    			setCurrentTime("0:00");
	    		}
	            if (audioService.isPlaying()) {
	            	// The repost sits inside the seekBar check, so once onStop clears seekBar the
	            	// chain ends at its next run.
	            	seekBar.postDelayed(progressUpdater, 1000);
	            }
        	}
        }
    };

    private ServiceConnection playlistConnection;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder. The service instance is taken from its
            // serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            
            cacheBound = true;

            // Both cache calls come before startCacheSync, so the sync task starts only after
            // selectFile and prefetch have returned.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.prefetch("Audio274127_cache.dat");

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the service reference so the menu and the handlers fall back to their intent
            // paths.
            cacheBound = false;
            cacheHelper = null;
            audioCacheService = null;
        }
    };

    /**
     * Cancels a running CacheSyncTask and starts a new one for this activity.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads activity as soon as doInBackground starts, so it must be assigned before
        // execute.
        cacheSyncTask.activity = Audio274127.this;
        cacheSyncTask.execute();
    }

    public Audio274127() {
        playlistConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // On connection the UI is refreshed first. Then the blink restarts for a paused
                // track, the playlists are reconciled, any pending autoplay runs, and the mode
                // icons are redrawn.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                
                serviceBound = true;
                
                // Update the UI
                updatePlaybackUi();
            	// onStop stops the blink, so a track of our playlist that is still paused gets it
            	// back here.
            	if (audioService != null && isPlayingOurPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
            		if (timeBlinker != null) {
            			timeBlinker.start();
            		}
            	}

                // Take over the playlist the service is already playing, or hand ours to the service
                if (playlist != null && audioService != null) {
                	Playlist servicePlaylist = audioService.getPlaylist();
                	// If the service has no playlist or an empty one, it gets ours. If it holds an
                	// equivalent one, the activity adopts the service's instance. A different
                	// non-empty playlist in the service is left alone.
                	if (servicePlaylist == null || servicePlaylist.size() == 0) {
                		audioService.setPlaylist(playlist);
                        // startPosition 0 and autoStart false are set when handing over the list,
                        // so the handover itself does not begin playback.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                	} else {
                		if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            
                            // The adapter must show the same instance the service plays, or row
                            // highlighting would follow a copy that the service never updates.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                            	adapter.setPlaylist(servicePlaylist);
                            }
                		}                	
                	}

                    // Handles autoplay when the playlist already existed at connection time.
                    // refreshTrackList handles the other order, when the playlist arrives after
                    // the service.
                    if (autoPlayTrack >= 0) {
                    	playTrack(autoPlayTrack);
                    	autoPlayTrack = -1;
                    	autoPlayPending = false;                		
                    } else if (autoPlayPending) {
                    	playTrack(0);
                    	autoPlayPending = false;
                    }
                }
                
                // Update buttons for repeat and shuffle mode
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
            	serviceBound = false;
            }
        };
    }

    /**
     * Builds the share text as the title, optional details in parentheses, then the uri. For title
     * Om, no album, artist S and year 2001 this gives Om (S, 2001), followed by a space and the
     * uri when hasUri is true.
     */
    private String describeTrack(AudioItem item) {
		String title = "";
	    if (item != null) {
	    	// Without a title only the uri is used, and with neither the listening_to string is
	    	// formatted with an empty argument.
	    	if (item.title != null && item.title.length() > 0) {
	    		title = item.title;
	    		String album = item.album;
	    		String artist = item.artist;
	    		String year = item.year;
	    		boolean hasAlbum = album != null && album.length() > 0;
	    		boolean hasArtist = artist != null && artist.length() > 0;
	    		boolean hasYear = year != null && year.length() > 0;
	    		// Details are comma-separated in the order album, artist, year, and whichever are
	    		// present are included.
	    		if (hasAlbum || hasArtist || hasYear) {
	    			title = title + " (";
	    			if (hasAlbum) {
	    				title = title + album;
	    				if (hasArtist) {
	    					title = title + ", " + artist;
	    				}
	    				if (hasYear) {
	    					title = title + ", " + year;
	    				}
	    			} else if (hasArtist) {
	    				title = title + artist;
	    				if (hasYear) {
	    					title = title + ", " + year;
	    				}
	    			} else if (hasYear){
	    				title = title + year;
	    			}
	    			title = title + ")";
	    		}
	    		if (item.hasUri()) {
	    			if (title.length() > 0) {
		    			title = title + " ";
	    			}
	    			title = title + item.uri;
	    		}
	    	} else {
	    		String link = item.uri;
	    		if (link != null && link.length() > 0) {
	    			title = item.uri;
	    		}
	    	}
	    }
		return getString(R.string.listening_to, title);
	}

    /**
     * Both values are stored first because the dialog and the runtime permission result arrive
     * later and need them. When storage permission is already held, the action runs at once and
     * the pending values are cleared.
     */
    private void checkRingtonePermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees
            	showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio274127.this,
						                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						                    pendingRequestCode);
									return;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
        	// Maps the request code to the RingtoneManager type that SetRingtoneService applies.
        	switch (requestCode) {
        	case RINGTONE_PERMISSION_REQUEST:
        		startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
        		break;
        	case NOTIFICATION_PERMISSION_REQUEST:
        		startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        	case ALARM_PERMISSION_REQUEST:
        		startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
        		break;
        	}
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

	/**
	 * Starts the manager's LOAD action for this activity's playlist file. onCreate passes one day
	 * unless a track-info dialog is showing or restored, in which case it passes 0, and onRestart
	 * passes one day when the saved status is SAVED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
                "devotional.kannada.songs.Audio274127.PlaylistManager.action.LOAD",
                null,
                this,
                Audio274127_PlaylistManager.class);
        intent.putExtra(
                "devotional.kannada.songs.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "devotional.kannada.songs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
	}

	/**
	 * The work is posted to mainHandler, so callers on a worker thread can use it. Clearing the
	 * task and item first turns a late cancel of the progress dialog into a no-op.
	 */
	void showTrackInfoDialog(final AudioItem item, final TrackResult trackResult) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				
				@Override
				public void run() {
		    		// Removing the progress dialog before showing the info dialog keeps the two
		    		// from overlapping.
		    		removeDialog(DIALOG_GETTING_TRACK_INFO);					
    		        String systemLineEnd = System.getProperty("line.separator");
    		        String shoutcastInfo = "";
					// The test against TrackResult.empty() is by identity, so another TrackResult
					// with no data goes down the metadata branch.
					if (trackResult == null || trackResult == TrackResult.empty()) {
    		        	trackInfoTitle = item.title;
    		        } else {
						/* Title */
						if (trackResult.getStreamTitle().length() > 0) {
							// With a stream title, the dialog title is the item title, a blank
							// line, then the stream title, joined with the system line separator.
							trackInfoTitle = item.title + systemLineEnd + systemLineEnd + trackResult.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						/* Shoutcast info */
						shoutcastInfo = "";
	    		        // An online value of 0 shows the offline status and any other value shows
	    		        // online. Five lines follow (status, current and unique listeners, peak,
	    		        // maximum, bitrate), and only the last has no separator after it.
	    		        shoutcastInfo = shoutcastInfo + getString(
	    		                    trackResult.online == 0
	    		                        ? R.string.metadata_status_offline
	    		                        : R.string.metadata_status_online
	    		                ) + systemLineEnd;
	    		        shoutcastInfo = shoutcastInfo + getString(
	                                    R.string.metadata_current_listeners,
	                                    trackResult.currentListeners,
	                                    trackResult.uniqueListeners
	    		                ) + systemLineEnd;
	    		        shoutcastInfo = shoutcastInfo + getString(
	                                    R.string.metadata_peak_listeners,
	                                    trackResult.peakListeners
	    		                ) + systemLineEnd;
	    		        shoutcastInfo = shoutcastInfo + getString(
	                                    R.string.metadata_max_listeners,
	                                    trackResult.maxListeners
	    		                ) + systemLineEnd;
	                    shoutcastInfo = shoutcastInfo + getString(
	                                R.string.metadata_bitrate,
	                                trackResult.bitrate
	                            );
    		        }
    		        trackInfoShoutcast = shoutcastInfo;
    		        // Artist, album and year are cleared, so onPrepareDialog hides those sections
    		        // for info fetched this way.
    		        trackInfoArtist = "";
    		        trackInfoAlbum = "";
    		        trackInfoYear = "";
    		        trackInfoDescription = item.description;
    		        trackInfoScrollY = 0;
    		        showingTrackInfo = true;
    		        showDialog(DIALOG_SHOW_TRACK_INFO);
    		        Audio274127.this.isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * The same click listener handles both buttons and tells them apart by the which argument. The
	 * cancel listener covers back presses and outside taps, which call neither button.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button shows only when the argument is true and the service is playing our
	 * playlist, and otherwise play shows. Callers pass isPlaying or a state-specific constant.
	 */
	private void updatePlayPauseButtons(boolean showingCachedState) {
        boolean showingOurPlaylist = showingCachedState && isPlayingOurPlaylist(); 
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	if (showingOurPlaylist) {
        		playButton.setVisibility(View.GONE);        
        	} else {
	            playButton.setVisibility(View.VISIBLE);
        	}
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (showingOurPlaylist) {
	            pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);        
        	}
        }
	}

    /**
     * Returns false without a bound cache service or a file name, so the sync treats such entries
     * as having no file.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null uri never counts as new. Any other uri is new unless it equals lastBadUrl.
     */
    private boolean isNewUrl(String uri) {
		return (uri != null) && (!uri.equals(lastBadUrl));
	}

    /**
     * Stores the pending action, then asks the user to open the system write-settings screen for
     * this package. That screen's result comes back to onActivityResult with
     * WRITE_SETTINGS_PERMISSION_REQUEST, which continues with the storage permission check.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
    	showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:" + "devotional.kannada.songs"));
							startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
							return;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service playlist matches ours, only the playback state is copied. If
                // the service plays something that is not the same as the new list, the method
                // returns without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if its item is the service's current
                    // item. Otherwise the current item is looked up in the new list, first as an
                    // item and then by uri, and -1 is used when the service has no current item.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found, -1 for example, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets the rows of the new list show the state the
                // service is in.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
	
	/**
	 * Before API 23 there is no write-settings permission to check, so this always returns true
	 * there.
	 */
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	return Settings.System.canWrite(this);
        } else {
        	return true;
        }
	}

	/**
	 * One Toast is reused, so rapid mode toggles replace the text instead of queueing several
	 * toasts. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
        if (message != null && message.length() > 0) {
	        if (toast == null) {
	        	toast = Toast.makeText(Audio274127.this, "", Toast.LENGTH_SHORT);
	        }
	        if (toast != null) {
	            toast.setText(message);
	            toast.show();
	        }        	
        }
	}

	/*
	 * Theme colors
	 */

	private void applyThemeColors(int accentColor) {
		// Accent colors
		if (accentColor == -1) {
        	int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        	if (toolbarTheme != 0) {
	    		int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolbarTheme));
	    		accentColor = primaryColor;
	    		this.accentColor = primaryColor;
        	} 
		}
		else {
			this.accentColor = accentColor;
		}
        // iconColor starts as the accent and becomes the theme's secondary text color when the
        // toolbar theme resolves. Shuffle and repeat are tinted with it here, and their update
        // methods may change the tint later.
        iconColor = this.accentColor;
    	int accentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    	if (accentTheme != 0) {
    		iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, accentTheme), this.accentColor);
    	} 
		// Play and pause buttons
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Text views
    	TextView trackTitle = (TextView) findViewById(R.id.track_title);
    	if (trackTitle != null) {
    	    trackTitle.setTextColor(this.accentColor);
    	}
    	TextView currentTime = (TextView) findViewById(R.id.time_current);
    	if (currentTime != null) {
    	    currentTime.setTextColor(this.accentColor);
    	}
    	
    	// Previous and next buttons
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat indicators
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
        	shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
        	repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // Text views
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
        	totalTime.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
    	// A swatch of -1 leaves the controls background unchanged. The accent is always passed on,
    	// and -1 there means it is derived from the theme.
    	if (swatchColor != -1) {
	    	toolbarColor = swatchColor;
	    	LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
	    	if (controls != null) {
	    		controls.setBackgroundColor(toolbarColor);
	    	}
    	} 
    	applyThemeColors(accentColor);
    }

    /*
     * Button event handlers
     */

	@Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // Play hands our playlist to the service and sends the play action with the playlist's
            // current index, or 0 when there is no playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio274127.this, audioService.getClass());
            intent.putExtra("devotional.kannada.songs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("devotional.kannada.songs.extra.PLAYER_TYPE", 0);
            startService(intent);
            /* Post to analytics */
        	analyticsEventName();
        	getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getPauseAction(), null, Audio274127.this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(), null, Audio274127.this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            // When the service plays our list, previous and next go to the service. Otherwise they
            // only move the local current index and redraw the rows, and nothing plays.
            if (isPlayingOurPlaylist()) {
	            Intent intent = new Intent(audioService.getPreviousAction(), null, Audio274127.this, audioService.getClass());
	            startService(intent);
            } else {
            	if (playlist != null) {
            		playlist.previous();
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
            	} else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            }
        } else if (id == R.id.next) {
        	if (isPlayingOurPlaylist()) {
	            Intent intent = new Intent(audioService.getNextAction(), null, Audio274127.this, audioService.getClass());
	            startService(intent);
        	} else {
	            if (playlist != null) {
	            	playlist.next(AdvanceReason.MANUAL);
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            } else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
        	}
        } else if (id == R.id.indicator_shuffle) {
        	// Toggle between sequential and shuffle modes
        	if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
        		setShuffleMode(
        				ShuffleMode.SHUFFLE,
        				getString(R.string.audio_shuffle_is_on));
        	} else {
        		setShuffleMode(
        				ShuffleMode.SEQUENTIAL,
        				getString(R.string.audio_shuffle_is_off));
        	}
        } else if (id == R.id.indicator_repeat) {
        	// Cycle through off, repeat current and repeat all
        	RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
	    	case OFF:
	    		setRepeatMode(
	    				RepeatMode.ONE_TRACK,
	    				getString(R.string.repeating_current_song));
	    		break;
	    	case ONE_TRACK:
	    		setRepeatMode(
	    				RepeatMode.ALL_TRACKS,
	    				getString(R.string.repeating_all_songs));
	    		break;
	    	case ALL_TRACKS:
	    		setRepeatMode(
	    				RepeatMode.OFF,
	    				getString(R.string.repeat_is_off));
	    		break;
	    	}
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // populateContextMenu stores the playlist index as the item id and the action as the group
        // id. An item without an id belongs to the superclass.
        int playlistIndex = item.getItemId();
        if (playlistIndex == View.NO_ID) {
        	return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        // The item is stored before showDialog because onPrepareDialog reads gettingTrackInfoItem
        // to start the lookup. Each group handled here returns true even when it ends up doing
        // nothing.
        case 6: { // Track info
        	if (playlist != null) {
	        	AudioItem trackItem = playlist.getItem(playlistIndex);
	        	if (trackItem != null) {
        	        gettingTrackInfoItem = trackItem;
        	        showDialog(DIALOG_GETTING_TRACK_INFO);
	        	}
        	}
        	return true;
        }
        // Write-settings permission is checked first, then storage permission. Either one may go
        // through a dialog, and the pending action then continues in onActivityResult or
        // onRequestPermissionsResult.
        case 1: { // Ringtone
        	if (ringtoneMenuEnabled) {
				/* Check whether we have permission to set audio files as ringtones */
	            if (!canWriteSettings()) {
	                requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, playlistIndex);
	            } else {
	                checkRingtonePermission(RINGTONE_PERMISSION_REQUEST, playlistIndex);
	            }
        	}
        	return true;
        }
        case 2: { // Notification sound
        	if (notificationMenuEnabled) {
	            if (!canWriteSettings()) {
	                requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, playlistIndex);
	            } else {
	                checkRingtonePermission(NOTIFICATION_PERMISSION_REQUEST, playlistIndex);
	            }
        	}
        	return true;
        }
        case 3: { // Alarm sound
        	if (alarmMenuEnabled) {
	            if (!canWriteSettings()) {
	                requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, playlistIndex);
	            } else {
	                checkRingtonePermission(ALARM_PERMISSION_REQUEST, playlistIndex);
	            }
        	}
        	return true;
        }
        case 4: { // Share
        	if (shareMenuEnabled) {
            	Intent intent = null;
	            if (this.playlist != null) {
	                AudioItem playlistItem = this.playlist.getItem(playlistIndex);
	                if (playlistItem != null) {
	                	// describeTrack formats its result into the listening_to string, and an
	                	// empty message falls back to the app name.
	                	String message = describeTrack(playlistItem);
	                	if (message.length() == 0) {
		                	message = getString(R.string.listening_to, AppNames.getName(this, themeId));
	                	}
		            	intent = new Intent(Intent.ACTION_SEND);
		            	intent.setType("text/plain");
		            	intent.putExtra(Intent.EXTRA_TEXT, message);
	                } else {
	                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                }
	            } else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	            if (intent != null) {
	            	startActivity(intent);
	            }
        	}
        	return true;
        }
        // The play intent is wrapped in a PendingIntent for the cache service to fire once the
        // download finishes. It also carries a PendingIntent that reloads this playlist file.
        case 11: { // Download and play
        	if (playlist != null) {
        		AudioItem trackItem = playlist.getItem(playlistIndex);
        		if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
	        		/* The intent to play is sent by the cache service when the download completes */
	        		int pendingIntentId = RequestIdGenerator.next();
	        		Playlist plist = this.playlist;
	        		String title = trackItem.title;
		        	Intent intent = new Intent(
		        			"devotional.kannada.songs.audio.action.PLAY",
		        			null,
		        			Audio274127.this,
		        			AudioService.class);
		            intent.putExtra("devotional.kannada.songs.extra.TRACK_INDEX", playlistIndex);
		            intent.putExtra("devotional.kannada.songs.extra.PLAYER_TYPE", 0);
		            if (plist != null) {
		            	intent.putExtra("devotional.kannada.songs.extra.PLAYLIST_ID", plist.id);
		            }
		            intent.putExtra("devotional.kannada.songs.extra.PLAYLIST_MANAGER_PREFIX",
		                    Audio274127_PlaylistManager.getPrefix());
		            if (title != null && !title.isEmpty()) {
			            intent.putExtra("devotional.kannada.songs.extra.TITLE", title);
		            }
                    Intent loadIntent = Audio274127_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
		        	intent.putExtra("devotional.kannada.songs.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                    Audio274127.this,
                                    RequestIdGenerator.next(),
                                    loadIntent,
                                    0));
		            PendingIntent pendingIntent = 
	                        PendingIntent.getService(
	                                Audio274127.this,
	                                pendingIntentId,
	                                intent,
	                                0);
					if (pendingIntent != null) {
		        	    // A bound cache service takes the download call directly. Otherwise the
		        	    // DOWNLOAD action is started with AUTOPLAY and the pending play intent as
		        	    // extras.
		        	    if (audioCacheService != null) {
			        		audioCacheService.download(trackItem.uri, false, true, pendingIntent);
		        	    } else {
					        Intent dintent = new Intent(
					        		"devotional.kannada.songs.AudioCache.action.DOWNLOAD", 
				        	        null, 
				        	        getApplicationContext(), 
				        	        AudioCacheService.class);
			            	dintent.putExtra("devotional.kannada.songs.extra.FROM_URI", trackItem.uri);
			            	dintent.putExtra("devotional.kannada.songs.extra.AUTOPLAY", true);
			            	dintent.putExtra("devotional.kannada.songs.extra.AUTOPLAY_INTENT", pendingIntent);
			            	startService(dintent);
		        	    }
						/* Post to analytics */
			        	analyticsEventName();
			        	getActivityTitleForAnalytics();
		        	} else {
		        		Toast.makeText(
		        				Audio274127.this,
		        				R.string.error_unable_to_start_audio_service,
		        				Toast.LENGTH_LONG).show();
		        	}
	        	}
        	}
        	return true;
        }
        // Same download path without autoplay: downloadDefault when the service is bound, and
        // otherwise the DOWNLOAD intent with AUTOPLAY false.
        case 12: { // Download
        	if (playlist != null) {
        		AudioItem trackItem = playlist.getItem(playlistIndex);
        		if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
        			if (audioCacheService == null) {
				        Intent dintent = new Intent(
				        		"devotional.kannada.songs.AudioCache.action.DOWNLOAD", 
			        	        null, 
			        	        getApplicationContext(), 
			        	        AudioCacheService.class);
		            	dintent.putExtra("devotional.kannada.songs.extra.FROM_URI", trackItem.uri);
		            	dintent.putExtra("devotional.kannada.songs.extra.AUTOPLAY", false);
		            	startService(dintent);
    	        	} else {
        				audioCacheService.downloadDefault(trackItem.uri);
    	        	}
        		}
        	}
        	return true;
        }
        case 13: { // Cancel download
    		// Cancelling a download needs a bound cache service. There is no intent fallback.
    		if (playlist != null && audioCacheService != null) {
    			AudioItem trackItem = playlist.getItem(playlistIndex);
    			if (trackItem != null) {
	        		audioCacheService.cancelDownload(trackItem.uri);
    			}
    		}
        	return true;
        }
        case 14:
        // Play and resume share this path. playTrack makes the row current and sends the play
        // action.
        case 15: { // Play
        	playTrack(playlistIndex);
        	analyticsEventName();
        	getActivityTitleForAnalytics();
        	return true;
        }
        case 16: { // Pause
        	// Pause and stop act only when the row is the current index of our playlist in the
        	// service. Menu entries for other rows are ignored.
        	if (audioService != null && playlist != null
        	        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
	            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	            startService(intent);
        	}
        	return true;
        }
        case 17: { // Stop
        	if (audioService != null && playlist != null
        	        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
	            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(intent);
        	}
        	return true;
        }
        case 18: { // Restart from the beginning
        	if (audioService != null && playlist != null) {
        		boolean changed = false;
        		// Restarting the current track seeks to 0 and clears its stored progress. For any
        		// other row only the stored progress is cleared, and that needs a bound cache
        		// service.
        		if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
	                audioService.startPosition = 0;
	                audioService.setAutoStart(false);
	                audioService.seekTo(0);
	    			if (audioCacheService != null) {
	    	        	audioCacheService.setItemProgress(playlist.getUri(playlistIndex), 0);
	    	        }
	    			changed = true;
	            } else if (audioCacheService != null) {
    	        	audioCacheService.setItemProgress(playlist.getUri(playlistIndex), 0);
    	        	changed = true;
	            }
        		if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
        		}
        	}
        	return true;
        }
        case 19: { // Delete downloaded file
        	if (playlist != null) {
        		AudioItem trackItem = playlist.getItem(playlistIndex);
        		if (trackItem != null) {
        			// Deleting uses deleteCachedFile when the cache service is bound, and
        			// otherwise starts the service with the DELETE action and the item's uri.
        			if (audioCacheService == null) {
				        Intent dintent = new Intent(
				        		"devotional.kannada.songs.AudioCache.action.DELETE", 
			        	        null, 
			        	        getApplicationContext(), 
			        	        AudioCacheService.class);
		            	dintent.putExtra("devotional.kannada.songs.extra.FROM_URI", trackItem.uri);
		            	startService(dintent);
    	        	} else {
        				audioCacheService.deleteCachedFile(trackItem.uri);
    	        	}
        		}
        	}
        	return true;
        }
        default: {
        	return super.onContextItemSelected(item);
        }
        }
    }

    /*
     * Template methods
     */

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio274127_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*
     * Activity lifecycle
     */

    /*
     * Create
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio274127_activity_title);
        // Inflate the music controls layout
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
        	controlsStub.setLayoutResource(R.layout.music_controls);
        	controlsStub.setInflatedId(View.NO_ID);
        	View inflatedControls = controlsStub.inflate();
        	if (inflatedControls == null) {
        		controlsStub.setVisibility(View.GONE);
        	}
        }
        // The activity is the click listener for every control. Each button is wired only if the
        // layout contains it.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        
        /* Recycler view */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Theme
        if (themeId == -1) {
            themeId = AppNames.getDefaultColor(this);
        }
        
        boolean restoredTrackInfo;

        if (savedInstanceState != null) {
        	// Restore state after rotation
            restoredTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoredTrackInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (gettingTrackInfoItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The restored status text goes straight into the title view, before any service
            // update arrives.
            if (statusText != null) {
	            setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            restoredTrackInfo = false;
        }
        
        /*
         * Internal playlist
         */

        Intent intent = getIntent();
        // Autoplay extras are read only on a fresh start, so a rotation does not replay the
        // requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent. The spinner is
        // shown only for an expansion, and after a restore the saved flags are kept.
        if (Audio274127_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
		        playlistExpandable = Playlist.isExpandable(this, R.array.Audio274127_track_types, R.array.Audio274127_track_files);
        		needRefreshAction = playlistExpandable; 
            }
            if (Audio274127_PlaylistManager.isExpanding(this)) {
            	startRefreshSpinner();
            }
        } else {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio274127_track_types, R.array.Audio274127_track_files);
	        
	        // Expandable playlists are loaded from the manager's file. Plain ones are built from
	        // the resource arrays right away, with the persisted shuffle and repeat modes, and
	        // shown.
	        if (playlistExpandable) {
	        	needRefreshAction = true;
	        	loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
	        } else {
		        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		        expander.name = "Audio274127/playlist_5";
		        Playlist.PlaylistBuilder tracks = expander.fromResources(this, R.array.Audio274127_track_files, R.array.Audio274127_track_titles, R.array.Audio274127_track_descriptions, R.array.Audio274127_track_types);
		        tracks.loadMode = LoadMode.AUTOMATIC;
		        tracks.shuffleMode = getShuffleMode();
		        tracks.repeatMode = getRepeatMode();
		        tracks.id = getClass().getName();
	            playlist = tracks.build();
	            refreshTrackList();
	        }
        }
        
        // Set hardware buttons to control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Content ads go into contentAdLayout, and onDelayedAdLoad loads them again there later.
        AdsLoader.loadContentAd(Audio274127.this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // Get initial display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial colors come from the theme. onToolbarSwatchReady applies them again with the
        // swatch accent when it arrives.
        applyThemeColors(-1);
    }

    /*
     * Resume
     */

    @Override
    public void onResume() {
        super.onResume();
    }

    /*
     * Restart
     */

    @Override
    protected void onRestart() {
        super.onRestart();
        /* Refresh expandable playlist if required */
    	if (playlistExpandable) {
        	AdsLoader.refresh();			
    		PlaylistStatus status = Audio274127_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
    			loadPlaylist(DateUtils.DAY_IN_MILLIS);
        	}
    	}
    }

    private static String analyticsEventName() {
    	return "Audio".toLowerCase() + "_event";
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only while a lookup is in progress, and onCreate reads it back with
        // getParcelable.
        if (this.gettingTrackInfoItem != null) {
        	outState.putParcelable(GETTING_TRACK_INFO_KEY, this.gettingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing. Otherwise the key is left out and onCreate defaults it to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
	            trackInfoScrollY = scrollview.getScrollY();
	            outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESC_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /*
     * OnStart and onStop
     */

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent both binds and creates the service. The guard keeps this from binding a
        // second time while a connection is pending or already active.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
	        Intent intent = new Intent("devotional.kannada.songs.audio.action.START", null, Audio274127.this, AudioService.class);
	        intent.putExtra("devotional.kannada.songs.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound unconditionally, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receiver for playback state, position and now playing text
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

		// Receiver for results of setting a track as ringtone, notification sound or alarm sound
    	if (ringtoneReceiver == null) {
	        IntentFilter ringtoneFilter = new IntentFilter("devotional.kannada.songs.SetRingtoneService.RINGTONE_SET");
	        ringtoneFilter.addAction("devotional.kannada.songs.SetRingtoneService.ERROR");
	        ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
    	}

		// Receiver for playlist manager results
    	if (playlistReceiver == null) {
	        IntentFilter playlistFilter = new IntentFilter("devotional.kannada.songs.Audio274127.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        playlistFilter.addAction("devotional.kannada.songs.Audio274127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        playlistFilter.addAction("devotional.kannada.songs.Audio274127.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        playlistFilter.addAction("devotional.kannada.songs.Audio274127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("devotional.kannada.songs.Audio274127.PlaylistManager.broadcast.ERROR");
	        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
    	}

        // Receiver for cache changes
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("devotional.kannada.songs.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("devotional.kannada.songs.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("devotional.kannada.songs.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("devotional.kannada.songs.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("devotional.kannada.songs.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("devotional.kannada.songs.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

    	// This runs before any service connection arrives, so it usually shows the no-track state
    	// until onServiceConnected updates it again.
    	updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, which would
        // write the same file.
        if (playlistExpandable && !Audio274127_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylistFile(); 
        }
        
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        
        // bindingRequested is reset only together with an unbind, so the next onStart binds again.
        // A binding that has not connected yet is undone as well.
        if (serviceBound || bindingRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        // onStart binds the cache service every time, so it is unbound even before it connected.
        unbindService(cacheConnection);
        cacheBound = false;
        audioCacheService = null;
        // onServiceConnected starts the blink again for a paused track.
        stopTimeBlink();

        // Unregister broadcast receivers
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

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing these makes the next update look the views up again and ends the
        // progressUpdater chain.
        trackTitleView = null;
        seekBar = null;

        // Also drops any pending spinner start, since refreshAnimating is cleared.
        stopRefreshSpinner();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdsLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The time view is found on first use. If the layout has none, the call does nothing.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /*
     * Dialogs
     */

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five sections is shown only when its field has text, and the title falls
        // back to track_has_no_title.
        if (id == DIALOG_SHOW_TRACK_INFO) {
        	if (showingTrackInfo && trackInfoView != null) {
	            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
	            if (titleText != null) {
	                titleText.setText(
	                        (trackInfoTitle != null && trackInfoTitle.length() > 0)
	                                ? trackInfoTitle
	                                : getString(R.string.track_has_no_title));
	            }
	            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	            View artistLine = trackInfoView.findViewById(R.id.artist_line);
	            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		            if (artistHeading != null) {
			            artistHeading.setVisibility(View.VISIBLE);
		            }
		            if (artistLine != null) {
			            artistLine.setVisibility(View.VISIBLE);
		            }
		            if (artistText != null) {
			            artistText.setText(trackInfoArtist);
			            artistText.setVisibility(View.VISIBLE);
		            }
	            } else {
		            if (artistHeading != null) {
			            artistHeading.setVisibility(View.GONE);
		            }
		            if (artistLine != null) {
			            artistLine.setVisibility(View.GONE);
		            }
		            if (artistText != null) {
			            artistText.setVisibility(View.GONE);
		            }
	            }
	            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	            View albumLine = trackInfoView.findViewById(R.id.album_line);
	            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		            if (albumHeading != null) {
			            albumHeading.setVisibility(View.VISIBLE);
		            }
		            if (albumLine != null) {
			            albumLine.setVisibility(View.VISIBLE);
		            }
		            if (albumText != null) {
			            albumText.setText(trackInfoAlbum);
			            albumText.setVisibility(View.VISIBLE);
		            }
	            } else {
		            if (albumHeading != null) {
			            albumHeading.setVisibility(View.GONE);
		            }
		            if (albumLine != null) {
			            albumLine.setVisibility(View.GONE);
		            }
		            if (albumText != null) {
			            albumText.setVisibility(View.GONE);
		            }
	            }
	            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	            View yearLine = trackInfoView.findViewById(R.id.year_line);
	            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
	            if (trackInfoYear != null && trackInfoYear.length() > 0) {
		            if (yearHeading != null) {
			            yearHeading.setVisibility(View.VISIBLE);
		            }
		            if (yearLine != null) {
			            yearLine.setVisibility(View.VISIBLE);
		            }
		            if (yearText != null) {
			            yearText.setText(trackInfoYear);
			            yearText.setVisibility(View.VISIBLE);
		            }
	            } else {
		            if (yearHeading != null) {
			            yearHeading.setVisibility(View.GONE);
		            }
		            if (yearLine != null) {
			            yearLine.setVisibility(View.GONE);
		            }
		            if (yearText != null) {
			            yearText.setVisibility(View.GONE);
		            }
	            }
	            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		            if (shoutcastHeading != null) {
			            shoutcastHeading.setVisibility(View.VISIBLE);
		            }
		            if (shoutcastLine != null) {
			            shoutcastLine.setVisibility(View.VISIBLE);
		            }
		            if (shoutcastText != null) {
			            shoutcastText.setText(trackInfoShoutcast);
			            shoutcastText.setVisibility(View.VISIBLE);
		            }
	            } else {
		            if (shoutcastHeading != null) {
			            shoutcastHeading.setVisibility(View.GONE);
		            }
		            if (shoutcastLine != null) {
			            shoutcastLine.setVisibility(View.GONE);
		            }
		            if (shoutcastText != null) {
			            shoutcastText.setVisibility(View.GONE);
		            }
	            }
	            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		            if (descriptionHeading != null) {
			            descriptionHeading.setVisibility(View.VISIBLE);
		            }
		            if (descriptionLine != null) {
			            descriptionLine.setVisibility(View.VISIBLE);
		            }
		            if (descriptionText != null) {
			            descriptionText.setText(trackInfoDescription);
			            descriptionText.setVisibility(View.VISIBLE);
			            // The scroll is posted so it runs after the text is laid out. Scrolling
			            // earlier would be clamped to the old content height.
			            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			            if (scrollView != null) {
			            	scrollView.post(new Runnable() {
								
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
			            }
		            }
	            } else {
		            if (descriptionHeading != null) {
			            descriptionHeading.setVisibility(View.GONE);
		            }
		            if (descriptionLine != null) {
			            descriptionLine.setVisibility(View.GONE);
		            }
		            if (descriptionText != null) {
			            descriptionText.setVisibility(View.GONE);
		            }
	            }
        	}
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
        	final AudioItem item = this.gettingTrackInfoItem; // take a copy
        	if (item != null) {
        		// Live streams are queried remotely unless the uri equals lastBadUrl. In that
        		// case the dialog opens straight away with an empty result.
        		if (item.source.isLiveStream()) {
	                if (Audio274127.this.isNewUrl(item.uri)) {
        				this.gettingTrackInfoItem = item;
						RemoteInfoTask task = new RemoteInfoTask(new TrackInfoDownloadListener(this, item));
                        trackInfoTask = task;
	            		task.execute(new String[]{item.uri});
	            	} else {
                        showTrackInfoDialog(item, TrackResult.empty());
	            	}
                } else {
        			this.gettingTrackInfoItem = item;
    				TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
                    // Asset items are opened from the playlist folder when one is set. For
                    // example, folder audio and uri a.mp3 open audio/a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                		trackInfoTask = task;
                		try {
                			String assetFileName = item.uri;
                            String dirName = playlist.folder;
                            if (dirName != null && !"".equals(dirName)) {
                            	assetFileName = dirName + "/" + assetFileName;
                            }
                    		task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                		} catch (IOException e) {
                    		e.printStackTrace();
                    		trackInfoTask = null;
                            gettingTrackInfoItem = null;
                    		if (mainHandler != null) {
                    			mainHandler.post(new EmptyTrackInfoRunnable(this, item));
                    		}
                		}
                	} else {
                		// Any other item that is not a live stream is read by StreamInfoTask from
                		// its uri.
                		StreamInfoTask task = new StreamInfoTask(callback);
                		trackInfoTask = task;
	            		task.execute(new String[]{item.uri});                		
                	}
                }
        	} else {
        		// Preparing the progress dialog with no item posts TrackInfoFailedRunnable.
        		if (mainHandler != null) {
        			mainHandler.post(new TrackInfoFailedRunnable(this));
        		}
        	}
		}
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            	
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio274127.this)
            		.setCancelable(true)
            		.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                		@Override
                		public void onClick(DialogInterface dialog, int which) {
             	            // OK and cancel both clear the flag, so a later recreation does not
             	            // bring the dialog back.
             	            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
             	            showingTrackInfo = false;
                        }          
                    })
                    .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(Audio274127.this);
                dialog = progressDialog;
                progressDialog.setMessage(Audio274127.this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Only a running task is cancelled. Removing the dialog makes the next showDialog
                // create and prepare it again, which starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    	if (Audio274127.this.trackInfoTask != null) {
                			Audio274127.this.trackInfoTask.cancel(true);
                			Audio274127.this.trackInfoTask = null;
                            Audio274127.this.gettingTrackInfoItem = null;
                			Audio274127.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /*
     * Options menu
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
    	Intent intent = null;
        switch (item.getItemId()) {
        // The shuffle cases leave done false, so the superclass also receives these items. The
        // repeat cases count as handled only when a playlist exists.
        case R.id.shuffle_mode_on: {
        	setShuffleMode(ShuffleMode.SHUFFLE, null);
        	break;
        }
        case R.id.shuffle_mode_off: {
        	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        	break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
            	setRepeatMode(RepeatMode.ONE_TRACK, null);
            	done = true;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
            	setRepeatMode(RepeatMode.ALL_TRACKS, null);
            	done = true;
            }
            break;
        }
        case R.id.repeat_mode_off: {
            if (playlist != null) {
            	setRepeatMode(RepeatMode.OFF, null);
            	done = true;
            }
            break;
        }
        case R.id.goto_current_track: {
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	done = true;
        	break;
        }
        case R.id.stop: {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, Audio274127.this, audioService.getClass());
                startService(intent);
            }
        	done = true;
        	break;
        }
        case R.id.share: {
        	/*
        	 * Describe the now playing track or the current selection, or mention the app
        	 */
        	String message = "";
            // When the service has a track, the text is its now-playing text, unless that is the
            // no_track text, followed by the uri. Otherwise the local current track is described.
            if (audioService != null && audioService.hasTrack()) {
                String trackDescription = audioService.getNowPlayingText();
                if (trackDescription != null && trackDescription.length() > 0 && !trackDescription.equals(getString(R.string.no_track))) {
	                message = getString(R.string.listening_to, trackDescription);
                }
    		    AudioItem currentItem = audioService.getCurrentItem();
    	    	if (currentItem != null && currentItem.hasUri()) {
    		        if (message.length() > 0) {
    		        	message = message + " ";
    		        }
    	            message = message + currentItem.uri;
    	        }
        	} else {
        		if (playlist != null && playlist.getCurrentIndex() != -1) {
        			message = describeTrack(playlist.getCurrentItem());
    		    }
        	}
        	// With nothing else to describe, the app's name from AppNames goes into the
        	// listening_to string.
        	if (message.length() == 0) {
	        	message = getString(R.string.listening_to, AppNames.getName(this, themeId));
        	}
        	intent = new Intent(Intent.ACTION_SEND);
        	intent.setType("text/plain");
        	intent.putExtra(Intent.EXTRA_TEXT, message);
        	startActivity(intent);
        	done = true;
        	break;
        }
        case R.id.refresh: {
        	// The list position is saved before expanding because the new list's adapter scrolls
        	// back to the saved position.
        	saveListPosition();
            expandPlaylist();  
            /* Post to analytics */
        	analyticsEventName();
        	getActivityTitleForAnalytics();
        	done = true;
        	break;
        }
        }
        /* If our processing isn't done yet, pass it to the superclass */
        return done || super.onOptionsItemSelected(item);
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int playlistIndex) {
        if (playlist == null) {
        	return;
        }
        if (playlist.isValidIndex(playlistIndex)) {
            AudioItem playlistItem = playlist.getItem(playlistIndex);
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title); // set context menu title
                // The group id carries the action and the item id carries the row index.
                // onContextItemSelected decodes both, so the numbers here must match its cases.
                menu.add(6, /* track info */
                	    playlistIndex,
                	    0, /* order */
                	    R.string.audio_context_menu_track_info);
            } else {
            	menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, because startRingtoneService refuses
            // ringtones on devices without one.
            if (ringtoneMenuEnabled && hasPhoneService()) {
            	menu.add(1, /* ringtone */
                    playlistIndex,
                    0, /*order*/
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
            	menu.add(2, /* notification sound */
                    playlistIndex,
                    0, /*order*/
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
            	menu.add(3, /* alarm sound */
                    playlistIndex,
                    0, /*order*/
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
            	menu.add(4, /* share */
            		playlistIndex,
            		0, /*order*/
            		R.string.audio_context_menu_share);
            }
            // Download entries for items the cache can hold, chosen by the item's cache state.
            if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.source.isLiveStream()) {
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(playlistItem.uri) : CacheItem.empty();
                if (cacheItem.downloaded) {
                    menu.add(19, playlistIndex, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheState.QUEUED || cacheItem.state == CacheState.DOWNLOADING) {
                    menu.add(13, playlistIndex, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, playlistIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, playlistIndex, 0, R.string.audio_context_menu_download);
                }
            }
            // The current row of our playlist in the service gets pause or resume, stop and
            // restart; any other row gets play.
            boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
            // Only the current row of our playlist in the service, while it is playing or paused,
            // gets pause or resume, stop and restart. Every other row gets play.
            if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                if (audioService.isPlaying()) {
                    menu.add(16, playlistIndex, 0, R.string.audio_context_menu_pause);
                } else {
                    menu.add(15, playlistIndex, 0, R.string.audio_context_menu_resume);
                }
                menu.add(17, playlistIndex, 0, R.string.audio_context_menu_stop);
                menu.add(18, playlistIndex, 0, R.string.audio_context_menu_restart);
            } else {
                menu.add(14, playlistIndex, 0, R.string.audio_context_menu_play);
            }
        }
    }

    private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service, so only a reported
		// PHONE_TYPE_NONE disables the ringtone features.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isStorageMounted() {
    	// Checks that external storage is mounted, which startRingtoneService requires.
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // Add Share action, if enabled
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) { 
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	if (shareItem != null) { 
	                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            	}
            }
        } else {
	        menu.removeItem(R.id.share);
        }

        // Set up refresh action to expand or load playlist, if required
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
            	startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
            	// The submenus check the entries that match the current modes, which are read from
            	// preferences first.
            	MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL 
        		    ? R.id.shuffle_mode_off 
        		    : R.id.shuffle_mode_on);
            	if (checkedItem != null) {
            	    checkedItem.setChecked(true);            		
            	}
            }
        }
    	modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
            	RepeatMode repeatMode = getRepeatMode();
            	int repeatModeId;
            	switch (repeatMode) {
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					repeatModeId = R.id.repeat_mode_off;
					break;
            	}
            	MenuItem checkedItem = subMenu.findItem(repeatModeId);
            	if (checkedItem != null) {
            	    checkedItem.setChecked(true);            		
            	}
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
        case WRITE_SETTINGS_PERMISSION_REQUEST:
        	// Coming back from the settings screen with the permission granted, the stored action
        	// goes on to the storage permission check. Without the permission it is dropped.
        	if (canWriteSettings()) {
        		if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
    			    checkRingtonePermission(pendingRequestCode, pendingTrackIndex);
        		}
        	} else {
        		pendingRequestCode = -1;
        		pendingTrackIndex = -1;
        	}
        	break;
    	}
    	super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults) {
		switch (requestCode) {

            case RINGTONE_PERMISSION_REQUEST: {
                // If request is cancelled the result array is empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
        }
        // Both values are cleared for every request code, including ones passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onDestroy() {
    	// Cancels any running info lookup so it does not post to a destroyed activity, and
    	// releases the service reference.
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
        gettingTrackInfoItem = null;
    	audioService = null;
        super.onDestroy();
    }
    
    /* 
     * Pause
     */

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so refreshTrackList can restore it later.
        saveListPosition();
        activityRetained = false;
    }

	private void updatePlaybackUi() {
    	// The seek bar is looked up on every call, and the method does nothing if the layout has
    	// none.
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) { 
        	return;
        }
    	// When the service is missing or plays another playlist, the controls reset to a disabled
    	// no-track state and the rows are redrawn.
    	if (audioService == null || !isPlayingOurPlaylist()) {
    		seekBar.setEnabled(false);
    		seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
    	} else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
        		seekBar.setMax(audioService.getDuration());
        		// The title is replaced only when no view is cached or it shows nothing or
        		// no_track, so text set from broadcasts is not overwritten.
        		if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
        			setTrackTitle(audioService.getNowPlayingText());
        		}
        		final int currentPosition = audioService.getPosition();
        		String currentTimeText;
        		if (currentPosition != -1) {
        			seekBar.setProgress(currentPosition);
        			currentTimeText = TimeFormatter.format(currentPosition);
        		} else {
        			seekBar.setProgress(0);
        			currentTimeText = "0:00";
        		}
        		setCurrentTime(currentTimeText);
        		final int duration = audioService.getDuration();
        		// A duration of -1 shows as 0:00. The seek bar maximum above takes the raw
        		// duration.
        		String totalTimeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
        		setTotalTime(totalTimeText);
                // Starts the once-a-second updater. It stops on its own once the service is no
                // longer playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on every call. Only drags by the user seek, and only while
            // the service plays our playlist, though the label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (!fromUser) {
			            return;
			        }
					if (audioService != null) {
						if (isPlayingOurPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}});
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

	private void savePlaylistFile() {
		Intent intent = new Intent(
		        "devotional.kannada.songs.Audio274127.PlaylistManager.action.SAVE",
		        null,
		        this,
		        Audio274127_PlaylistManager.class);
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed over through the manager's static slot before the SAVE action
        // starts, so the manager can find it when it runs.
        Audio274127_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
	}

	private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
	}

    private void setTrackTitle(String title) {
    	// statusText is stored even when the view is missing, so it is saved and restored across
    	// recreation.
    	statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopTimeBlink() {
    	// Does nothing when the time view was never looked up. Otherwise it stops the blinker and
    	// leaves the label visible.
    	if (timeBlinker != null && currentTimeView != null) {
        	timeBlinker.stop();
        	currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
    
    private ShuffleMode getShuffleMode() {
        // readShuffleModePref defaults to SEQUENTIAL, so the fallbacks below apply only when
        // getPrefs returns null.
        ShuffleMode shuffleMode = readShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
            	shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
            	shuffleMode = audioService.getShuffleMode();
            } else {
            	shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

	private RepeatMode getRepeatMode() {
        // As with shuffle, the stored value defaults to OFF, so the playlist and service fallbacks
        // apply only without preferences.
        RepeatMode repeatMode = readRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
            	repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
            	repeatMode = audioService.getRepeatMode();
            } else {
            	repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /*
     * Persistent state
     */

    private SharedPreferences getPrefs() {
    	return getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    }

	private RepeatMode readRepeatModePref() {
    	RepeatMode repeatMode = null;
    	SharedPreferences sharedPrefs = getPrefs();
    	if (sharedPrefs != null) {
	    	String repeatModePrefStr = sharedPrefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name());
    		// valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
    		// constant.
    		repeatMode = RepeatMode.valueOf(repeatModePrefStr);
    	}
    	return repeatMode;
    }

	private ShuffleMode readShuffleModePref() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
        	String shuffleModePrefStr = prefs.getString(PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name());
        	shuffleMode = ShuffleMode.valueOf(shuffleModePrefStr);
        }
        return shuffleMode;
    }

	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
        	playlist.shuffleMode = shuffleMode;
        	// The local list is shuffled once when shuffle is turned on.
        	if (shuffleMode == ShuffleMode.SHUFFLE) {
        		playlist.shuffle(); // initial shuffle
        	}
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
    		servicePlaylist.shuffleMode = shuffleMode;
         	// The service's list is shuffled too, unless hasSameOrder reports that it already
         	// matches ours. This keeps a shared instance from being shuffled twice.
         	if (shuffleMode == ShuffleMode.SHUFFLE) {
         		boolean shuffle = true;
                if (playlist != null) {
                 	shuffle = !servicePlaylist.hasSameOrder(playlist);
                }
         		if (shuffle) {
	        		servicePlaylist.shuffle();
         		}
         	}
        }
        updateShuffleIcon(shuffleMode);
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
	    		// commit writes synchronously, so the new mode is stored before the toast appears.
	    		editor.commit();
	    	}
    	}
    	if (toastMessage != null && toastMessage.length() > 0) {
		    showToast(toastMessage);
	    }
	}

	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
	    	int shuffleColor;
    		// SHUFFLE keeps the current drawable and takes the accent tint. Every other mode sets
    		// the plain shuffle drawable with iconColor.
    		switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	 	    	shuffleColor = iconColor;
				break;
			case SHUFFLE:
	 	    	shuffleColor = accentColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	 	    	shuffleColor = iconColor;
				break;
    		}
 			shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
    	// The mode goes to the service, the local playlist, the icon and the preferences, in that
    	// order, then the optional toast is shown.
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
        if (playlist != null) {
        	playlist.repeatMode = repeatMode;
        }
    	updateRepeatIcon(repeatMode);
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString(REPEAT_MODE_KEY, repeatMode.name());
	    		editor.commit();
	    	}
    	}
    	if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
    	}
	}

	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
	    	int repeatColor;
	    	int repeatDrawableId;
	    	// ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the plain drawable
	    	// and differ only in tint, iconColor against accent.
	    	switch (repeatMode) {
			case OFF:
		     	repeatDrawableId = R.drawable.ic_repeat_black_24dp;
		     	repeatColor = iconColor;
				break;
			case ONE_TRACK:
		     	repeatDrawableId = R.drawable.ic_repeat_one_black_24dp;
		     	repeatColor = accentColor;
				break;
			case ALL_TRACKS:
		     	repeatDrawableId = R.drawable.ic_repeat_black_24dp;
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatColor = accentColor;
				break;
			default:
		     	repeatDrawableId = R.drawable.ic_repeat_black_24dp;
		     	repeatColor = iconColor;
				break;
	    	}
	    	repeatButton.setImageDrawable(getResources().getDrawable(repeatDrawableId));
 			repeatButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
	}

    private void saveListPosition() {
        if (layoutManager != null) {
            // A result of -1, which means no row is fully visible, is stored as 0. The activity's
            // own preferences are used here, separate from PREFS_FILENAME.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
            	position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
		            editor.putInt("listIndex", position);
		            if (playlist != null) {
	                    // The playback state name and current index are stored alongside the
	                    // scroll position only when a playlist exists.
	                    editor.putString("playerState", playlist.playbackState.name());
	                    editor.putInt("currentTrack", playlist.getCurrentIndex());	            	
		            }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the saved row, or to the top when nothing was saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
            	layoutManager.scrollToPosition(position);
            }
        }
    }

    /*
     * Callbacks
     */

    @Override
    public void onTrackSelected(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0) {
        	return;
        }
        playTrack(position);
    	/* Post to analytics */
    	analyticsEventName();
    	getActivityTitleForAnalytics();
    }

    private void refreshTrackList() {
    	if (recyclerView == null) {
    		return;
    	}
    	// The first call creates the adapter with this activity as its listeners. Later calls only
    	// swap the playlist into the existing adapter.
    	if (recyclerView.getAdapter() == null) {
        	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio274127));
    	} else {
                PlaylistAdapter adapter = 
                  (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                        adapter.setPlaylist(playlist);
                }
    	}
        restoreListPosition();
        // The list has arrived: its cache states are checked against the services.
        startCacheSync();
        // Start playing only if playlist and audio service are initialized
        // and we have asked to start a track index or to play
        if (playlist != null && audioService != null) {
        	boolean playing = false;
        	// A requested track plays if the service is stopped, or paused on a different
        	// playlist. If the service is already playing or paused on ours, nothing happens, and
        	// the request is consumed either way.
        	if (autoPlayTrack >= 0) {
        		Playlist servicePlaylist = audioService.getPlaylist();
        		playing = playlist.isSameAs(servicePlaylist);
        		if (audioService.isStopped()) {
	        		playTrack(autoPlayTrack);
        		} else if (audioService.isPaused() && !playing) {
	        		playTrack(autoPlayTrack);
        		}
	        	autoPlayTrack = -1;
        	} else if (autoPlayPending) {
        		Playlist servicePlaylist = audioService.getPlaylist();
        		playing = playlist.isSameAs(servicePlaylist);
        		if (audioService.isStopped()) {
	        		playTrack(0);
        		} else if (audioService.isPaused() && !playing) {
	        		playTrack(0);
        		}
	        }
        	// autoPlayPending is cleared only here, inside the check, so it waits for a call where
        	// both playlist and service exist.
        	autoPlayPending = false;
        }
    }

	private void playTrack(final int playlistIndex) {
        if (playlist != null) {
        	// The current index moves even when the service is missing, so the row still shows as
        	// selected.
        	playlist.setCurrentIndex(playlistIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter returns an item for the index and the service is
        // present.
        AudioItem listItem = adapter != null ? adapter.getItem(playlistIndex) : null;
        if (listItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent serviceIntent =
                    new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio274127.this,
                            audioService.getClass());
            serviceIntent.putExtra(
                    "devotional.kannada.songs.extra.TRACK_INDEX",
                    playlistIndex);
            startService(serviceIntent);
            
            // Look up the title view again on the next update
            trackTitleView = null;
            
			/* Connect to service if not connected */
            if (!serviceBound) {
	            bindingRequested = true;
                bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
            	updatePlaybackUi();
            }
        }
	}

    /**
     * Only the three RingtoneManager types have names. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName;
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            soundTypeName = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            soundTypeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            soundTypeName = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundTypeName;
    }

    /**
     * trackIndex is the playlist index. Checks run in this order: storage mounted, valid index, not
     * a live stream, and ringtones only on devices with a phone radio.
     */
    private void startRingtoneService(int trackIndex, int type) {
		// The sound file has to be written to external storage
        if (!isStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(
                    		R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem playlistItem = 
            	playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (playlistItem != null) {
                if (playlistItem.source.isLiveStream()) {   /* cannot set live media as sound */
	                Toast.makeText(
	                		this,
	                		getString(
	                        		R.string.unable_to_set_live_stream,
	                                getSoundTypeName(type)),
	                                Toast.LENGTH_LONG).show();
		        	return;
                } else {

                	if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
	                    Toast.makeText(
	                            this,
	                            R.string.unable_to_set_ringtone_on_wifi,
	                            Toast.LENGTH_LONG).show();
	        	        return;
                	}
                	
	                // The item and the playlist folder are passed so the service can locate the
	                // file, and the type tells it which system sound to set.
	                Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("devotional.kannada.songs.SetRingtoneService.AUDIO_ITEM", playlistItem);
                    intent.putExtra("devotional.kannada.songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	                intent.putExtra("devotional.kannada.songs.SetRingtoneService.RINGTONE_TYPE", type);
	                startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	return;
            }
        } else {
        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	return;
        }
	}

    /*
     * BroadcastReceiver to receive audio status updates from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All broadcasts are ignored unless the service's playlist is ours.
            if (!isPlayingOurPlaylist()) {
            	return;
            }
            if ("devotional.kannada.songs.broadcast.STATE_CHANGED".equals(action)) {
            	String broadcastState = intent.getStringExtra("devotional.kannada.songs.extra.STATE"); 
            	intent.getIntExtra("devotional.kannada.songs.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                PlaybackState state = PlaybackState.valueOf(broadcastState);
                switch (state) {
                // Preparing shows the new title and the pause button with the time at 0:00.
                // Playing runs a full UI refresh. Paused shows play and starts blinking. Stopped
                // resets the bar and time and blanks the title unless it already shows no_track.
                case Preparing:
	            	if (audioService != null) {
	            		setTrackTitle(audioService.getNowPlayingText());
	            	}
                	updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null) {
            			seekBar.setProgress(0);
                    }
                	setCurrentTime("0:00");
                	break;
                case Playing:
                	updatePlaybackUi();
                	updatePlayPauseButtons(true);
                    stopTimeBlink();
                	break;
                case Paused:
                    // Show the play button
                    updatePlayPauseButtons(false);
                    
                    // Blink the time label
                    if (timeBlinker != null) {
                    	timeBlinker.start();
                    }
                    break;
                case Stopped:
            		if (seekBar == null) {
            			seekBar = (SeekBar) findViewById(R.id.seekbar);
            		}
            		if (seekBar != null) {
                        seekBar.setProgress(0);
            		}
                	setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                    setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // The rows are redrawn after every state change so their playing markers follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            } else if ("devotional.kannada.songs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                	int pos = intent.getIntExtra("devotional.kannada.songs.extra.SEEK_POSITION", 0);
                	seekBar.setProgress(pos);
                	setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("devotional.kannada.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the UI
	            String trackDescription = intent.getStringExtra("devotional.kannada.songs.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. While the service is stopped, a title
                // that is not no_track is blanked instead of being updated.
                if (trackDescription == null || trackDescription.length() == 0) {
                	trackDescription = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
                	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
    	                trackDescription = "";
                	}
                }
                setTrackTitle(trackDescription);
            } else if ("devotional.kannada.songs.broadcast.TRACK_CHANGED".equals(action)) {
            	
            } else if ("devotional.kannada.songs.broadcast.ERROR".equals(action)) {
	            // An error message from the service replaces the title text.
	            String errorMessage = intent.getStringExtra("devotional.kannada.songs.extra.ERROR_MESSAGE");
            	if (errorMessage != null) {
                    setTrackTitle(errorMessage);
            	}
            }
        }
    }

    /*
     * BroadcastReceiver to receive status updates from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
		    if ("devotional.kannada.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
		    } else if ("devotional.kannada.songs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show the cache state, so every cache event redraws them.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            // Any cache change brings the rows' cache states up to date again.
            startCacheSync();
        }
    }

    /*
     * BroadcastReceiver to receive status updates from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("devotional.kannada.songs.Audio274127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	/* Only hand the new playlist to the service if it is playing our playlist (or none) */
                boolean playlistsOverlap = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
            	RepeatMode repeatMode = getRepeatMode();
            	ShuffleMode shuffleMode = getShuffleMode();
            	Playlist loadedPlaylist = Audio274127_PlaylistManager.getLoadedPlaylist();
            	if (loadedPlaylist != null) {
            		playlist = loadedPlaylist;
            	    // The loaded list takes the persisted modes before it is synced, shown and
            	    // saved back to the file.
            	    playlist.repeatMode = repeatMode;
            	    playlist.shuffleMode = shuffleMode;
            	    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
            		updateRepeatIcon(getRepeatMode());
            	    savePlaylistFile();
            	    if (playlistsOverlap) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
            	    }
		            // Update the UI
	            	updatePlaybackUi();
	            	if (audioService != null && isPlayingOurPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
	            		if (timeBlinker != null) {
	            			timeBlinker.start();
	            		}
	            	}
            	}
	        } else if ("devotional.kannada.songs.Audio274127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// A failed load falls back to expanding the list from the resource arrays.
	        	expandPlaylist();
	        } else if ("devotional.kannada.songs.Audio274127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistsOverlap = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
            	RepeatMode repeatMode = getRepeatMode();
            	ShuffleMode shuffleMode = getShuffleMode();
            	Playlist loadedPlaylist = Audio274127_PlaylistManager.getLoadedPlaylist();
            	if (loadedPlaylist != null) {
            		playlist = loadedPlaylist;
            	    playlist.repeatMode = repeatMode;
            	    playlist.shuffleMode = shuffleMode;
            	    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
            		updateRepeatIcon(getRepeatMode());
            	    if (playlistsOverlap) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
            	    }
            	}
            	// The spinner stops after an expansion even if no playlist came back.
            	stopRefreshSpinner();
	        } else if ("devotional.kannada.songs.Audio274127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("devotional.kannada.songs.Audio274127.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("devotional.kannada.songs.PlaylistManager.extra.STATUS");
            	if (error != null) {
            		// valueOf requires the STATUS extra to be a PlaylistStatus name. Only
            		// ERROR_EXPANDING does anything, and it stops the spinner.
            		PlaylistStatus errorStatus = PlaylistStatus.valueOf(error);
                	switch (errorStatus) {
                	case ERROR_EXPANDING:
                		stopRefreshSpinner();
                		break;
                	default:
                		break;
                	}
            	}
            } 
        }
    }

    /**
     * doInBackground returns a Boolean telling whether any cache entry changed, and onPostExecute
     * redraws the rows only in that case. With a service it also keeps the playing, streaming,
     * paused and queued states in step, and without one it checks only the downloaded flags.
     */
    final class CacheSyncTask extends AsyncTask {
    	
    	Audio274127 activity;
    	
    	@Override
    	protected Object doInBackground(Object... params) {
		    boolean result = false;
		    if (activity.playlist != null && activity.audioCacheService != null) {
		        boolean cacheEnabled = CacheSettings.isCacheEnabled();
		        boolean prefetchEnabled = CacheSettings.isPrefetchEnabled();
		        if (activity.audioService != null) {
		            boolean playingOurList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
		            // When the service plays another list, each item is compared with
		            // AudioItem.empty(). The last block also requires playingOurList, so no entry
		            // is marked as playing then.
		            AudioItem currentItem = playingOurList ? activity.audioService.getCurrentItem() : AudioItem.empty();
		            int count = activity.playlist.size();
		            result = false;
		            for (int i = 0; i < count && !isCancelled(); i++) {
	            	    AudioItem playlistItem = activity.playlist.getItem(i);
		                if (playlistItem != null) {
			                String key = playlistItem.uri;
			                boolean isCurrentTrack = playlistItem.matches(currentItem);
			                if (activity.audioCacheService.containsItem(key)) {
			                	CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
			                	// For example, an entry flagged downloaded whose file is gone, or
			                	// whose caching is disabled, loses the flag. An entry in state
			                	// DOWNLOADED with its file present gains the flag, and without the
			                	// file it drops to NONE.
			                	if (cacheItem.downloaded) {
			                		// An entry keeps its downloaded flag only while caching is
			                		// enabled and its cached file exists.
			                		if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
			                			activity.audioCacheService.setItemDownloaded(key, false);
					                	result = true;
			                		}
			                	} else if (cacheItem.state == CacheState.DOWNLOADED) {
			                		if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
			                			activity.audioCacheService.setItemDownloaded(key, true);
			                		} else {
			                			/* Downloaded file may have been deleted */
			                			activity.audioCacheService.setItemStatus(key, CacheState.NONE);
			                		}
				                	result = true;
			                	}
			                	CacheState state = cacheItem.state;
	               			    // Queued entries start their default download only when prefetch
	               			    // is enabled.
	               			    if (prefetchEnabled && state == CacheState.QUEUED) {
	               			        if (playlistItem.isDownloadable() && !playlistItem.source.isLiveStream()) {
		               			    	activity.audioCacheService.downloadDefault(playlistItem.uri);
		               			    }
	               			    } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
	               			            && (!playingOurList || !isCurrentTrack)) {
				                    activity.audioCacheService.setItemStatus(key, CacheState.STOPPED);
				                	result = true;
			                	}
			                }
			                // The current track of our list is marked STREAMING or PLAYING by
			                // isStreaming while playing, PAUSED while paused, and left alone when
			                // stopped.
			                if (playingOurList && isCurrentTrack) {
			                	if (activity.audioService.isPlaying()) {
			                		if (activity.audioService.isStreaming()) {
	                                    activity.audioCacheService.setItemStatus(key, CacheState.STREAMING);
				                	} else {
	                                    activity.audioCacheService.setItemStatus(key, CacheState.PLAYING);
				                	}
				                	result = true;
			                	} else if (activity.audioService.isPaused()) {
	                                activity.audioCacheService.setItemStatus(key, CacheState.PAUSED);
				                	result = true;
			                	}
			                }
		                }
		            }
		        } else {
			        int count = activity.playlist.size();
		            result = false;
		            for (int i = 0; i < count && !isCancelled(); i++) {
	            	    AudioItem playlistItem = activity.playlist.getItem(i);
		                if (playlistItem != null) {
			                String key = playlistItem.uri;
			                if (activity.audioCacheService.containsItem(key)) {
			                	CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
			                	if (cacheItem.downloaded) {
			                		if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
			                			// Without a service only downloaded-flag consistency is
			                			// checked. Entries that already agree are skipped and do
			                			// not set the result.
			                			continue;
			                		}
			                		activity.audioCacheService.setItemDownloaded(key, false);
			                	} else {
			                		if (cacheItem.state != CacheState.DOWNLOADED) {
			                			continue;
			                		}
			                		if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
			                			activity.audioCacheService.setItemDownloaded(key, true);
			                		} else {
			                			/* Downloaded file may have been deleted */
			                			activity.audioCacheService.setItemStatus(key, CacheState.NONE);
			                		}
			                	}
			                	result = true;
			                }
		                }
		            }
		        }
		    }
            return result;
    	}

		@Override
        protected void onPostExecute(Object resultObj) {
			Boolean result = (Boolean) resultObj;
            // A cancelled task or an unchanged cache leaves the rows untouched.
            if (!isCancelled() && result && activity.recyclerView != null) {
	            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
            }
        }

		@Override
        protected void onCancelled() {
        }
    }
    
	private boolean isPlayingOurPlaylist() {
		// True only when both the service and the playlist exist and the service's playlist
		// isSameAs ours.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void expandPlaylist() {
        Intent intent = new Intent(
                "devotional.kannada.songs.Audio274127.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio274127_PlaylistManager.class);
        // Pass current settings to the manager so it can expand the playlist appropriately
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Audio274127/playlist_5";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio274127_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra(
                "devotional.kannada.songs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio274127_track_files);
        intent.putExtra(
                "devotional.kannada.songs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio274127_track_titles);
        intent.putExtra(
                "devotional.kannada.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio274127_track_descriptions);
        intent.putExtra(
                "devotional.kannada.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio274127_track_types);
        intent.putExtra(
                "devotional.kannada.songs.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // Asks the manager to save the expanded list to the same file, so the next onCreate can
        // load it.
        intent.putExtra(
                "devotional.kannada.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshSpinner();
	}

	private void startRefreshSpinner() {
		// Without a menu item yet, remember to start once the menu is created
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
		} else {
        	refreshAnimating = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
            // The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu
            // does not start a stale spinner.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null); 
		}
        refreshAnimating = false;
	}
    
}
