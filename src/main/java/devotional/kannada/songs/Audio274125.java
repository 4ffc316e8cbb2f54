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
import android.content.res.AssetManager;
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
 * Audio player screen for one fixed playlist built from the Audio274125 resource arrays. It binds
 * to AudioService for playback and uses AudioCacheService for downloads. It drives the service's
 * transport controls only while the service holds a playlist that isSameAs with this one.
 * Otherwise previous and next move only the local cursor.
 */
public class Audio274125 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuPopulator {

    /**
     * The three REQUEST_SET_* values serve twice: as the request code passed to
     * ActivityCompat.requestPermissions and as the action code stored in pendingRequestCode.
     * onRequestPermissionsResult switches on them, so each must stay distinct and must differ from
     * REQUEST_CODE_WRITE_SETTINGS.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened through startActivityForResult.
     * onActivityResult recognises the return by this value and then resumes the parked action.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog mechanism.
     * DIALOG_GETTING_TRACK_INFO is the progress spinner shown while metadata is fetched, and
     * DIALOG_TRACK_INFO is the dialog that shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The CONTEXT_MENU_* values become menu group ids in populateContextMenu, and the track index
     * becomes the item id. onContextItemSelected switches on getGroupId, so every value here must
     * be unique.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_SHOW_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_ADD_QUEUED_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_ADD_QUEUED = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_CACHE_DELETE = 19;

    /**
     * Shared by every instance. isParentReachable asks it whether the parent screen named by the
     * resource array can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker =
            new AndromoActivity.ActivityHelper();

    /*
     * Instance variables (not part of instance state)
     */

    private static boolean isFirstRun = true;

    /**
     * Obtained in onCreate. onStart registers all four receivers on it, and onStop unregisters
     * them, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A receiver field is null exactly when its receiver is not registered. onStart registers a
     * receiver only if its field is null, and onStop nulls the field after unregistering it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private int displayRotation = -1;

    /**
     * Stays -1 until onCreate fills it from AppNames.getDefaultColor.
     */
    int themeId = -1;
    /**
     * Track to start automatically. It is read from the "AutoPlayTrack" launch extra only on a
     * fresh creation, then consumed by refreshPlaylistView or onServiceConnected, whichever first
     * finds both a playlist and a bound service, and reset to -1 there.
     */
    private int autoPlayIndex = -1;
    /**
     * onCreate sets this to false. When true, track 0 is played at the same two points that
     * consume autoPlayIndex.
     */
    private boolean autoPlayFirst;

    /**
     * Looked up in onCreate. Several methods call getAdapter on it without a null check, so they
     * depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainingConfig;
    /**
     * True between the bindService call for AudioService and the matching connection. Together
     * with serviceBound it keeps onStart from binding twice, and it lets onStop undo a bind that
     * has not connected yet.
     */
    private boolean bindRequested = false;
    /**
     * Inflated each time DIALOG_TRACK_INFO is created. onPrepareDialog fills its fields, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Set only from a real palette value in onToolbarSwatchReady, where it also becomes the
     * background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Taken from the binder's serviceRef in onServiceConnected. It stays null until then and is
     * cleared in onDestroy, which is why nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean serviceBound = false;
    /**
     * Set on connect and cleared on disconnect or in onStop. Code that talks to the cache service
     * tests audioCacheService itself rather than this flag.
     */
    private boolean cacheServiceBound;
    /**
     * These four feature switches start true and are never reassigned in this class. They decide
     * which context menu entries are added and whether the matching action runs when one is
     * chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * The activity's own track list. It is replaced by the service's instance in
     * onServiceConnected when the two are isSameAs, and by the manager's list on PLAYLIST_LOADED
     * or PLAYLIST_EXPANDED.
     */
    private Playlist playlist;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Ringtone, notification or alarm action held across the permission dialogs.
     * pendingRequestCode is one of the REQUEST_SET_* codes and pendingTrackIndex holds the track
     * index. -1 in either means nothing is pending.
     */
    private int pendingTrackIndex = -1;
    private int pendingRequestCode = -1;
    /**
     * Computed by Playlist.isExpandable over the track types and files arrays, or restored from
     * saved state. When true, the track list arrives through the playlist manager service instead
     * of being built directly in onCreate.
     */
    private boolean playlistExpandable;
    private boolean textBlinkVisible = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It is saved and restored with
     * the instance state.
     */
    private boolean refreshNeeded;
    /**
     * Non-null only after onCreateOptionsMenu has kept the refresh entry. startRefreshAnimation
     * and stopRefreshAnimation need it to set or clear the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that arrived before the menu existed. onCreateOptionsMenu then
     * starts the spinner and startRefreshAnimation clears the flag.
     */
    private boolean progressPending;

    /**
     * Created with the field initializers while the activity is constructed, so it is tied to that
     * thread's looper. Track-info results are posted through it before they touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Background pass that brings every cached track record in line with the files on disk and,
     * while the service plays this playlist, with the live playback state. doInBackground returns
     * whether any record changed, and onPostExecute redraws the list only in that case.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Assigned by startCacheSync before execute. The background thread reads the activity's
         * playlist and service references through it.
         */
        Audio274125 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Becomes true as soon as one record is rewritten. That single flag is the whole
            // result handed to onPostExecute.
            boolean changed = false;

            // With no playlist or no bound cache service there is nothing to check, and the pass
            // returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per pass, so a change made during a pass takes
                // effect on the next one.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean isQueuedDownloadEnabled = CacheSettings.isPrefetchEnabled();

                // Two loops follow. The first also syncs playback states against the audio
                // service. The second, used while no service is bound, does only the file checks.
                if (activity.audioService != null) {
                    // Determine if the current playlist is active
                    boolean isActive = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());

                    // When the service plays another playlist, an empty item stands in so that
                    // matches has something to compare. isCurrentItem is acted on only together
                    // with isActive.
                    AudioItem currentItem = isActive
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // Check each track in playlist
                    int size = activity.playlist.size();

