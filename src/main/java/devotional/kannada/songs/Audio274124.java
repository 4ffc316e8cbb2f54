/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and keeps that view in step with a bound AudioService and a bound
 * AudioCacheService. onStart binds both services and registers four local broadcast receivers, and
 * onStop saves an expandable playlist, unbinds the services and unregisters the receivers. The
 * playlist is either built at once from the track resource arrays or loaded and expanded by the
 * Audio274124_PlaylistManager service. The manager's broadcasts replace the playlist field and
 * pass it on to the audio service. Playback, download and set-as-sound actions start services
 * through intents, and a long press on a row offers per-track actions plus a track info dialog
 * filled by background tasks. Shuffle mode, repeat mode and the list position persist in shared
 * preferences.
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

/**
 * The three interfaces route user input here: onClick serves the control buttons, onTrackSelected
 * serves a tap on a playlist row, and populateContextMenu builds the long-press menu whose choices
 * come back through onContextItemSelected.
 */
public class Audio274124
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuPopulator {

    private static boolean isFirstLaunch = true;

    // Determines if the parent activity is reachable
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Audio service
    private AudioService audioService;
    /**
     * This receiver and cacheReceiver are non-null exactly while registered with
     * localBroadcastManager. onStart creates and registers each one only when its field is null,
     * and onStop unregisters it and sets the field back to null, so repeated onStart calls never
     * register a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Set when cacheServiceConnection connects, and cleared on disconnect and in onStop.
     */
    private boolean cacheBound;
    /**
     * At most one sync task is kept. startCacheSync cancels the previous task before replacing it,
     * and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;

    // Set ringtone receiver
    private SetRingtoneReceiver ringtoneReceiver;

    // Playlist manager receiver
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Puts up dialog with info about track
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the dialog's
     * scroll view, onCreate restores it, showTrackInfo resets it to 0 for each newly fetched
     * track, and onPrepareDialog applies it again after layout.
     */
    int trackInfoScrollY;
    /**
     * These strings are the text of the track info dialog (id 2). fillTrackInfo writes them,
     * onPrepareDialog hides each section whose value is null or empty, and all of them go into the
     * saved instance state, so a showing dialog keeps its text across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog to
     * pick the fetch task, and cleared when results arrive, when the asset cannot be opened, or
     * when the progress dialog is cancelled. onCreate treats a restored non-null value as a
     * pending request.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewUrl treats a uri equal to this value as not new, so no stream metadata query is made
     * for it. The value goes into the saved instance state and comes back in onCreate under the
     * same key.
     */
    volatile String lastBadUrl;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel. While this
     * flag or a pending fetch is set, onCreate loads the playlist with a max age of 0 instead of
     * one day.
     */
    boolean showingTrackInfo;

    // True if the playlist is expanded from the track resources
    private boolean playlistExpandable;

    // Automatically start playing the first track once the playlist is ready
    private boolean autoPlayPending;

    // Track to play automatically, -1 if none
    private int autoPlayTrackIndex = -1;

    // Set while this instance is being retained across a configuration change
    private boolean retainingInstance;

    // Display rotation when the activity was created
    private int displayRotation = -1;

    // Track list
    protected RecyclerView playlistRecycler;
    /**
     * Shared by saveListState, which reads the first fully visible row, and restoreListPosition,
     * which scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;

    // Refresh action item
    private MenuItem refreshMenuItem;
    /**
     * True only while a spinner start has been put off because the refresh menu item did not exist
     * yet. startRefreshAnimation sets it in that case and clears it when it attaches the spinner,
     * and onCreateOptionsMenu starts a deferred spinner once the menu exists. The flag also
     * survives recreation through the saved state.
     */
    private boolean refreshAnimating;

    // Flag: we need the refresh action item because the playlist is expandable
    private boolean needRefreshAction;

    // Current playlist
    private Playlist playlist;

    private AdHelper pendingRequest;

    // Seek bar
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText. The blink runnable and stopTitleBlink do nothing
     * until this view has been found.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setTotalTimeText, which shows the duration or 0:00.
     */
    private TextView totalTimeView;

    // Track title
    private TextView trackTitleView;

    // Play/pause buttons
    private ImageButton playButton;
    /**
     * updatePlayPauseButtons shows one of the two buttons and hides the other, so play and pause
     * occupy the same slot in the controls.
     */
    private ImageButton pauseButton;

    /**
     * -1 means unset. onCreate fills it from AppNames.getDefaultColor, and both share actions pass
     * it to AppNames.getName for their fallback text.
     */
    int appNameIndex = -1;

    // For passing information to permission check handler
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode and pendingTrackIndex carry one set-as-sound request across the
     * permission dialogs and the write-settings screen. -1 means no request; the cancel paths and
     * the completion paths reset both fields to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on the first showToast call and reused afterwards; each later message only replaces
     * the text and shows the same toast again.
     */
    private Toast toast = null;

    // Theme-dependent colors
    private int indicatorColorOn = -536870913;
    /**
     * applyThemeColors, which onCreate calls, replaces both indicator colors, so the initial
     * constant only applies before that call.
     */
    private int indicatorColorOff = -536870913;
    /**
     * Last background color other than -1 passed to onToolbarSwatchReady; it is painted behind the
     * music controls.
     */
    private int toolbarColor;

    // Audio service binding status
    private boolean serviceBound = false;
    /**
     * Set once bindService has been called for the audio service, before the connection arrives.
     * onStart checks it so it does not bind twice, playTrack sets it when it binds, and onStop
     * unbinds when either this flag or serviceBound is set.
     */
    private boolean bindRequested = false;

    // Status text (track title). Saved for changing theme.
    private String statusText;

    // Whether the ringtone, notification, alarm & share context menu items should be displayed
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags decide both whether populateContextMenu adds the matching entries and whether
     * onContextItemSelected acts on them.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // Whether the share action should be shown
    private boolean shareActionEnabled = true;

    // For blinking the elapsed time while paused
    private boolean blinkVisible = false;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it, such
     * as the dialog work in showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Audio service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Takes the service from the binder, redraws the controls, then reconciles the playlists.
        // If the service holds a non-empty playlist that isSameAs the local one, the activity
        // adopts the service's object, so both sides work on one playlist. If the service holds
        // none or an empty one, it receives the local playlist. Any pending auto-play then runs;
        // an explicit track index takes precedence over playing track 0.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the play/pause button
            refreshPlaybackUi();
            // Only a paused track of this same playlist gets the blinking time; a playing track or
            // another playlist's playback leaves the time steady.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // After this assignment playlist and the service's playlist are one object, so
                    // shuffle, repeat and current index changes made on either side are seen by
                    // the other.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        // Update the UI with the new track list
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no usable playlist yet, so it is given the local one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // Both auto-play markers are cleared after use, so a later reconnection, for
                // example after onStop and onStart, does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Auto-play the first track
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared here; audioService keeps its last value until onDestroy
            // or a new connection replaces it.
            serviceBound = false;
        }
    };

    // Audio cache service connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is told its record file and its prefetch file before the first
            // sync pass, which then compares the cache records with the playlist rows.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Set the cache files
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.prefetch("Audio274124_cache.dat");

            // Synchronize the cache states with the playlist
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With audioCacheService null, the download and delete menu actions start
            // AudioCacheService with intents instead of calling it directly.
            cacheBound = false;
            audioCacheService = null;
            pendingRequest = null;
        }
    };

    /**
     * Each run flips the elapsed time between visible and invisible, and blinkVisible holds the
     * visibility to apply on the next run. startTitleBlink and stopTitleBlink start and stop the
     * controller.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            // Until the time view has been looked up nothing toggles, so a blink started earlier
            // has no visible effect.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // For updating the progress bars
    private Runnable progressUpdater = new Runnable() {

        // Shows the service position on the seek bar and the time text and, while the service
        // reports playing, posts itself again after 1000 ms. A position of -1 is shown as 0:00.
        // Once playback stops the chain ends, and refreshPlaybackUi starts a new one.
        @Override
        public void run() {
            // Nothing updates before the service is bound, and the chain is not rescheduled from
            // here.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentSeconds = audioService.getPosition();
                if (currentSeconds != -1) {
                    seekBar.setProgress(currentSeconds);
                    setCurrentTimeText(TimeFormatter.format(currentSeconds));
                } else {
                    seekBar.setProgress(currentSeconds);
                    setCurrentTimeText("0:00");
                }
                // After onStop clears seekBar, the next run skips this block, so no further
                // callback is posted and the chain ends.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then a bracketed list of whichever of album,
     * artist and year are non-empty, joined by ", ", then a space and the uri when hasUri is true.
     * For example, title "Song", artist "A", year "1999" and no album give "Song (A, 1999)". With
     * an empty title only the uri is used, and a null item gives empty text; either way the result
     * is wrapped in R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem currentAudioItem) {
        String trackText = "";
        if (currentAudioItem != null) {
            String title = currentAudioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = currentAudioItem.album;
                String artist = currentAudioItem.artist;
                String year = currentAudioItem.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // An item with a uri gets it appended after one space, for example "Song (A) "
                // followed by the uri.
                if (currentAudioItem.hasUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentAudioItem.uri;
                }
                trackText = title;
            } else {
                // Without a title the uri alone becomes the text, or nothing when the uri is null
                // or empty.
                String name = currentAudioItem.uri;
                if ((name != null) && (name.length() > 0)) {
                    trackText = currentAudioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Second stage of setting a sound, reached once write-settings access is available. If storage
     * permission is already granted, setAsSound runs at once. Otherwise WRITE_EXTERNAL_STORAGE is
     * requested, with a rationale dialog first when the platform asks for one, and
     * onRequestPermissionsResult finishes the job using the same request code.
     */
    private void saveMediaWithPermission(int requestCode, int trackIndex) {
        // Stored first because the rationale dialog's listeners and the permission result callback
        // read them after this method has returned.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Show a rationale for requiring the permission on subsequent requests
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio274124.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        // Update is pending user response
                                        break;

                                    // default falls through into the negative case, so any button
                                    // other than OK cancels the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User chose to cancel
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog without pressing a button also clears the
                            // pending request.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Show the standard permission request dialog
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // Update is pending user response
            }
        } else {
            // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared at the end of the granted path; an unknown request code does nothing beyond
            // this reset.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * PlaylistAdapter calls this when a row is tapped. A negative index is dropped before it can
     * reach playTrack.
     */
    @Override
    public void onTrackSelected(int index) {

        // Ignore spurious calls
        if (index < 0) {
            return;
        }

        // Play selected track
        playTrack(index);

        // Analytics event
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Asks Audio274124_PlaylistManager to load the saved playlist JSON, passing maxAgeMillis as
     * MAX_AGE_MILLISECS. Callers pass DateUtils.DAY_IN_MILLIS normally and 0 when onCreate wants a
     * fresh load. The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load the playlist
        Intent intent = new Intent("devotional.kannada.songs.Audio274124.PlaylistManager.action.LOAD", null,
                this, Audio274124_PlaylistManager.class);
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME", "Audio274124_playlist.json");
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Fill the track info fields from the item and the optional stream metadata
    private void fillTrackInfo(AudioItem item, TrackResult result) {
        // result counts only when it is non-null and is not the object returned by
        // TrackResult.empty(). The != test compares references, so only that exact object selects
        // the plain branch.
        String metadata;
        if ((result != null) && (result != TrackResult.empty())) {
            String newlines = System.getProperty("line.separator");
            // A non-empty stream title goes two line separators below the item title; with a
            // separator of "\n", "Track" and "On air" become "Track\n\nOn air".
            if (result.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + newlines + newlines + result.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String status;
            // online is read as an integer flag, and any non-zero value shows the online status
            // string.
            if (result.online != 0) {
                status = getString(R.string.metadata_status_online);
            } else {
                status = getString(R.string.metadata_status_offline);
            }
            // Five lines joined by the line separator: status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, each formatted by its own string resource.
            metadata =
                    status + newlines +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newlines +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + newlines +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + newlines +
                            getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            metadata = "";
        }
        trackInfoShoutcast = metadata;
        // This method always blanks artist, album and year, so onPrepareDialog hides those
        // sections, and the dialog shows the title, the stream metadata and the description.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch finishes or is skipped. It clears the task bookkeeping at once and posts
     * the dialog work through handler, so callers need not be on the UI thread. The posted step
     * removes progress dialog 3, fills the fields, resets the scroll to the top and shows dialog
     * 2.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Done with the progress dialog
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only tints the drawable already present with the on color. SEQUENTIAL and any other
     * mode set the shuffle icon again and tint it with the off color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColorOff, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(indicatorColorOn, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColorOff, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist object, then updates
     * the indicator and the PLAYLIST_MODE preference, and shows message when it is non-empty.
     * Choosing SHUFFLE reshuffles the local list each time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        // Set new shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local playlist, or when
                // hasSameOrder reports that its order differs from the local one.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the UI indicator and selection
        updateShuffleIndicator(mode);

        // Save shuffle mode
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference to storage synchronously on the calling thread,
                // unlike apply.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the on color. OFF and ALL_TRACKS share the plain
     * repeat icon and differ only in tint: the on color for ALL_TRACKS and the off color for OFF
     * and any other mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColorOff, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColorOn, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(indicatorColorOn, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColorOff, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through setRepeatMode instead of by editing the
     * service's playlist object. The local playlist, the indicator and the REPEAT_MODE preference
     * follow, and message is shown when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the UI indicator and selection
        updateRepeatIndicator(repeatMode);

        // Save repeat mode
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * A null uri never counts as new. Any other uri is new unless it equals lastBadUrl. Only new
     * uris get a stream metadata query.
     */
    private boolean isNewUrl(String uri) {
        boolean isNew = true;
        if (uri != null) {
            if (uri.equals(lastBadUrl)) {
                isNew = false;
            }
        } else {
            isNew = false;
        }
        return isNew;
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service gives for that name. A null or empty name returns false before getFilePath is
     * called.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument. The
     * cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog mediaDialog =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, buttonClickListener)
                        .setNegativeButton(android.R.string.cancel, buttonClickListener)
                        .setOnCancelListener(onCancelListener)
                        .create();
        mediaDialog.show();
    }

    /**
     * The pause button shows only when isPlaying is true and the service plays this activity's
     * playlist; in every other case the play button shows. The buttons are looked up lazily
     * because they come from the inflated music controls.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean updatePlayPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (updatePlayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (updatePlayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First stage of setting a sound when the app may not yet write system settings. After OK, the
     * system write-settings screen for this package opens with request code 50, and
     * onActivityResult goes on to saveMediaWithPermission if access was granted. The pending
     * fields hold the request in the meantime.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:devotional.kannada.songs"));
                                startActivityForResult(intent, 50);
                                // Update is pending resumption of this activity
                                break;

                            // As in saveMediaWithPermission, default falls through, so only OK
                            // keeps the request alive.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User chose to cancel
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hand the service playlist over to the given playlist, keeping the playing track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Passes newPlaylist to the service. If the service already holds a playlist that does not
        // match the current local one, the two must be isSameAs or nothing changes. In that case
        // the playing track is located in newPlaylist and made current. Whenever the service holds
        // a playlist, newPlaylist also takes the service's playback state before it is handed over
        // with startPosition 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is kept while it still points at the
                    // service's current item; otherwise the current item is looked up in
                    // newPlaylist.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                // A lookup by uri is the second try, used when indexOf finds no
                                // match for the item itself.
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves newPlaylist's own
                    // current index as it is.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Reached both for matching playlists and after the track lookup above, so the new
                // list always reports the service's present state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A toolbarTextColor of -1 means no color was given. The on color is then taken from the
     * primary color of the theme that R.attr.toolbar_theme refers to, and keeps its previous value
     * when no such theme is set. The off color comes from that theme's secondary text color, with
     * the on color passed in, so without a toolbar theme both colors are equal. Both colors are
     * then applied to the controls.
     */
    private void applyThemeColors(int toolbarTextColor) {

        // Without an explicit color, take it from the toolbar theme
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolbarTheme));
                indicatorColorOn = toolbarTextColor;
            }
        } else {
            indicatorColorOn = toolbarTextColor;
        }

        indicatorColorOff = indicatorColorOn;

        // The "off" color of the indicators comes from the toolbar theme, if any
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColorOff = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, toolbarTheme), indicatorColorOn);
        }
        ImageView indicatorView;

        // Play & pause buttons
        indicatorView = (ImageView) findViewById(R.id.play);
        if (indicatorView != null) {
            indicatorView.setColorFilter(indicatorColorOn, PorterDuff.Mode.SRC_IN);
        }
        indicatorView = (ImageView) findViewById(R.id.pause);
        if (indicatorView != null) {
            indicatorView.setColorFilter(indicatorColorOn, PorterDuff.Mode.SRC_IN);
        }

        // Text views
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(indicatorColorOn);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(indicatorColorOn);
        }

        // Prev & Next buttons
        indicatorView = (ImageView) findViewById(R.id.prev);
        if (indicatorView != null) {
            indicatorView.setColorFilter(indicatorColorOn, PorterDuff.Mode.SRC_IN);
        }
        indicatorView = (ImageView) findViewById(R.id.next);
        if (indicatorView != null) {
            indicatorView.setColorFilter(indicatorColorOn, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle & repeat indicators
        indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            indicatorView.setColorFilter(indicatorColorOff, PorterDuff.Mode.SRC_IN);
        }
        indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            indicatorView.setColorFilter(indicatorColorOff, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(indicatorColorOn);
        }
    }

    /**
     * The checks run in order: storage mounted, playlist present,
     * valid index, not a live stream, and telephony for ringtones. getSoundTypeName throws for any
     * type other than the three RingtoneManager types.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones cannot be set on devices without telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the work. It gets the item, the playlist folder and
                    // the RingtoneManager type, and its outcome comes back as a local broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("devotional.kannada.songs.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("devotional.kannada.songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("devotional.kannada.songs.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receiver for SetRingtoneService messages
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both actions are recognised, but neither one changes the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("devotional.kannada.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone was set
            } else if ("devotional.kannada.songs.SetRingtoneService.ERROR".equals(action)) {
                // Ringtone not set
            }
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. A
     * playlist built from the name, the load mode, the current modes and this class name as id is
     * stored as the manager's current playlist first. The service is then told which arrays to
     * read and to save the result to the JSON file. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("devotional.kannada.songs.Audio274124.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio274124_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio274124/playlist_2";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getEffectiveShuffleMode();
        playlistBuilder.repeatMode = getEffectiveRepeatMode();
        playlistBuilder.id = getClass().getName();

        Audio274124_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio274124_track_files);
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio274124_track_titles);
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio274124_track_descriptions);
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio274124_track_types);
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME", "Audio274124_playlist.json");
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Makes trackIndex current in the local playlist. Only when the adapter has an item at that
     * index and audioService is set does it hand the playlist to the service and send the play
     * action with TRACK_INDEX. The cached title view is dropped so setTrackTitle looks it up
     * again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("devotional.kannada.songs.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitleView = null;
                // audioService can still be set while serviceBound is false after
                // onServiceDisconnected, so the play intent is also used to bind again; otherwise
                // the controls are redrawn at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Receiver for PlaylistManager messages
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's
         * current playlist with the effective modes, sync it into the service and redraw the list
         * and indicators. LOADED also saves the playlist back and refreshes the playback controls,
         * while EXPANDED stops the refresh spinner. NOT_LOADED falls back to expanding from the
         * resources.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("devotional.kannada.songs.Audio274124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new playlist unless it holds another one
                boolean needsSetPlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    needsSetPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loadedPlaylist = Audio274124_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh the UI
                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    savePlaylist();

                    // needsSetPlaylist is true only if audioService was non-null at the check
                    // above.
                    if (needsSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("devotional.kannada.songs.Audio274124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // With no saved playlist to load, the list is built again from the track
                // resources.
                expandPlaylist();

            } else if ("devotional.kannada.songs.Audio274124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // The service gets the new playlist unless it holds another one
                boolean needsSetPlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    needsSetPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loadedPlaylist = Audio274124_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh the UI
                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (needsSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager has no playlist to hand over.
                stopRefreshAnimation();
            } else if ("devotional.kannada.songs.Audio274124.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("devotional.kannada.songs.Audio274124.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("devotional.kannada.songs.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for AudioCacheService messages
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show the cache state, so every cache event redraws them.
            if (playlistRecycler != null && playlistRecycler.getAdapter() != null) {
                playlistRecycler.getAdapter().notifyDataSetChanged();
            }
            // A changed cache record may change a row, so the states are synchronized again
            startCacheSync();
        }
    }

    /**
     * Cancels a running sync task and starts a new one. The task redraws the list when any cache
     * record changed.
     */
    private void startCacheSync() {
        // A task that is cancelled stops its row loop at the next isCancelled check, and AsyncTask
        // does not call onPostExecute for it, so only the newest task can redraw the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = Audio274124.this;
        cacheSyncTask.execute();
    }

    /**
     * Receiver for AudioService messages
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Only broadcasts about this activity's playlist are acted on, so playback of another
         * playlist never changes these controls. STATE_CHANGED drives the buttons, the seek bar,
         * the blink and a list redraw. POSITION_CHANGED moves the seek bar.
         * NOW_PLAYING_TEXT_CHANGED and ERROR replace the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Not currently playing current playlist
                return;
            }

            if ("devotional.kannada.songs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("devotional.kannada.songs.extra.STATE");
                intent.getIntExtra("devotional.kannada.songs.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    case Playing:
                        // Sync up the pause/play button and progress bar with actual player status
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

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
                        // A real title is cleared to an empty string, while a missing title or the
                        // no_track text stays as it is.
                        if ((statusText == null) ||
                                statusText.equals(getString(R.string.no_track))) {
                            // no track is already showing
                        } else {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing already shows the pause button and the service's now-playing text
                    // before audio starts, and rewinds the seek bar and the time text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        // All other playback states
                        break;
                }

                // Redraw the list to show the new playback state
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("devotional.kannada.songs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as position 0.
                    int position = intent.getIntExtra("devotional.kannada.songs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("devotional.kannada.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("devotional.kannada.songs.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. With the service stopped, a real
                // title already on screen is replaced by an empty string instead of the new text,
                // the same as the Stopped state handling above.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText == null) ||
                                statusText.equals(getString(R.string.no_track))) {
                            // no track is already showing
                        } else {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("devotional.kannada.songs.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("devotional.kannada.songs.broadcast.ERROR".equals(action)) {
                // Only a message that is present replaces the title.
                String errorMessage = intent.getStringExtra("devotional.kannada.songs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Update the elapsed time text
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Maps the three RingtoneManager types to the display names used in setAsSound's messages.
     */
    private String getSoundTypeName(int soundType) {
        int typeStringId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(typeStringId);
    }

    /**
     * statusText is stored even when the view cannot be found, so the title goes into the saved
     * state and onCreate shows it again.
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

    /**
     * The track index becomes each item's id; the group id selects the action.
     * onContextItemSelected reads the index back from getItemId. Ringtone items appear only with
     * telephony, and track info only when the item is non-null.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int trackIndex) {
        // Group ids: 1 = ringtone, 2 = notification, 3 = alarm, 4 = share, 6 = track info
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {

                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    // Set the item title
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled) {
                    if (hasTelephony()) {
                        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }

                // Group ids: 11-13, 19 = download states, 14-18 = playback
                if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                    // Without a bound cache service the state comes from CacheItem.empty().
                    CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                    if (cacheItem.downloaded) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                    } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }
                // Pause or resume, stop and restart are offered only for the row that is current
                // in the service's playlist while it plays or is paused; any other row gets Play.
                boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    if (audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    } else {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_resume);
                    }
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_restart);
                } else {
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
                }
            }
        }
    }

    /**
     * Task that synchronizes the cache states with the playlist.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; every access to the playlist and the services goes
         * through this reference.
         */
        Audio274124 activity;

        @Override
        protected final void onCancelled() {
            // Nothing to do
        }

        /**
         * Checks each playlist row's cache record against the files on disk and, when the audio
         * service is bound, against what it is playing. The returned Boolean tells onPostExecute
         * whether any record was written. With the cache setting off, every downloaded record is
         * treated as having no file.
         */
        @Override
        protected final Object doInBackground(Object[] noParams) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean connected = CacheSettings.isPrefetchEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty() instead of the playing item.
                    AudioItem playingAudioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cachedName = item.uri;
                            boolean isCurrentItem = item.matches(playingAudioItem);
                            // Only uris the cache service already has records for are repaired;
                            // rows without one still reach the playback update below.
                            if (activity.audioCacheService.containsItem(cachedName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cachedName);
                                // A downloaded record whose file is gone, or whose cache is
                                // switched off, loses its downloaded flag. A record in the
                                // DOWNLOADED state without the flag gets it when the file exists,
                                // and goes back to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    // Downloaded file must still exist
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(cachedName, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(cachedName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cachedName, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                // Resume queued downloads; reset playing states of tracks that are not playing
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (connected && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(cachedName, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // Update the current track according to the service state
                            if (isCurrentPlaylist && isCurrentItem) {
                                // The playing row gets STREAMING or PLAYING and a paused one
                                // PAUSED; any other service state skips the row with continue and
                                // leaves its record as it is.
                                CacheItem.CacheState playbackState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                // This write sets cacheChanged on every pass that reaches the
                                // current row, so such a pass always ends in a list redraw.
                                activity.audioCacheService.setItemStatus(cachedName, playbackState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run. A downloaded record
                    // whose file is present is skipped, and records in any other state than
                    // DOWNLOADED are left alone.
                    int playlistSize = activity.playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cachedName = item.uri;
                            if (activity.audioCacheService.containsItem(cachedName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cachedName);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(cachedName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(cachedName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cachedName, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            // doInBackground returns a boolean, which autoboxes, so this cast never yields null.
            Boolean cacheChanged = (Boolean) resultObject;
            if (!isCancelled() && cacheChanged && activity.playlistRecycler != null) {
                // Update the adapter
                RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows the refresh_progress layout as the refresh item's action view; without the item, only
     * the deferred flag is set.
     */
    private void startRefreshAnimation() {
        boolean deferStart = true;
        if (refreshMenuItem != null) {
            deferStart = false;
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        refreshAnimating = deferStart;
    }

    /**
     * Removing the action view returns the refresh item to its normal display, and any deferred
     * start is dropped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Order of sources: the saved preference, the local playlist, the service, then OFF.
     * getSavedRepeatMode already yields OFF when nothing is stored, so the later sources apply
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }

        }
        return repeatMode;
    }

    /**
     * Same order of sources as the repeat mode, ending in SEQUENTIAL; the saved preference yields
     * SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        }
        return shuffleMode;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Finishes saveMediaWithPermission: codes 1 to 3 call setAsSound with the stored track index
     * when the first result is granted, and other codes go to the superclass. The pending fields
     * are cleared afterwards, whether access was granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is canceled, the grantResults array is empty
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is canceled, the grantResults array is empty
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is canceled, the grantResults array is empty
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio274124_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * setAsSound checks this first, and without mounted storage it names the sound type in its
     * message.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this reports true; from API
     * 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    // True unless the device reports no phone radio
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. When access is
     * now allowed and a request is pending, the flow moves on to the storage permission stage;
     * when access is still missing, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returning from the write settings screen
            if (canWriteSettings()) {
                if (pendingRequestCode != -1) {
                    if (pendingTrackIndex != -1) {
                        // Continue with the pending update
                        saveMediaWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Refresh the entire view, all at once
    private void refreshPlaybackUi() {
        // Looked up again on every call because onStop clears the field. With the service on this
        // playlist and a track loaded, the bar's max becomes the duration, position and total time
        // are shown, and progressUpdater starts while playing. A new change listener is attached
        // on each call. Otherwise the controls reset to 0:00 with the no_track title and the list
        // is redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is taken from the service only when no view is cached yet, or the
                    // shown title is missing or no_track, so a title already set by a broadcast
                    // stays.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentSeconds = audioService.getPosition();
                    if (currentSeconds != -1) {
                        seekBar.setProgress(currentSeconds);
                        setCurrentTimeText(TimeFormatter.format(currentSeconds));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, so the setProgress calls made by
                        // progressUpdater and the receivers never turn into seekTo calls.
                        if (fromUser) {
                            if (audioService != null) {
                                // While another playlist is playing, moving the thumb only changes
                                // the time text.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Either not bound or not playing current playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Redraw the track list
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static current slot, so the playlist is stored there
     * before the SAVE intent is sent; the outcome comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("devotional.kannada.songs.Audio274124.PlaylistManager.action.SAVE", null,
                this, Audio274124_PlaylistManager.class);
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME", "Audio274124_playlist.json");
        Audio274124_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Started for a paused track of this playlist by onServiceConnected, the playlist LOADED
     * handling and the Paused state broadcast.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Leaves the time visible after stopping, whichever phase the blink ended in; nothing happens
     * before the time view has been found.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * False without a bound service or without a playlist; otherwise isSameAs decides.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrent = false;
        if ((audioService != null) && (playlist != null)) {
            isCurrent = playlist.isSameAs(audioService.getPlaylist());
        }
        return isCurrent;
    }

    /**
     * Creates the adapter on the first call and later swaps its playlist, scrolls back to the
     * saved row, starts a cache sync, and then runs any pending auto-play. Auto-play starts only
     * when the service is stopped, or paused on another playlist, so audio already playing is not
     * interrupted.
     */
    private void refreshPlaylistView() {
        if (playlistRecycler == null) {
            return;
        }

        if (playlistRecycler.getAdapter() == null) {
            // Create the adapter
            playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio274124));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        restoreListPosition();
        // The list has arrived: its cache states are checked against the services.
        startCacheSync();

        if ((playlist != null) && (audioService != null)) {
            // The explicit index is consumed here even when it does not start playback.
            if (autoPlayTrackIndex >= 0) {
                boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                // Indicate autoplay handled
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, separate from the per-activity getPreferences file that holds the
     * list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("devotional.kannada.songs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields OFF. valueOf throws IllegalArgumentException if the stored string names
     * no RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (settings != null) {
            String repeatModeString = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return repeatMode;
    }

    /**
     * A missing key yields SEQUENTIAL. valueOf throws IllegalArgumentException if the stored
     * string names no ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode playlistMode = null;
        if (settings != null) {
            String playlistModeString = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistModeString);
        }
        return playlistMode;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = 0;
            listIndex = settings.getInt("listIndex", listIndex);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's playback state name and current index. onPause calls it, and so does the
     * refresh action before it expands the list.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Save the player state and the current track
                    if (playlist != null) {
                        String playerStateString = playlist.playbackState.name();
                        editor.putString("playerState", playerStateString);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Wires the controls, restores the track info and refresh state from a saved bundle, and reads
     * an auto-play index from a fresh launch intent. It then obtains a playlist: if the manager is
     * already loading or expanding it waits for that broadcast, otherwise an expandable playlist
     * is loaded from the saved JSON and a fixed one is built from the resources at once. Display
     * rotation and theme colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio274124_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // With setInflatedId(View.NO_ID) the inflated layout keeps the id from its own layout
            // file.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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

        // Track list
        playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
        playlistRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(layoutManager);

        if (appNameIndex == -1) {
            appNameIndex = AppNames.getDefaultColor(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A dialog that was showing and a fetch that was in progress both count as pending
            // track info; either one makes the playlist load below use a max age of 0.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys must match the ones onSaveInstanceState writes.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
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
            // Restored so that a spinner deferred before recreation starts once the new menu is
            // built.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The launch intent is read only on a fresh start, so recreating the activity does not
        // replay the AutoPlayTrack index.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false here, so only an explicit AutoPlayTrack index starts
        // playback on its own.
        autoPlayPending = false;

        if (!Audio274124_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio274124_track_types,
                    R.array.Audio274124_track_files);
            // One day, or 0 while the track info
            // dialog is showing or being fetched.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload the saved playlist; force a fresh load while track info is involved
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that is not expandable needs no round trip to the manager: it is
                // built from the four resource arrays with the effective modes and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio274124/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio274124_track_files,
                        R.array.Audio274124_track_titles,
                        R.array.Audio274124_track_descriptions,
                        R.array.Audio274124_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy its result arrives by broadcast. A fresh start still has
            // to decide whether the refresh item belongs in the menu, and a running expansion
            // shows the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio274124_track_types, R.array.Audio274124_track_files);
            }
            if (Audio274124_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdsLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info view and id 3 the indeterminate progress shown
     * during a fetch. Cancelling dialog 3 cancels the fetch and removes the dialog, so the next
     * showDialog(3) builds a fresh one through this method.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the info dialog clears showingTrackInfo, so it is no
                                // longer saved as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // With no running task the cancel leaves the bookkeeping untouched.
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2 it fills the inflated view from the trackInfo fields and shows each section
     * only when its text is non-empty. For dialog 3 it starts the fetch for pendingTrackInfoItem:
     * a RemoteInfoTask for a live stream whose uri isNewUrl accepts, an AssetInfoTask on the
     * opened file descriptor for an asset, and a StreamInfoTask on the uri for any other item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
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

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the dialog has laid out
                            // its text; before layout there is no content to scroll over.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // Live stream: read the stream metadata
                    if (isNewUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        RemoteInfoTask shoutcastTask = new RemoteInfoTask(new Audio274124TrackInfoDownloadListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackResult.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoCallback infoListener = new Audio274124TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    // Read the metadata from the bundled asset
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // An asset lives under the playlist folder when one is set, for example
                        // folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio274124TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask urlTask = new StreamInfoTask(infoListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the failure runnable is posted to the main thread.
            if (handler != null) {
                handler.post(new Audio274124TrackInfoFailedRunnable(this));
            }
        }
    }

    /**
     * Only expandable playlists are refreshed on restart. EXPANDED status triggers a new
     * expansion, SAVED a reload with the one-day age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdsLoader.refresh();
            PlaylistStatus status = Audio274124_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The row index comes from the item id and the action from the group id, both set in
     * populateContextMenu. Handled groups return true, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int listItemIndex = item.getItemId();
        if (listItemIndex != -1) {

            Intent intent;
            AudioItem audioItem;

            switch (item.getGroupId()) {
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(listItemIndex);
                        if (trackItem != null) {
                            // The item is kept in pendingTrackInfoItem for onPrepareDialog(3),
                            // which starts the fetch.
                            pendingTrackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 1: {
                    // Set as ringtone
                    if (ringtoneMenuEnabled) {
                        // Setting a sound has two stages: write-settings access first, then
                        // storage permission. Each stage carries the menu group as request code
                        // and the track index.
                        if (canWriteSettings()) {
                            saveMediaWithPermission(1, listItemIndex);
                        } else {
                            requestWriteSettings(1, listItemIndex);
                        }
                    }
                    break;
                }

                case 2: {
                    // Set as notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveMediaWithPermission(2, listItemIndex);
                        } else {
                            requestWriteSettings(2, listItemIndex);
                        }
                    }
                    break;
                }

                case 3: {
                    // Set as alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveMediaWithPermission(3, listItemIndex);
                        } else {
                            requestWriteSettings(3, listItemIndex);
                        }
                    }
                    break;
                }

                case 4: {
                    // Share
                    if (shareMenuEnabled) {
                        // Shares the row as plain text through an ACTION_SEND intent; a missing
                        // playlist or item shows an error toast instead.
                        intent = null;

                        if (playlist != null) {
                            audioItem = playlist.getItem(listItemIndex);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppNames.getName(this, appNameIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                    break;
                }

                case 11: {
                    // Download the track and play it when done
                    if (playlist != null) {
                        audioItem = playlist.getItem(listItemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            // The two PendingIntents get separate codes from RequestIdGenerator.next().
                            // With flags 0, a PendingIntent matching an existing one by intent and
                            // request code is reused and keeps its old extras. A play intent for a
                            // different track would otherwise carry the earlier TRACK_INDEX.
                            int requestCode = RequestIdGenerator.next();
                            // Besides the track index, the play intent carries the playlist id,
                            // the manager's action prefix, the title when non-empty and a
                            // PendingIntent for loading the playlist file.
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("devotional.kannada.songs.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("devotional.kannada.songs.extra.TRACK_INDEX", listItemIndex);
                            playIntent.putExtra("devotional.kannada.songs.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("devotional.kannada.songs.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("devotional.kannada.songs.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio274124_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("devotional.kannada.songs.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio274124_PlaylistManager.createLoadIntent(this,
                                    "Audio274124_playlist.json");
                            playIntent.putExtra("devotional.kannada.songs.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // With a bound cache service the download is requested directly;
                            // otherwise AudioCacheService is started with a DOWNLOAD intent that
                            // carries the same PendingIntent as AUTOPLAY_INTENT.
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    intent = new Intent("devotional.kannada.songs.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("devotional.kannada.songs.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("devotional.kannada.songs.extra.AUTOPLAY", true);
                                    intent.putExtra("devotional.kannada.songs.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }

                                // Analytics event
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    // Download the track
                    if (playlist != null) {
                        audioItem = playlist.getItem(listItemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            // Without a bound cache service the download goes through a DOWNLOAD
                            // intent with AUTOPLAY false; with one, downloadDefault is called
                            // directly.
                            if (audioCacheService == null) {
                                intent = new Intent("devotional.kannada.songs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("devotional.kannada.songs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("devotional.kannada.songs.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadDefault(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                case 13:
                    // Cancel the download
                    if (playlist != null && audioCacheService != null) {
                        // Cancelling needs the bound cache service; without it this choice does
                        // nothing.
                        audioItem = playlist.getItem(listItemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Play and resume both go through playTrack, which sends the play action for that
                // index.
                case 14:
                case 15: {
                    playTrack(listItemIndex);

                    // Analytics event
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: {
                    // Pause the track if it is the current one
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listItemIndex)) {
                        // Pause and stop act only when the row is still the current one of the
                        // service's playlist at the time the choice is made.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: {
                    // Stop the track if it is the current one
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listItemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 18: {
                    // Rewind the track
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;
                        // Restart on the current row seeks the player to 0 and zeroes the cached
                        // progress; on any other row only the cached progress is zeroed, and only
                        // with a bound cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listItemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(listItemIndex), 0);
                            }
                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(listItemIndex), 0);
                            updateList = true;
                        }

                        // Update the UI
                        if (updateList) {
                            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    // Delete the downloaded file
                    if (playlist != null) {
                        audioItem = playlist.getItem(listItemIndex);
                        if (audioItem != null) {
                            // Without a bound cache service the delete is sent as a DELETE intent
                            // to AudioCacheService.
                            if (audioCacheService == null) {
                                intent = new Intent("devotional.kannada.songs.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("devotional.kannada.songs.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the menu, pins the share item with its icon when sharing is enabled, and keeps the
     * refresh item only when needRefreshAction is set. The kept item is remembered so the spinner
     * can attach to it, and a spinner deferred earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Modify the share action item
        if (shareActionEnabled) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share item from the menu
            menu.removeItem(R.id.share);
        }

        // Keep the refresh item only when it is needed
        if (needRefreshAction) {
            // Removing the item in the other branch sets refreshMenuItem to null, so
            // startRefreshAnimation then only defers.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdsLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the references to the pending item and the service.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items. The shuffle items, and the repeat items when there is no
     * playlist, return false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean ret = true;
        switch (item.getItemId()) {
            // Share
            case R.id.share: {
                String newStatus = "";
                // Sharing prefers the service's now-playing text plus the web uri. It then falls
                // back to the playlist's current item, and finally to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        newStatus = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        String url = currentItem.uri;
                        if (newStatus.length() > 0) {
                            newStatus += " ";
                        }
                        newStatus += url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    newStatus = buildNowPlayingText(currentItem);
                }
                // Falls back to the listening_to text with the app name when nothing else produced
                // any text.
                if (newStatus.length() == 0) {
                    newStatus = getString(R.string.listening_to,
                            AppNames.getName(this, appNameIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, newStatus);

                startActivity(intent);
                break;
            }

            case R.id.refresh: {
                // The list position is saved first so refreshPlaylistView can scroll back to it
                // when the expanded playlist arrives.
                saveListState();
                expandPlaylist();

                // Analytics event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                ret = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                ret = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    ret = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    ret = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    ret = false;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // This item only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                break;
            }

            default:
                ret = false;
                break;
        }

        return ret || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu is prepared, the submenu items matching the effective modes are checked.
     * Any shuffle mode other than SEQUENTIAL checks the on item, and any repeat mode other than
     * ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int itemId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem submenuItem = subMenu.findItem(itemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem submenuItem = subMenu.findItem(itemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the list position and player state whenever the activity leaves the foreground, and
     * clears retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate restores. The dialog's scroll is read only while the dialog is
     * showing; otherwise the TrackInfoScrollY key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll value is read from the view at save time, so it reflects where the user left
        // the text.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service at most once per start cycle, binds the cache service every time,
     * registers the four receivers, and then redraws the controls from whatever state is known so
     * far.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service, if necessary
        if (!serviceBound) {
            // The first bind uses a START action with PLAYER_TYPE 0; playTrack may bind with a
            // play intent instead.
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("devotional.kannada.songs.audio.action.START", null, this, AudioService.class);
                intent.putExtra("devotional.kannada.songs.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Bind to the audio cache service
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Register the receivers
        if (audioServiceReceiver == null) {
            // The filter adds CATEGORY_DEFAULT, so a broadcast matches only when it carries no
            // categories or just this one.
            IntentFilter audioServiceFilter = new IntentFilter("devotional.kannada.songs.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("devotional.kannada.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("devotional.kannada.songs.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("devotional.kannada.songs.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("devotional.kannada.songs.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("devotional.kannada.songs.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("devotional.kannada.songs.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("devotional.kannada.songs.Audio274124.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("devotional.kannada.songs.Audio274124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("devotional.kannada.songs.Audio274124.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("devotional.kannada.songs.Audio274124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("devotional.kannada.songs.Audio274124.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("devotional.kannada.songs.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("devotional.kannada.songs.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("devotional.kannada.songs.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("devotional.kannada.songs.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("devotional.kannada.songs.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("devotional.kannada.songs.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Synchronize the UI with the service state
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the cache sync, unbinds both services, stops the blink, unregisters
     * the receivers and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable) {
            if (!Audio274124_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding that has not connected yet is undone as well.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onStart binds the cache service every time, so it is unbound even before it connected.
        unbindService(cacheServiceConnection);
        cacheBound = false;
        audioCacheService = null;
        // onServiceConnected starts the blink again for a paused track.
        stopTitleBlink();

        // Unregister the receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Dropping the cached views makes later calls look them up again, and clearing seekBar
        // ends the progressUpdater chain at its next run.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A background of -1 means no color. The text color goes to applyThemeColors either way, and
     * for -1 that method reads the toolbar theme itself.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dispatches the control buttons by view id. Play hands the playlist to the service and plays
     * its current index, or index 0 without a playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {

            // The service is given the local playlist on every press, so playback always follows
            // this activity's list.
            if (audioService != null) {
                // Ensure the service is set up with the current playlist
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null) {
                    intent.putExtra("devotional.kannada.songs.extra.TRACK_INDEX", playlist.getCurrentIndex());
                } else {
                    intent.putExtra("devotional.kannada.songs.extra.TRACK_INDEX", 0);
                }
                intent.putExtra("devotional.kannada.songs.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Analytics event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {

            if (audioService != null) {
                // Pause the player
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                // Stop the player
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.prev) {

            // Previous and next go to the service only while it plays this playlist. Otherwise
            // they move the local current index and redraw the highlighted row, or show an error
            // toast without a playlist.
            if (isPlayingCurrentPlaylist()) {
                // Move to the previous track
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    // Force a redraw of the highlighted item
                    adapter.notifyDataSetChanged();
                }
            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {

            if (isPlayingCurrentPlaylist()) {
                // Move to the next track
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    // Force a redraw of the highlighted item
                    adapter.notifyDataSetChanged();
                }
            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {

            // Toggle shuffle mode
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast each time.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {

            // Change repeat mode: Off -> One -> All -> Off...
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }
}