                    for (int i = 0; i < size; i++) {
                        // startCacheSync cancels a running pass before starting a new one. This
                        // check ends the superseded loop early, and any records it already rewrote
                        // keep their new state.
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            // Only URIs the cache service already holds a record for are checked.
                            // Tracks it has never seen are left alone.
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A pinned item keeps its downloaded mark only while its file
                                // exists. The existence check runs only when caching is
                                // enabled; with it disabled, hasExistingFile is false and the item
                                // is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean hasExistingFile =
                                            cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName))
                                            .exists();

                                    if (!hasExistingFile) {
                                        // Mark as not downloaded
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED item is either promoted to
                                    // downloaded-pinned when its file exists or reset to NONE. The
                                    // same caching condition gates the file check, and the row
                                    // is redrawn in both cases.
                                    boolean fileExists =
                                            cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName))
                                                    .exists();

                                    if (fileExists) {
                                        // File still exists, change to "downloaded-pinned"
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        // File does not exist, reset cached state
                                        activity.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true; // Redraw this row
                                }

                                // The queue and active-state checks below use the state read from
                                // cacheItem here. Example: with prefetch on, a downloadable,
                                // non-live QUEUED track is handed to downloadDefault on each pass,
                                // and a PLAYING or STREAMING record for a track that is not the
                                // service's current one becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;

                                if (isQueuedDownloadEnabled &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    // Live streams and items that are not downloadable are never
                                    // queued, even when their record says QUEUED.
                                    if (item.isDownloadable() && ! item.source.isLiveStream()) {
                                        // Add track to download queue
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (! isActive || ! isCurrentItem)) {
                                    // An active state is set but this track is not playing
                                    activity.audioCacheService
                                            .setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true; // Redraw this row
                                }
                            }

                            // Only the service's current track on this playlist takes its state
                            // from the service. When the service is neither playing nor paused,
                            // the record is left as it is.
                            if (isActive && isCurrentItem) {
                                // Sync state of the current item with the audio service
                                CacheItem.CacheState successState = null;

                                // Example: if the service is playing and isStreaming reports true,
                                // the record becomes STREAMING. If it is playing from a file, the
                                // record becomes PLAYING. If it is paused, the record becomes
                                // PAUSED.
                                if (activity.audioService.isPlaying()) {
                                    successState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    successState = CacheItem.CacheState.PAUSED;
                                }

                                if (successState != null) {
                                    activity.audioCacheService.setItemStatus(url, successState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, no active state to check
                    int size = activity.playlist.size();

                    // Same file reconciliation as above, but with no audio service bound no
                    // PLAYING, STREAMING or PAUSED state is set or reset in this loop.
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.downloaded) {
                                    boolean hasExistingFile =
                                            cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName))
                                                    .exists();

                                    if (! hasExistingFile) {
                                        // Mark as not downloaded
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                            cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName))
                                                    .exists();

                                    if (fileExists) {
                                        // File still exists, change to "downloaded-pinned"
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        // File does not exist, reset cached state
                                        activity.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean, and onPostExecute casts it back.
            return changed;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The cast holds because doInBackground returns only a boolean.
            Boolean changed = (Boolean) o;

            // A cancelled pass never redraws. Its replacement will call notifyDataSetChanged
            // itself if it changes anything.
            if (! isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() { }
    }

    /**
     * Restarted by startCacheSync; cancelled and cleared in onStop.
     */
    private Audio274125.PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Cancels a running cache sync and starts a new pass.
     */
    private void startCacheSync() {
        // cancel(true) may interrupt the worker thread. Because onPostExecute checks isCancelled,
        // the old pass's result is discarded, and only one pass at a time can redraw the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }

        // An AsyncTask instance can be executed only once, so each pass needs a fresh object.
        cacheSyncTask = new PlaylistCacheSyncTask();
        cacheSyncTask.activity = Audio274125.this;
        cacheSyncTask.execute();
    }



    /*
     * Instance variables (part of instance state)
     */

    int trackInfoScrollY;
    /**
     * The dialog text is filled by showTrackInfoInline and saved and restored through the instance
     * state, so an open track info dialog survives recreation with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), cleared when a result is shown or the fetch is
     * cancelled, and saved as a Parcelable so onCreate can resume the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The time and title views are looked up lazily by their setters. trackTitleView and seekBar
     * are nulled in onStop and found again on next use.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The running metadata task. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared in showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Play and pause share one spot. updatePlayPauseButtons shows exactly one of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up again in each updatePlayerUi call. Nulling it in onStop ends the progressUpdater
     * chain, because the runnable posts itself again only when seekBar is non-null.
     */
    private SeekBar seekBar;
    /**
     * Both colors are replaced by applyThemeColors during onCreate, and again when
     * onToolbarSwatchReady reports a toolbar swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private AdHelper lastServiceTask;
    /**
     * Compared by hasNewFailure and carried across recreation under its bundle key in
     * onSaveInstanceState and onCreate.
     */
    volatile String lastFailedUrl;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel
     * listeners clear it, and onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The last text passed to setTrackTitle. It is kept even when the view is missing, so it can
     * be saved, restored and compared with the no_track string.
     */
    private String statusText;
    /**
     * A single Toast is reused, so rapid mode changes replace the shown text instead of queuing
     * one toast each.
     */
    private Toast statusToast = null;

    /**
     * Connection for AudioService. On connect it syncs the playlists, performs any pending
     * auto-play and refreshes the controls, in that order.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service exposes itself through the app's ServiceBinder. If serviceRef no longer
            // holds the instance, get returns null, and the null checks that follow cover that
            // case.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Ensure current and total times, title are correct
            updatePlayerUi();

            // If the service is already paused on this playlist when the screen binds, the time
            // display starts blinking at once, just as a Paused broadcast would make it.
            if (audioService != null && isPlaylistActive() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            // Playlist sync and auto-play need both objects. If the playlist has not arrived yet,
            // PlaylistManagerReceiver hands it over later.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A service with no tracks adopts this playlist. Autostart is switched off, so
                // binding alone does not begin playback.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // Consumes auto-play that refreshPlaylistView could not start. Example: a launch
                // with AutoPlayTrack=3 builds the playlist in onCreate before onStart binds, so
                // refreshPlaylistView sees no service and track 3 starts here instead.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators are refreshed here because getShuffleMode and getRepeatMode may fall back
            // to the service's values once it is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. A cache sync pass starts as soon as it connects.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder pattern as the audio service. The cast assumes the cache service returns
            // a ServiceBinder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Both file calls run before startCacheSync, so the first pass already works against
            // the files named here.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.prefetch("Audio274125_cache.dat");

            // A pass needs audioCacheService, so it is started here rather than from onStart.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With audioCacheService null, the menu actions fall back to start-command intents,
            // and sync passes return without changes.
            cacheServiceBound = false;
            lastServiceTask = null;
            audioCacheService = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible, so successive runs make
     * it blink. It is started for a paused track, and stopBlinking halts it and leaves the view
     * visible.
     */
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = ! textBlinkVisible;
            }
        }
    });

    /**
     * Reposts itself once per second through the seek bar while the service reports playing. The
     * chain ends when playback stops, the service reference is null or seekBar has been nulled.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 means the service has no position. ProgressBar clamps the negative
                    // progress to 0, and the label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Posting on the seek bar runs the next tick on the UI thread one second
                    // later, and only while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio274125_activity_title);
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

    /**
     * Receives a toolbar swatch from the base activity. A palette of -1 means no swatch, and the
     * controls bar keeps its background.
     */
    @Override
    protected void onToolbarSwatchReady(int palette, int text) {
        if (palette != -1) {
            toolbarColor = palette;

            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The text color goes to applyThemeColors even without a palette. A text value of -1 there
        // falls back to the toolbar theme.
        applyThemeColors(text);
    }

    /**
     * Validates a set-as-sound request and hands it to SetRingtoneService. Each failed check shows
     * a toast: storage not mounted, no playlist, bad index, a live stream, or a ringtone on a
     * device without a phone radio. type is one of the RingtoneManager TYPE_* constants.
     */
    private void setSystemSound(final int position, final int type) {
        if (isExternalStorageMounted()) {
            final Playlist currentPlaylist = this.playlist;

            if (currentPlaylist != null) {
                AudioItem item = null;

                // An out-of-range index leaves item null and shows the could-not-get-item toast.
                // Example: -1 after the pending fields were cleared.
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                }

                if (item != null) {
                    // A live stream has no fixed file to install as a sound, so it is refused with
                    // a message that names the sound type.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones are rejected on devices without a phone radio.
                    if (! hasTelephony() &&
                            type == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Item, playlist folder and type go to the service as extras. Its outcome
                    // comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("devotional.kannada.songs.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("devotional.kannada.songs.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("devotional.kannada.songs.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to the localized word used in the refusal toasts. Example:
     * TYPE_ALARM gives the alarm_sound string.
     */
    private String getSoundTypeName(int type) {
        int resourceId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            // Any other type throws IllegalArgumentException, so callers pass only the three
            // supported constants.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF when the key is absent. It returns null only
     * when the preferences object is null. A stored string that is not a RepeatMode name makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences sharedPreferences = getAudioPreferences();

        Playlist.RepeatMode repeatMode;

        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        return repeatMode;
    }

    /**
     * Same as loadSavedRepeatMode for the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences sharedPreferences = getAudioPreferences();

        Playlist.ShuffleMode mode;

        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }

        return mode;
    }

    /**
     * True for a non-null url that differs from lastFailedUrl. Example: with lastFailedUrl "x",
     * the url "y" gives true and "x" gives false, so onPrepareDialog shows empty info instead of
     * fetching again a stream that already failed.
     */
    private boolean hasNewFailure(String url) {
        return url != null && ! url.equals(lastFailedUrl);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String text,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        AlertDialog dialog = builder
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount is treated as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Runs a ringtone, notification or alarm action for the track at trackIndex once storage
     * permission is present. Without permission the action is parked in the pending fields and
     * resumed by onRequestPermissionsResult, with actionCode as the request code. With permission
     * it runs at once and the pending fields are cleared.
     */
    private void requestFileSaveAction(final int actionCode, final int trackIndex) {
        // Stored before any prompt, so the rationale dialog and onRequestPermissionsResult can
        // tell which action and track to resume.
        pendingRequestCode = actionCode;
        pendingTrackIndex = trackIndex;

        // WRITE_EXTERNAL_STORAGE is required here before SetRingtoneService is started with the
        // item.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale is shown when the system reports that the user has denied the
            // permission before. OK then raises the system prompt with the parked action code, and
            // any other choice clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Show the external storage permission request
                                        ActivityCompat.requestPermissions(
                                                Audio274125.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Show the external storage permission request
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionCode);
            }
        } else {
            // Permission is already held, so the action runs now. An unknown code does nothing.
            switch (actionCode) {
                case REQUEST_SET_RINGTONE:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared after running, so a later permission result cannot run the same action a
            // second time.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * On API 23 and later, changing system sounds needs the write-settings grant, which the user
     * gives on a system screen. This parks the action, asks for confirmation and opens that
     * screen, and onActivityResult resumes through requestFileSaveAction if the grant now holds.
     */
    private void requestWriteSettingsPermission(final int actionCode, final int trackIndex) {
        pendingRequestCode = actionCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Show the write settings permission request
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens this app's own entry in the write-settings
                                // screen. It must match the application id.
                                intent.setData(Uri.parse("package:devotional.kannada.songs"));

                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * This file holds the saved shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("devotional.kannada.songs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * SHUFFLE tints the icon with primaryColor and keeps its current drawable. SEQUENTIAL resets
     * the drawable and tints it with secondaryColor. Any other value takes the default branch,
     * which tints and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color;

            switch (shuffleMode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF is tinted with secondaryColor, while ALL_TRACKS and ONE_TRACK are tinted with
     * primaryColor. ONE_TRACK alone uses the repeat-one drawable.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The theme color filter set here is replaced by the primaryColor filter
                    // applied after the switch.
                    indicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    color = primaryColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                // If not matched above, not active
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return; // Make sure not to set color again
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Order of precedence: saved preference, local playlist, service, then OFF. With preferences
     * available the saved value or its OFF default is returned, so the later fallbacks apply only
     * when getAudioPreferences yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same precedence as getRepeatMode for shuffle, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Scrolls to the row saved by saveListState in this activity's own preferences, or to row 0
     * when nothing was saved. It does nothing before layoutManager exists.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Persists the first fully visible row together with the playlist's playback state name and
     * current index. It is called from onPause and before a refresh, so the list position survives
     * a new track list.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is completely visible, for example on an empty list, and is stored
            // as 0.
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);

            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());

                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so restoreListPosition can read the value at
                    // once.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the current playlist, restores the scroll position, restarts cache sync and then
     * consumes any pending auto-play. It runs once from onCreate for a fixed playlist and again on
     * each PLAYLIST_LOADED or PLAYLIST_EXPANDED.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        // The adapter is created only once. Later calls swap the playlist into it, so row views
        // and the listeners passed as this are kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio274125));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restored after the data is set, so the saved index refers to the new rows.
        restoreListPosition();
        // The list has arrived: its cache states are checked against the services.
        startCacheSync();

        // Without a bound service the auto-play fields stay set, and onServiceConnected consumes
        // them later.
        if (playlist != null && audioService != null) {
            boolean same;

            if (autoPlayIndex >= 0) {
                same = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play starts only if the service is stopped, or paused on a different
                // playlist; a pause on this same playlist is left alone. autoPlayIndex is cleared
                // either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! same)) {

                    playTrackAt(autoPlayIndex);
                }

                autoPlayIndex = -1;
            } else if (autoPlayFirst){
                same = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! same)) {

                    playTrackAt(0);
                }
            } else {
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * When the screen comes back from being stopped, an expandable playlist is refreshed according
     * to the manager's status. EXPANDED triggers a new expansion, SAVED triggers a load of the
     * saved file, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdsLoader.refresh();

            PlaylistStatus playlistState =
                    Audio274125_PlaylistManager.getStatus(this);

            // Expanding rebuilds the list from the track arrays and saves the result, so the shown
            // list is rebuilt on return.
            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistState == PlaylistStatus.SAVED) {
                // DAY_IN_MILLIS is 86,400,000 ms and is passed as the maximum age of the saved
                // playlist file.
                loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata fetch still in flight and drops the pending item before the
        // activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // Only the reference is dropped here. onStop has already unbound the service.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. Then it
     * stops the cache sync, unbinds the audio and cache services and unregisters every receiver
     * that onStart registered.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so a save does not start on
        // top of work that will write the file anyway.
        if (playlistExpandable &&
                ! Audio274125_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylist();
        }

        // Abort cache sync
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
        cacheServiceBound = false;
        audioCacheService = null;
        // onServiceConnected starts the blink again for a paused track.
        stopBlinking();

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Nulled so the next use looks the views up again. A null seekBar also ends the
        // progressUpdater chain.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending, so a refresh still in progress does not restart the spinner
        // when the menu is rebuilt.
        stopRefreshAnimation();
    }

    /**
     * Saves the track info dialog content, the pending fetch item, the failed-URL marker, the menu
     * flags and the status text. The key strings must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // Saved even when null, so a recreated activity does not inherit a stale value.
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog only while it shows. Otherwise no value
        // is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view =
                    trackInfoView.findViewById(R.id.scrollview);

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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Called once per id until removeDialog discards the instance. The progress dialog is removed
     * after each fetch and so is recreated every time, while the track info dialog is reused.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Indeterminate spinner. The fetch itself starts in onPrepareDialog, which runs on
            // every showDialog call.
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the fetch and forgets the item. The dialog
                        // is removed only when a task was running, so a later show builds a fresh
                        // one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach the
            // dialog's fields and scroll view.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                dialog = builder
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For the progress id it starts a metadata fetch for
     * pendingTrackInfoItem, and for the info id it copies the saved strings into the view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                // Set by the context menu's info entry or restored in onCreate from the saved
                // Parcelable.
                final AudioItem item = pendingTrackInfoItem;

                if (item != null) {
                    // The ID3 result arrives through TrackInfoCallbackListener and the live-stream
                    // status through TrackDownloadListener.
                    TrackInfoCallback listener = new TrackInfoCallbackListener(this, item);

                    // Live streams use RemoteInfoTask unless this URL already failed, in which case
                    // the dialog opens with an empty status. Local items are read from the app's
                    // assets with AssetInfoTask, and everything else goes to StreamInfoTask.
                    if (item.source.isLiveStream()) {
                        if (hasNewFailure(item.uri)) {
                            pendingTrackInfoItem = item;

                            // The stream URL is the task's only parameter. Its result reaches
                            // showTrackInfo through the listener.
                            trackInfoTask = new RemoteInfoTask(new TrackDownloadListener(this, item));
                            //noinspection unchecked
                            trackInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;

                        if (item.isAsset()) {
                            trackInfoTask = new AssetInfoTask(listener);

                            AssetManager assetManager = getAssets();

                            try {
                                String url = item.uri;
                                // Assets are opened by their path under the playlist folder.
                                // Example: folder "songs" and uri "a.mp3" give "songs/a.mp3",
                                // while a null or empty folder uses the uri unchanged.
                                String folder = playlist.folder;
                                String fullPath = url;

                                if (folder != null && !"".equals(folder)) {
                                    fullPath = folder + "/" + url;
                                }

                                //noinspection unchecked
                                trackInfoTask.execute(new AssetFileDescriptor[]{assetManager.openFd(fullPath)});
                            } catch (IOException e) {
                                // A missing asset clears the fetch state and shows the item's own
                                // info through EmptyTrackInfoTask.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new EmptyTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            trackInfoTask = new StreamInfoTask(listener);
                            //noinspection unchecked
                            trackInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // There is no item to fetch, for example after recreation without a saved
                    // item. The dialog is removed, with a toast, in a posted runnable that runs
                    // after this prepare call has returned.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }

                break;
            }
            case DIALOG_TRACK_INFO: {
                // The view is filled only while the dialog is meant to show. The same rule is
                // applied to artist, album, year, the stream status and the description.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText =
                                (TextView) trackInfoView.findViewById(R.id.title_text);

                        if (titleText != null) {
                            String title;

                            // An empty or missing title shows the track_has_no_title string
                            // instead.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                title = trackInfoTitle;
                            } else {
                                title = getString(R.string.track_has_no_title);
                            }

                            titleText.setText(title);
                        }

                        View artistHeading, artistLine;

                        artistHeading = trackInfoView
                                .findViewById(R.id.artist_heading);
                        artistLine = trackInfoView.findViewById(R.id.artist_line);
                        final TextView artistText = (TextView)
                                trackInfoView.findViewById(R.id.artist_text);

                        // Each section's heading, divider line and text are all made VISIBLE when
                        // the value is non-empty and all GONE otherwise, so an empty section
                        // leaves no gap.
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

                        View albumHeading, albumLine;

                        albumHeading = trackInfoView
                                .findViewById(R.id.album_heading);
                        albumLine = trackInfoView.findViewById(R.id.album_line);
                        final TextView albumText = (TextView)
                                trackInfoView.findViewById(R.id.album_text);

                        // Album section, with the same show-or-collapse rule as the artist.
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

                        View yearHeading, yearLine;

                        yearHeading = trackInfoView
                                .findViewById(R.id.year_heading);
                        yearLine = trackInfoView.findViewById(R.id.year_line);
                        final TextView yearText = (TextView)
                                trackInfoView.findViewById(R.id.year_text);

                        // Year section, with the same show-or-collapse rule.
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

                        View shoutcastHeading, shoutcastLine;

                        shoutcastHeading = trackInfoView
                                .findViewById(R.id.shoutcast_heading);
                        shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView shoutcastText = (TextView)
                                trackInfoView.findViewById(R.id.shoutcast_text);

                        // The stream status block built by showTrackInfoInline, with the same
                        // show-or-collapse rule.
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

                        View description = trackInfoView
                                .findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionText = (TextView)
                                trackInfoView.findViewById(R.id.description_text);

                        // The description is the only section that also restores the saved scroll
                        // offset.
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (description != null) {
                                description.setVisibility(View.VISIBLE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }

                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null) {
                                    // Scrolling is posted so it runs after layout. Before layout
                                    // the content height is unknown and the offset would be
                                    // clamped to 0.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (description != null) {
                                description.setVisibility(View.GONE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }

                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Called when a fetch finishes. It clears the fetch state at once, then posts the dialog
     * switch to the handler: remove the spinner, build the text, reset the scroll, set the flag
     * and show the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackResult status) {
        // Done with the task once the track info dialog is shown
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    showTrackInfoInline(item, status);

                    // A new result starts at the top. A saved offset applies only when the dialog
                    // is rebuilt after recreation.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewFailure(item.uri);
                }
            });
        }
    }

    /**
     * Fills the six trackInfo* fields from the item and an optional stream status. Without a
     * status, only the item's title and description are used.
     */
    private void showTrackInfoInline(AudioItem item, TrackResult status) {
        String title, artist, album, year, shoutcast, description;

        // A status that is the TrackResult.empty() instance counts as no status.
        if (status != null && status != TrackResult.empty()) {
            String newline = System.getProperty("line.separator");

            String streamTitle = status.getStreamTitle();

            // Example: item title "Radio One" with stream title "Song" gives "Radio One", two line
            // separators, then "Song". An empty stream title leaves just "Radio One".
            title = streamTitle.length() > 0
                    ? item.title + newline + newline + status.getStreamTitle()
                    : item.title;

            artist = "";
            album = "";
            year = "";

            // Five lines, each ended by the line separator except the last: online or offline,
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = getString(status.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners,
                    status.currentListeners, status.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners,
                    status.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners,
                    status.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, status.bitrate);
        } else {
            title = item.title;
            artist = "";
            album = "";
            year = "";
            shoutcast = "";
        }

        // The description always comes from the item, with or without a stream status.
        description = item.description;

        trackInfoTitle = title;
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = description;
    }

    /**
     * The group id selects the action and the item id is the track index, as set in
     * populateContextMenu. A -1 id or an unknown group falls through to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every handled group, including one whose action did nothing, returns true below.
        if (id != -1) {
            int menuType = item.getGroupId();

            switch (menuType) {
                case CONTEXT_MENU_SHOW_INFO: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null) {
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_RINGTONE: {
                    if (ringtoneEnabled) {
                        // The write-settings grant is checked first and storage access second.
                        // Example on API 23 and later without the grant: confirm dialog, settings
                        // screen, onActivityResult, requestFileSaveAction, an optional storage
                        // prompt, then setSystemSound.
                        if (canWriteSettings()) {
                            requestFileSaveAction(REQUEST_SET_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestFileSaveAction(REQUEST_SET_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, id);
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestFileSaveAction(REQUEST_SET_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, id);
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_SHARE: {
                    if (shareEnabled) {
                        Intent intent = null;

                        // Shares a plain-text line built by getNowPlayingText for the chosen
                        // track, sent as an ACTION_SEND intent.
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);

                            if (selectedItem != null) {
                                String nowPlayingText = getNowPlayingText(selectedItem);

                                if (nowPlayingText.length() == 0) {
                                    String appName =
                                            AppNames.getName(this, themeId);

                                    nowPlayingText = getString(
                                            R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

                // Play and resume both restart the track through playTrackAt, which sends the
                // service a play action for that index.
                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_RESUME: {
                    playTrackAt(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case CONTEXT_MENU_PAUSE: {
                    if (audioService != null && playlist != null) {
                        // Pause is sent only when the service holds this playlist and the chosen
                        // track is its current one. Otherwise the choice is silently ignored.
                        boolean canChange =
                                playlist.isSameAs(audioService.getPlaylist());

                        if (canChange) {
                            canChange = playlist.isCurrentIndex(id);
                        }

                        if (canChange) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean canChange =
                                playlist.isSameAs(audioService.getPlaylist());

                        if (canChange) {
                            canChange = playlist.isCurrentIndex(id);
                        }

                        if (canChange) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                // Restart depends on whether the track is current. For the current track the
                // service seeks to 0 and the cached progress is zeroed. For any other track only
                // the cached progress is zeroed, which needs a bound cache service, and without
                // one nothing changes and no redraw happens.
                case CONTEXT_MENU_RESTART: {
                    if (audioService != null && playlist != null) {
                        boolean canChange =
                                playlist.isSameAs(audioService.getPlaylist());

                        if (canChange) {
                            canChange = playlist.isCurrentIndex(id);
                        }

                        boolean notify = true;

                        if (canChange) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            // Progress is zeroed in the cache record as well, so the row and a
                            // later resume both start from the beginning.
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            }
                        } else {
                            // A track that is not playing has only its stored progress reset.
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            } else {
                                notify = false;
                            }
                        }

                        if (notify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Downloads the track and arranges for it to play afterwards. A PendingIntent for
                // the service's PLAY action is built with track index, playlist id, manager prefix
                // and title, and handed to the cache service with the download request.
                case CONTEXT_MENU_CACHE_ADD_QUEUED_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable() && ! selectedItem.source.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code. PendingIntent
                                // matching ignores extras, so reusing a code with an equal intent
                                // and flags 0 would return an earlier PendingIntent with its old
                                // track index.
                                int requestCode = RequestIdGenerator.next();
                                Playlist currentPlaylist = playlist;

                                String title = selectedItem.title;

                                // An explicit intent to AudioService. PLAYER_TYPE 0 matches the
                                // value used when binding in onStart.
                                Intent playIntent = new Intent(
                                        "devotional.kannada.songs.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                playIntent.putExtra("devotional.kannada.songs.extra.TRACK_INDEX", id);
                                playIntent.putExtra("devotional.kannada.songs.extra.PLAYER_TYPE", 0);

                                if (currentPlaylist != null) {
                                    playIntent.putExtra("devotional.kannada.songs.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("devotional.kannada.songs.extra.PLAYLIST_MANAGER_PREFIX", Audio274125_PlaylistManager.getActionPrefix());

                                if (title != null && ! title.isEmpty()) {
                                    playIntent.putExtra("devotional.kannada.songs.extra.TITLE", title);
                                }

                                // A nested PendingIntent that makes the manager load this screen's
                                // saved playlist file. It travels as an extra of the play intent.
                                Intent loadIntent = Audio274125_PlaylistManager.createLoadIntent(this, "Audio274125_playlist.json");

                                PendingIntent loadPendingIntent = PendingIntent.getService(
                                        this,
                                        RequestIdGenerator.next(),
                                        loadIntent,
                                        0);

                                playIntent.putExtra("devotional.kannada.songs.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                PendingIntent pendingIntent =
                                        PendingIntent.getService(this, requestCode, playIntent, 0);

                                // A null PendingIntent stops the request with an error toast, and
                                // no download starts.
                                if (pendingIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                } else {
                                    // A bound service is called directly. Otherwise a DOWNLOAD
                                    // start command carries the same URI and PendingIntent, so the
                                    // download still happens while unbound.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent intent = new Intent(
                                                "devotional.kannada.songs.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("devotional.kannada.songs.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("devotional.kannada.songs.extra.AUTOPLAY", true);
                                        intent.putExtra("devotional.kannada.songs.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }

                    break;
                }

                // Queues the download without playback. It uses the same direct-call-or-intent
                // fallback as download-and-play.
                case CONTEXT_MENU_CACHE_ADD_QUEUED: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable() && ! selectedItem.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadDefault(selectedItem.uri);
                                } else {
                                    Intent intent = new Intent(
                                            "devotional.kannada.songs.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("devotional.kannada.songs.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("devotional.kannada.songs.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }

                    break;
                }

                // Deletes the cached file, through the bound service or a DELETE start command.
                case CONTEXT_MENU_CACHE_DELETE: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "devotional.kannada.songs.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("devotional.kannada.songs.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound service. There is no intent fallback, so with the
                // service unbound the choice does nothing.
                case CONTEXT_MENU_CACHE_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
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
     * Inflates the options menu, pins the share action as always shown, and keeps the refresh
     * entry only when refreshNeeded is true. A spinner requested earlier is started once the
     * refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Removing the item when sharing is off keeps the inflated menu from showing it.
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);

            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Make sure no share action
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured before startRefreshAnimation, which needs it to attach the
        // spinner.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            // Make sure no refresh action
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A delayed ad load also refills the content ad area below the list.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdsLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Hands the current playlist to the manager through its static holder, then asks it to write
     * "Audio274125_playlist.json". The holder is set before startService so the service finds the
     * list when it handles the SAVE action.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "devotional.kannada.songs.Audio274125.PlaylistManager.action.SAVE",
                null,
                this,
                Audio274125_PlaylistManager.class);

        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME", "Audio274125_playlist.json");

        // The manager reads the list from this static slot rather than from the intent.
        Audio274125_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the track list from the four resource arrays. It also asks the
     * manager to save the result, and shows the refresh spinner until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent requestIntent = new Intent(
                "devotional.kannada.songs.Audio274125.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio274125_PlaylistManager.class);

        // The builder sets only name, load mode, modes and id before build. That object is placed
        // in the manager's static holder before the EXPAND request.
        Playlist.PlaylistBuilder playlistBuilder =
                new Playlist.PlaylistBuilder(this);

        playlistBuilder.name = "Audio274125/playlist_3";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        // The class name is the same id onCreate gives a playlist built from resources.
        String id = getClass().getName();
        playlistBuilder.id = id;

        Audio274125_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

        // The arrays are passed by resource id, and the manager reads them itself.
        requestIntent.putExtra(
                "devotional.kannada.songs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio274125_track_files);
        requestIntent.putExtra(
                "devotional.kannada.songs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio274125_track_titles);
        requestIntent.putExtra(
                "devotional.kannada.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio274125_track_descriptions);
        requestIntent.putExtra(
                "devotional.kannada.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio274125_track_types);

        requestIntent.putExtra(
                "devotional.kannada.songs.PlaylistManager.extra.FILENAME",
                "Audio274125_playlist.json");

        // With this flag the expansion is followed by a save. PLAYLIST_EXPANDED therefore does not
        // call savePlaylist, while PLAYLIST_LOADED does.
        requestIntent.putExtra(
                "devotional.kannada.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(requestIntent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file subject to maxAgeMillis. The answer arrives
     * as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylistFromCache(long maxAgeMillis) {
        Intent requestIntent = new Intent(
            "devotional.kannada.songs.Audio274125.PlaylistManager.action.LOAD",
            null,
            this,
            Audio274125_PlaylistManager.class);

        requestIntent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME", "Audio274125_playlist.json");
        // onCreate passes 0 here while the track info dialog is showing or pending, and
        // DAY_IN_MILLIS otherwise. onRestart passes DAY_IN_MILLIS.
        requestIntent.putExtra("devotional.kannada.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(requestIntent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds to the audio and cache services and registers four receivers. Each receiver is
     * guarded by its null field, so repeated starts do not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Determine player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Skipped when already bound or when an earlier bind has not connected yet, so only one
        // audio service binding is open at a time.
        if (! serviceBound && ! bindRequested) {
            // Bind to AudioService
            bindRequested = true;

            Intent intent = new Intent(
                    "devotional.kannada.songs.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The START action with PLAYER_TYPE 0 is the intent used for binding. BIND_AUTO_CREATE
            // creates the service if it is not running.
            intent.putExtra("devotional.kannada.songs.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to AudioCacheService; the connection starts the cache sync.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter(
                    "devotional.kannada.songs.broadcast.STATE_CHANGED");
            filter.addAction("devotional.kannada.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("devotional.kannada.songs.broadcast.POSITION_CHANGED");
            filter.addAction("devotional.kannada.songs.broadcast.TRACK_CHANGED");
            filter.addAction("devotional.kannada.songs.broadcast.ERROR");
            // A broadcast matches only if every category it carries is in the filter, so adding
            // DEFAULT lets broadcasts that carry it through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter(
                    "devotional.kannada.songs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("devotional.kannada.songs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter(
                    "devotional.kannada.songs.Audio274125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("devotional.kannada.songs.Audio274125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("devotional.kannada.songs.Audio274125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("devotional.kannada.songs.Audio274125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("devotional.kannada.songs.Audio274125.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Cache service receiver
        if (cacheReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter(
                    "devotional.kannada.songs.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("devotional.kannada.songs.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("devotional.kannada.songs.AudioCache.broadcast.DELETED");
            filter.addAction("devotional.kannada.songs.AudioCache.broadcast.CANCELLED");
            filter.addAction("devotional.kannada.songs.AudioCache.broadcast.ERROR");
            filter.addAction("devotional.kannada.songs.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            // Unlike the other three receivers, this one is registered without a second null
            // check, because the constructor cannot return null.
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Brings the controls in line at once. Before the service connects they may show the
        // no-track state, and onServiceConnected refreshes them again.
        updatePlayerUi();
    }

    /**
     * Saves the list position each time the screen loses the foreground, so a later onCreate or
     * refresh restores it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        // Reset here and set by onRetainCustomNonConfigurationInstance during a configuration
        // change.
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Inflates the player controls, wires the click listeners, prepares the list and restores the
     * saved dialog and menu state. It reads the auto-play extra, then obtains the playlist in one
     * of three ways: waiting for a manager already at work, requesting a load of the saved file,
     * or building it from resources directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers the receivers on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio274125_activity_title);

        // The controls are inflated from a ViewStub. With setInflatedId(NO_ID), the inflated root
        // keeps the id from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();

            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Cached so updatePlayPauseButtons can swap their visibility without looking them up
        // again.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Assumed present in audio_main. A fixed size means content changes do not make the list
        // re-measure itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // The same layoutManager is read by saveListState and restoreListPosition.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Theme (initialized as necessary)
        if (themeId == -1) {
            // themeId is later passed to AppNames.getName when a share message falls back to the
            // app name.
            themeId = AppNames.getDefaultColor(this);
        }

        boolean trackInfoPending;

        // Restores the dialog strings, flags and status text. trackInfoPending becomes true when
        // the dialog was showing or a fetch was in progress, which later selects a maximum age of
        // 0 for the playlist load.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved item means a fetch was interrupted by recreation. The progress dialog,
            // restored by the framework, starts it again in onPrepareDialog.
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

            // The saved status text is shown again so the title bar does not flash the no-track
            // text after rotation.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        String playlistId = getClass().getName();

        Intent intent = getIntent();

        // Auto-play is read only on a fresh launch. After recreation the extra is still on the
        // intent, but reading it again would restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // This launch path never asks to play the first track.
        autoPlayFirst = false;

        // If the manager is already loading or expanding, for example for a previous instance, no
        // new request is sent and the pending broadcast delivers the list. On a fresh launch the
        // expandable flag is recomputed.
        if (Audio274125_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio274125_track_types,
                        R.array.Audio274125_track_files);

                refreshNeeded = playlistExpandable;
            }

            // Only expansion shows the spinner. A plain load from the saved file does not.
            if (Audio274125_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // With the manager idle, expandable playlists go through the saved file and fixed ones
            // are built on the spot.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio274125_track_types,
                    R.array.Audio274125_track_files);

            if (playlistExpandable) {
                refreshNeeded = true; // If expandable, add refresh option

                // Example: after rotation with the info dialog open, the age limit is 0 instead of
                // one day.
                long maxAgeMillis = 0;

                if (! showingTrackInfo && ! trackInfoPending) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }

                loadPlaylistFromCache(maxAgeMillis);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, with
                // shuffle and repeat taken from the saved preferences.
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);

                playlistBuilder.name = "Audio274125/playlist_3";

                final int arrayFilesId = R.array.Audio274125_track_files;
                final int arrayTitlesId = R.array.Audio274125_track_titles;
                final int arrayDescriptionsId = R.array.Audio274125_track_descriptions;
                final int arrayTrackTypesId = R.array.Audio274125_track_types;

                playlistBuilder = playlistBuilder.fromResources(this, arrayFilesId, arrayTitlesId,
                        arrayDescriptionsId, arrayTrackTypesId);

                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, the same value expandPlaylist uses.
                playlistBuilder.id = playlistId;

                playlist = playlistBuilder.build();

                refreshPlaylistView();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);

        // Fills the content ad area at creation. onDelayedAdLoad may fill it again later.
        AdsLoader.loadContentAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take colors from the toolbar theme. onToolbarSwatchReady may
        // apply them again with a swatch color.
        applyThemeColors(-1);
    }

    /**
     * Dispatches taps on the transport buttons and the two indicators. Play, pause and stop need a
     * bound service and otherwise do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play always hands this playlist to the service, replacing whatever it held,
                    // and plays the playlist's current index. Index 0 is used when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    // getCurrentIndex decides which track play starts, so a cursor moved with prev
                    // or next while inactive determines the first track.
                    int selectedIndex = playlist != null
                            ? playlist.getCurrentIndex()
                            : 0;

                    serviceIntent.putExtra("devotional.kannada.songs.extra.TRACK_INDEX", selectedIndex);
                    serviceIntent.putExtra("devotional.kannada.songs.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(serviceIntent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(serviceIntent);
                }
                break;
            }

            case R.id.prev: {
                // When the service plays this playlist, it moves to the previous track itself.
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }

            case R.id.next: {
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }

            // Any mode other than SEQUENTIAL counts as on, so a tap always ends in either
            // SEQUENTIAL or SHUFFLE, with a toast.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }

                break;
            }

            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.RepeatMode nextRepeatMode;
                String repeatStateText;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast. Example: a tap while repeating all songs turns repeat off.
                switch (repeatMode) {
                    case OFF: {
                        nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        repeatStateText = getString(R.string.repeating_current_song);
                        setRepeatMode(nextRepeatMode, repeatStateText);
                        break;
                    }
                    case ONE_TRACK: {
                        nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        repeatStateText = getString(R.string.repeating_all_songs);
                        setRepeatMode(nextRepeatMode, repeatStateText);
                        return;
                    }
                    case ALL_TRACKS: {
                        nextRepeatMode = Playlist.RepeatMode.OFF;
                        repeatStateText = getString(R.string.repeat_is_off);
                        setRepeatMode(nextRepeatMode, repeatStateText);
                        break;
                    }
                    default: {
                        break;
                    }
                }

                break;
            }
            default: break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;
            }

            case R.id.refresh: {
                // The list position is saved first so refreshPlaylistView restores it when the
                // expanded list arrives.
                saveListState();

                // Start background service
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;

                break;
            }

            // The shuffle submenu entries leave handled false, so the base class also sees them.
            // The null message means no toast.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // The repeat entries act only when a playlist exists. Without one the item goes on to
            // the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(serviceIntent);
                }

                handled = true;
                break;
            }
            case R.id.share: {
                // Builds the share text from the service when it has a track, otherwise from the
                // playlist's current item, and finally falls back to the app name.
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            ! nowPlaying.equals(getString(R.string.no_track))) {

                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    // Example: now-playing text "Song" and a current item with URI "u" give the
                    // listening_to text for "Song", a space, then "u".
                    if (currentItem != null && currentItem.hasUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    message = getNowPlayingText(currentItem);
                }

                // The app-name fallback applies only when neither source produced any text.
                if (message.length() == 0) {
                    String appName =
                            AppNames.getName(this, themeId);

                    message = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            default: {
                handled = false;
            }
        }

        // Items handled here stop propagation. Everything else goes on to the base activity.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        int shuffleModeId;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // Any mode other than SEQUENTIAL checks the shuffle-on entry.
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            shuffleModeId = R.id.shuffle_mode_off;
        } else {
            shuffleModeId = R.id.shuffle_mode_on;
        }

        item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();

            if (shuffleMenu != null) {
                item = shuffleMenu.findItem(shuffleModeId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        int repeatModeId;
        Playlist.RepeatMode repeatMode = getRepeatMode();

        // An unexpected repeat value checks the off entry.
        switch (repeatMode) {
            case OFF: {
                repeatModeId = R.id.repeat_mode_off;
                break;
            }
            case ONE_TRACK: {
                repeatModeId = R.id.repeat_mode_single;
                break;
            }
            case ALL_TRACKS: {
                repeatModeId = R.id.repeat_mode_all;
                break;
            }
            default: {
                repeatModeId = R.id.repeat_mode_off;
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu repeatModeMenu = item.getSubMenu();

            if (repeatModeMenu != null) {
                item = repeatModeMenu.findItem(repeatModeId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returning from the write-settings screen. The grant is checked again with canWriteSettings
     * rather than read from resultCode. If it now holds, the parked action continues to the
     * storage check, and otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Action was set pending permission grant
                if (pendingRequestCode != -1 &&
                        pendingTrackIndex != -1) {

                    requestFileSaveAction(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the parked action. An empty grantResults array means the prompt was
     * cancelled, and the action is then skipped.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including request codes this class does
        // not own.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * statusText is updated even when no title view exists, so the text can still be saved and
     * compared later.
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
     * Refreshes the seek bar, times, title and buttons. While the service plays this playlist it
     * shows the live position and starts the one-second progress loop. Otherwise it resets
     * everything to the no-track state and redraws the rows.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The seek bar is enabled only for this playlist's playback, so a drag cannot move a
            // track from another playlist.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int audioDuration = audioService.getDuration();
                    // The maximum is the duration in the same units as getPosition, so progress
                    // and the time labels agree.
                    seekBar.setMax(audioDuration);

                    // The service's now-playing text replaces the title only when no title view is
                    // cached or the title is empty or the no-track text. Error text set by a
                    // broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    // -1 is the service's signal for no position, shown as 0 and 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The progress loop starts only while playing. A paused track keeps a static
                    // position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. setProgress calls made by this code report
                        // fromUser as false, so they never send a seek back to the service.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Play and pause are swapped to match whether the service is playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Inactive state: seek disabled, times zeroed, title set to no_track and blinking
                // stopped. The rows are redrawn so none of them still looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs with this one.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 write-settings access is granted at install, so true is returned without
     * asking.
     */
    private boolean canWriteSettings() {
        boolean permissionGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionGranted = Settings.System.canWrite(this);
        }

        return permissionGranted;
    }

    /**
     * PHONE_TYPE_NONE means no phone radio. When no TelephonyManager is available, the device is
     * treated as having one.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhone;
    }

    /**
     * A row tap plays that track. Negative indexes, such as a position that is no longer valid,
     * are ignored.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrackAt(index);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Entries use the action as group id and trackIndex as item id. Nothing is added for an index
     * the playlist lacks, and the ringtone entry requires a phone radio. The cache entries follow
     * the item's cache state, and the playback entries whether it is the service's current track.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || ! playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item =
                playlist.getItem(trackIndex);

        // The info entry needs an item. Without one only a generic header title is set.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_SHOW_INFO, trackIndex,
                    0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A device without telephony never shows the ringtone entry. setSystemSound also refuses
        // it there.
        if (ringtoneEnabled) {
            // Only allow ringtone selection if telephony is available
            boolean telephonyAllowsRingtone = hasTelephony();

            if (telephonyAllowsRingtone) {
                menu.add(CONTEXT_MENU_RINGTONE, trackIndex,
                        0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex,
                    0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM_SOUND, trackIndex,
                    0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, trackIndex,
                    0, R.string.audio_context_menu_share);
        }

        // Cache entries depend on the record. Example: a downloaded track offers delete, a QUEUED
        // or DOWNLOADING one offers cancel, and anything else offers both download entries.
        // Without a bound cache service an empty record is used.
        if (item != null && item.isDownloadable() && ! item.source.isLiveStream()) {
            CacheItem cacheItem = audioCacheService != null
                    ? audioCacheService.getCacheItem(item.uri)
                    : CacheItem.empty();

            if (cacheItem.downloaded) {
                menu.add(CONTEXT_MENU_CACHE_DELETE, trackIndex,
                        0, R.string.audio_context_menu_delete_download);
            } else if (cacheItem.state == CacheItem.CacheState.QUEUED ||
                    cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(CONTEXT_MENU_CACHE_CANCEL_DOWNLOAD, trackIndex,
                        0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(CONTEXT_MENU_CACHE_ADD_QUEUED_AND_PLAY, trackIndex,
                        0, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_CACHE_ADD_QUEUED, trackIndex,
                        0, R.string.audio_context_menu_download);
            }
        }

        // A track is current only when the service holds this playlist and its current index
        // equals trackIndex.
        boolean isCurrent = audioService != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(trackIndex);

        // A playing current track gets pause, a paused one gets resume, and both get stop and
        // restart. All other tracks get a single play entry.
        if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
            if (audioService.isPlaying()) {
                menu.add(CONTEXT_MENU_PAUSE, trackIndex,
                        0, R.string.audio_context_menu_pause);
            } else {
                menu.add(CONTEXT_MENU_RESUME, trackIndex,
                        0, R.string.audio_context_menu_resume);
            }

            menu.add(CONTEXT_MENU_STOP, trackIndex,
                    0, R.string.audio_context_menu_stop);
            menu.add(CONTEXT_MENU_RESTART, trackIndex,
                    0, R.string.audio_context_menu_restart);
        } else {
            menu.add(CONTEXT_MENU_PLAY, trackIndex,
                    0, R.string.audio_context_menu_play);
        }
    }

    /**
     * Moves the local cursor to trackIndex and, if the adapter has that item and the service is
     * bound, gives the service this playlist and sends it a play action for that index. Without a
     * service reference only the cursor moves.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Find AudioItem for track
        AudioItem item = null;

        // The item is looked up through the adapter. An index the adapter cannot resolve leaves
        // item null, and nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                // Autostart is switched off before the explicit play intent is sent, so playback
                // starts from the PLAY action itself.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("devotional.kannada.songs.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached view makes updatePlayerUi treat the title as missing and
                // load the service's now-playing text for the new track.
                trackTitleView = null;

                // If the service is not connected, the same intent is used to bind again, and
                // onServiceConnected refreshes the controls.
                if (! serviceBound) {
                    // Not yet bound, update track title on bind
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                    return;
                }

                updatePlayerUi();
            }
        }
    }

    /**
     * With -1, primaryColor is the toolbar theme's primary text color; any other value is used
     * directly. secondaryColor is the toolbar theme's secondary text color, or primaryColor, and
     * tints the shuffle and repeat indicators. The transport buttons, title and time labels take
     * primaryColor.
     */
    private void applyThemeColors(int defaultColor) {
        if (defaultColor == -1) {
            int toolbarThemeId =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // An unresolved toolbar theme gives 0. primaryColor then keeps its previous value.
            if (toolbarThemeId != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemeContext(this, toolbarThemeId));

                primaryColor = defaultColor;
            }
        } else {
            primaryColor = defaultColor;
        }

        // secondaryColor defaults to primaryColor and is replaced by the theme's secondary text
        // color when the theme resolves.
        secondaryColor = primaryColor;
        int toolbarThemeId =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemeContext(this, toolbarThemeId), primaryColor);
        }

        ImageView playView =
                (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator =
                (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Looks up the view on first use and caches it. Text sent before the view exists is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText for the total time label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, reshuffling where needed,
     * then updates the indicator, saves the mode and shows the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update the playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the active service
        Playlist audioServicePlaylist;

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }

        // The service's list gets the same mode. It is reshuffled only when hasSameOrder reports
        // an order different from the local list, so two lists already in the same order are not
        // shuffled twice.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameTracks;

                if (playlist != null) {
                    // With no local playlist there is nothing to compare against, and the service
                    // list is shuffled.
                    sameTracks = audioServicePlaylist.hasSameOrder(playlist);
                } else {
                    sameTracks = false;
                }

                if (! sameTracks) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPreferences = getAudioPreferences();

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                // commit writes synchronously, so the next getShuffleMode call reads the new
                // value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service, the local playlist, the indicator and the saved
     * preferences, in that order, then shows the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service gets the mode through a method rather than a field, unlike the local
            // playlist below.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getAudioPreferences();

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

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
     * Exactly one of the two buttons is visible. Pause shows only when playback is on and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean playing = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping its current track
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing changes. When the service has no playlist, the
        // new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service playlist that exists has its current track and playback state carried into
            // the new list before the hand-over.
            if (servicePlaylist != null) {
                Playlist.reset();

                // When the service's playlist does not match this activity's playlist, it is
                // replaced only if it isSameAs with the new one, and its current track is
                // then carried over. Otherwise the service is left untouched.
                if (! servicePlaylist.matches(playlist)) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Restore or update index in new playlist
                    int newIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is used as long as it still points at the service's
                    // current item. Otherwise the item is searched in the new list, first as an
                    // item and then by URI. Example: the service plays URI "b", which the new list
                    // holds at index 4, so index 4 becomes current.
                    if (newIndex == -1 ||
                            ! AudioItem.areSameTrack(
                                    servicePlaylist.getItem(newIndex),
                                    audioService.getCurrentItem())) {

                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);

                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index of -1 or one beyond the new list leaves the new list's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The new list takes the service's live playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no playlist, held one matching this activity's
            // playlist, or held one isSameAs the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action =  intent.getAction();

            if ("devotional.kannada.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("devotional.kannada.songs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. Loaded and expanded lists replace the local playlist, a
     * failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action =  intent.getAction();

            if ("devotional.kannada.songs.Audio274125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist loadedPlaylist;

                boolean isActive;
                // Computed before the local playlist is replaced: the service holds no playlist or
                // one isSameAs the old local list. After the swap the comparison would use the new
                // list.
                isActive = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // The current modes are read before the swap, so the loaded list takes the user's
                // saved modes instead of those stored in the file.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                loadedPlaylist = Audio274125_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    // Set track list
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A list loaded from the file is saved back through the manager.
                    savePlaylist();

                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused) {

                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("devotional.kannada.songs.Audio274125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("devotional.kannada.songs.Audio274125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isActive;
                // Same pre-swap activity check as for a loaded list. No save follows, because the
                // expansion request already asked for one.
                isActive = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio274125_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    // Set track list
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The service takes the expanded list only when it was empty or playing the
                    // old version of this playlist.
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a list arrived.
                stopRefreshAnimation();
            } else if ("devotional.kannada.songs.Audio274125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("devotional.kannada.songs.Audio274125.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect here. A missing status string is ignored.
                String statusString = intent.getStringExtra("devotional.kannada.songs.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default: break;
                    }
                }
            }
        }
    }

    /**
     * Cache broadcasts from AudioCacheService. Each one restarts the cache sync, whose
     * onPostExecute redraws the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show the cache state, so every cache event redraws them.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            startCacheSync();
        }
    }

    /**
     * Turns service broadcasts into control updates. Each broadcast is ignored unless the service
     * is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            boolean playlistActive;

            action = intent.getAction();

            // Checked once per broadcast. A service playing another playlist cannot change this
            // screen's controls.
            playlistActive = isPlaylistActive();

            if (! playlistActive) {
                return;
            }

            if ("devotional.kannada.songs.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra(
                        "devotional.kannada.songs.extra.STATE");
                intent.getIntExtra(
                        "devotional.kannada.songs.extra.PLAYER_TYPE",
                        0);

                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    case Stopped:
                        // Stopped resets the seek bar and time and shows play. The title is
                        // cleared unless it is already the no-track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // Playing does a full refresh, which also restarts the one-second progress
                        // loop and stops any blinking.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    case Paused:
                        // Paused shows play and starts blinking the time.
                        updatePlayPauseButtons(false);

                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }

                        break;

                    case Preparing:
                        // While preparing, the title shows the now-playing text and pause is
                        // already visible, with the position reset to 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state change because they show the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("devotional.kannada.songs.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped once onStop has nulled the seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "devotional.kannada.songs.extra.SEEK_POSITION",
                            0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("devotional.kannada.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("devotional.kannada.songs.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track string. While the service is stopped, a title
                // that is not already the no-track string is cleared instead of taking the new
                // text.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

                setTrackTitle(title);
            } else if ("devotional.kannada.songs.broadcast.TRACK_CHANGED".equals(action)) {
                // Does nothing
            } else if ("devotional.kannada.songs.broadcast.ERROR".equals(action)) {
                String message;
                message = intent.getStringExtra("devotional.kannada.songs.extra.ERROR_MESSAGE");

                // An error message replaces the title. A null message leaves it unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Marks that a configuration change is in progress. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shows the spinner as the refresh item's action view. If the menu does not exist yet, the
     * request is remembered in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the spinner if the item exists and always drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressPending = false;
    }

    /**
     * Empty or null text shows nothing. Otherwise the single cached toast is reused with the new
     * text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Works only when the time view is known. The view is forced visible so a stop does not leave
     * it hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share line for an item. Example: title "Song", artist "A", no album, year "1999"
     * and URI "u" give "Song (A, 1999) u". A missing title uses the URI alone, and the result is
     * always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            String author;
            String album;
            String year;
            boolean hasAuthor;
            boolean hasAlbum;
            boolean hasYear;

            if (title != null && title.length() > 0) {
                author = item.artist;
                album = item.album;
                year = item.year;

                hasAuthor =
                        author != null && author.length() > 0;

                hasAlbum =
                        album != null && album.length() > 0;

                hasYear =
                        year != null && year.length() > 0;

                // The parenthesised part joins the artist, album and year that are present, in
                // that order, separated by commas.
                if (hasAuthor || hasAlbum || hasYear) {
                    String infoPart = title + " (";

                    if (hasAuthor) {
                        infoPart += author;

                        if (hasAlbum) {
                            infoPart += ", " + album;
                        }

                        if (hasYear) {
                            infoPart += ", " + year;
                        }
                    } else if (hasAlbum) {
                        infoPart += album;

                        if (hasYear) {
                            infoPart += ", " + year;
                        }
                    } else if (hasYear) {
                        infoPart += year;
                    }

                    infoPart += ")";
                    title = infoPart;
                }

                // The URI is appended after a space whenever the item has one.
                if (item.hasUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                nowPlayingText = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }

        // The wrapper applies to every result, including an empty one.
        nowPlayingText =
                getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * The parent screen class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability is decided by the shared static helper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
}
