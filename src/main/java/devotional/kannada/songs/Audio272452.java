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

/**
 * The activity is its own click listener for the player buttons and also serves as the adapter's
 * track-click and context-menu callbacks; refreshList passes this for the adapter's first three
 * constructor arguments.
 */
public class Audio272452 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuPopulator {

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle. Track info
     * is shown in two steps: DIALOG_GETTING_TRACK_INFO is a progress dialog whose onPrepareDialog
     * starts the lookup, and the lookup's callback removes it and shows DIALOG_TRACK_INFO with the
     * collected fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. Storage
     * permission requests use the sound types 1, 2 and 3 as their codes instead, so the two kinds
     * of answer cannot be confused.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean initialized = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    /**
     * Holds the last swatch color passed to onToolbarSwatchReady; a swatch of -1 leaves it
     * unchanged.
     */
    private int toolbarColor;

    /**
     * -1 means no index has been chosen yet. onCreate fills it from AppNames.getDefaultColor, and
     * both share actions pass it to AppNames.getName for their fallback text.
     */
    int appNameIndex = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list shown by the adapter. It can be null until the manager delivers one, which is why
     * most methods test it first. After a load or expansion it is replaced by the object from the
     * manager's static slot, and onServiceConnected may replace it with the service's own list of
     * the same identity.
     */
    private Playlist playlist;
    /**
     * Switches for the share toolbar item and the context-menu entries; each allowed flag is
     * checked both when the menu is built and again when one of its items is chosen.
     */
    private boolean shareInMenu = true;
    private boolean shareAllowed = true;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    /**
     * Holds the sound assignment waiting for a permission answer: the context-menu group (1
     * ringtone, 2 notification, 3 alarm) and the row. -1 in either field means nothing is pending,
     * and every path that ends the request resets both together.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner then. It is saved with the instance state, so a
     * recreated screen keeps spinning while the expansion it asked for is still running.
     */
    private boolean progressPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Used to scroll to and read back the first fully visible row, stored under listIndex in this
     * activity's preferences.
     */
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    /**
     * Track index from the AutoPlayTrack extra of the launching intent. Playing it needs both the
     * playlist and the bound service, so whichever of onServiceConnected and refreshList sees both
     * first consumes it and sets it back to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When true, track 0 is played under the same conditions as autoPlayTrackIndex; onCreate
     * starts it as false.
     */
    private boolean startPlayPending;

    /**
     * Decides whether the refresh item stays in the options menu; it is set only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True when the track resources describe a list that has to go through the playlist manager
     * instead of being built in place; it selects loading, expanding and saving in onCreate,
     * onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * Cleared when the cache service disconnects.
     */
    private AdHelper adHelper;

    private String statusText; // Text shown in the track title view

    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of creating another toast.
     */
    private Toast toast = null;

    // Services
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected, while bindingStarted turns true as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * Set while AudioCacheService is connected. Code that needs it falls back to sending intents
     * to that service when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    // Blinking label
    private BlinkController blinker;
    /**
     * Flipped on each blinker tick after being applied, so the label alternates between visible
     * and invisible.
     */
    private boolean labelVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted by the track-info
     * callbacks run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * The running cache sync; it is cancelled when a new one starts and in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Display rotation captured in onCreate; it stays -1 when no display is found.
     */
    private int displayRotation = -1;

    // Track info dialogs
    boolean showingTrackInfo;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog and filled in again on each
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * The values shown by the track-info dialog. They are written to the instance state, so a
     * recreated activity can show the same dialog content again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's ScrollView, applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The running lookup; it is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. It is non-null only while a lookup is pending or about to
     * start, and onPrepareDialog reads it to decide what to fetch.
     */
    AudioItem trackInfoItem;
    // Last URL for which track info could not be loaded
    volatile String lastBadUrl;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it when the field is null, and onStop unregisters it and clears the field.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * The blink runnable acts only once currentTimeView has been looked up by setCurrentTimeText;
     * before that a tick changes nothing. The Paused broadcast starts the blinker, and stopBlink
     * stops it and makes the label visible again.
     */
    public Audio272452() {
        blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                    labelVisible = !labelVisible;
                }
            }
        });
    }

    // Updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The updater reposts itself every 1000 ms through the seek bar only while the service
            // reports isPlaying, so pausing or stopping ends the chain; refreshPlayerUi starts it.
            // A null seekBar, as after onStop clears it, also ends the chain. A position of -1
            // shows the text 0:00.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentSeekPosition = audioService.getPosition();
                if (currentSeekPosition != -1) {
                    seekBar.setProgress(currentSeekPosition);
                    setCurrentTimeText(TimeFormatter.format(currentSeekPosition));
                }
                else {
                    seekBar.setProgress(currentSeekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatchColor of -1 leaves the controls' background unchanged. textColor is passed on
        // even when it is -1, which selects the theme default.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272452_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls must be inflated before the buttons are looked up, the
        // recycler view must be set up before any playlist path calls refreshList, and the saved
        // flags must be restored before the playlist branch reads showingTrackInfo and
        // playlistExpandable.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio272452_activity_title);

        // Inflate music controls
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        // If the stub is present it is replaced by the music_controls layout; setInflatedId(NO_ID)
        // lets the inflated root keep whatever id that layout declares instead of receiving one
        // from the stub.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsInflated = musicControlsStub.inflate();
            if (musicControlsInflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not yet cached; updatePlayButtons repeats the same lazy
        // lookup, so either may run first.
        if (playButton == null) {
            playButton= (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton== null) {
            pauseButton= (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat are not kept in fields. Each of them that exists
        // sends its clicks to onClick, which tells them apart by view id.
        View view = (ImageButton) findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = (ImageButton) findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // Shuffle/repeat buttons
        view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = (ImageButton) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // List
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (appNameIndex == -1) {
            appNameIndex = AppNames.getDefaultColor(this);
        }

        // True when the saved state shows the track-info dialog open or a lookup pending; it only
        // changes the max age passed to loadPlaylist below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // Restoring the last failing stream URL keeps a recreated screen from querying that
            // stream again when the user asks for its info.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title shown before recreation is put back at once, before the service connects
            // and refreshPlayerUi decides whether to replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated screen does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlayPending = false;

        // Create playlist
        if (!Audio272452_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager has no load or expansion running, so this screen starts its own work: an
            // expandable list is loaded from the saved file, and any other list is built directly
            // from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272452_track_types, R.array.Audio272452_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A fresh screen passes one day. While a
                // track-info dialog is showing or being fetched, 0 is passed.
                boolean isNewPlaylist = (!showingTrackInfo && !gettingTrackInfo);
                // The max age travels with the LOAD intent as MAX_AGE_MILLISECS. The manager's
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast then continues the flow in
                // playlistManagerReceiver.
                loadPlaylist(isNewPlaylist ?
                        DateUtils.DAY_IN_MILLIS
                        : 0L); // Now
            }

            // Create playlist using track file arrays
            else {
                // The name and id set here are the same ones expandPlaylist gives its playlist, so
                // both paths produce lists with one identity.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio272452/playlist_0";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Audio272452_track_files, R.array.Audio272452_track_titles,
                        R.array.Audio272452_track_descriptions, R.array.Audio272452_track_types);
                // The settings are applied to the builder returned by fromResources.
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                this.playlist = tracksBuilder.build();

                // Creates the adapter and may start a pending auto-play if the service is already
                // bound.
                refreshList();
            }
        } else {
            // A load or expansion is already running, so its result will arrive by broadcast.
            // Expandability is recomputed only on a fresh start; after recreation the restored
            // values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272452_track_types, R.array.Audio272452_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The spinner shows only for an expansion, not for a plain load. If the menu is not
            // built yet, the call only sets progressPending.
            if (Audio272452_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // This makes it so the volume buttons always change media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdsLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's primary color; a later onToolbarSwatchReady call may
        // replace it with the swatch color.
        applyThemeColors(-1);
    }

    @Override
    public void onStop() {
        super.onStop();

        // A manager-backed list is handed over for saving on every stop, unless the manager
        // reports a save or an expansion already running.
        if (this.playlistExpandable
                && !Audio272452_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads this activity's playlist and services in the background, so it is
        // cancelled before the services are released.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset so the next onStart binds again. A binding that has not connected
        // yet is undone as well.
        if (this.serviceBound || bindingStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        // onStart binds the cache service every time, so it is unbound even before it connected.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;
        // onServiceConnected starts the blink again for a paused track.
        stopBlink();

        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (this.cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Void references
        this.titleView = null;
        // setTrackTitle and refreshPlayerUi look the views up again after a restart. Clearing
        // seekBar also ends progressUpdater, which reposts only while the field is non-null.
        this.seekBar = null;

        // This also clears progressPending, so a spinner requested before the stop is not
        // restarted by the next onCreateOptionsMenu.
        stopRefreshAnimation();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind audio service
        if (!this.serviceBound && !bindingStarted) {
            // The START action is sent with PLAYER_TYPE 0; BIND_AUTO_CREATE creates the service if
            // it is not running.
            bindingStarted = true;
            Intent bindIntent = new Intent("devotional.kannada.songs.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("devotional.kannada.songs.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind cache service
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register to receive messages
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when its field is null, so repeated
            // onStart calls without onStop do not register it twice. The actions added to a filter
            // are the ones its onReceive compares against.
            IntentFilter filter = new IntentFilter("devotional.kannada.songs.broadcast.STATE_CHANGED");
            filter.addAction("devotional.kannada.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("devotional.kannada.songs.broadcast.POSITION_CHANGED");
            filter.addAction("devotional.kannada.songs.broadcast.TRACK_CHANGED");
            filter.addAction("devotional.kannada.songs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("devotional.kannada.songs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("devotional.kannada.songs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // These broadcasts come from Audio272452_PlaylistManager and are handled by
        // PlaylistManagerReceiver; PLAYLIST_SAVED is received but changes nothing.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("devotional.kannada.songs.Audio272452.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("devotional.kannada.songs.Audio272452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("devotional.kannada.songs.Audio272452.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("devotional.kannada.songs.Audio272452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("devotional.kannada.songs.Audio272452.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Every action from the cache service gets the same handling: a redraw of the rows and a
        // new cache sync.
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("devotional.kannada.songs.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("devotional.kannada.songs.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("devotional.kannada.songs.AudioCache.broadcast.DELETED");
            filter.addAction("devotional.kannada.songs.AudioCache.broadcast.CANCELLED");
            filter.addAction("devotional.kannada.songs.AudioCache.broadcast.ERROR");
            filter.addAction("devotional.kannada.songs.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Sync UI state
        refreshPlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Applies only to a manager-backed list. When the screen comes back, the manager's stored
        // status decides: EXPANDED starts a new expansion, SAVED reloads with a one-day max age,
        // and any other status leaves the list alone.
        if (playlistExpandable) {

            AdsLoader.refresh();

            // Check playlist status
            PlaylistStatus state = Audio272452_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the first fully visible row and the playback state into this activity's
        // preferences; refreshList scrolls back to the row.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // trackInfoItem is saved only while a lookup is pending, so onCreate can tell a screen
        // busy with track info from an idle one.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Stored even when null; onCreate reads it back with getString.
        bundle.putString("LastBad7Html", lastBadUrl);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
        if (this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdsLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels the pending lookup and drops its item, so no track-info work is left running
        // past this activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        this.trackInfoItem = null;

        this.audioService = null;
        super.onDestroy();
    }

    // Load playlist
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager service to read Audio272452_playlist.json. The answer is
        // PLAYLIST_LOADED, after which the list is taken from the manager's static slot, or
        // PLAYLIST_NOT_LOADED, after which playlistManagerReceiver calls expandPlaylist.
        Intent intent = new Intent("devotional.kannada.songs.Audio272452.PlaylistManager.action.LOAD", null, this, Audio272452_PlaylistManager.class);
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME", "Audio272452_playlist.json");
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Expand playlist
    private void expandPlaylist() {
        // The manager fills the playlist placed in its static slot from the resource array ids
        // sent below, so the slot is set before startService. The name, id and the current shuffle
        // and repeat modes come from this screen.
        Intent intent = new Intent("devotional.kannada.songs.Audio272452.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272452_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio272452/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio272452_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272452_track_files);
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272452_track_titles);
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272452_track_descriptions);
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272452_track_types);
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME", "Audio272452_playlist.json");
        // Tells the manager to write the file after expanding; unlike the PLAYLIST_LOADED path,
        // the PLAYLIST_EXPANDED handler does not call savePlaylist itself.
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Stopped when PLAYLIST_EXPANDED arrives or when an ERROR broadcast carries
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    // Save playlist
    private void savePlaylist() {
        // The intent names only the file; the list itself goes through setCurrentPlaylist. Called
        // from onStop and after each PLAYLIST_LOADED.
        Intent intent = new Intent("devotional.kannada.songs.Audio272452.PlaylistManager.action.SAVE", null, this, Audio272452_PlaylistManager.class);
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME", "Audio272452_playlist.json");
        Audio272452_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Gives the audio service the given playlist, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign playlist = newPlaylist first, so the matches test below compares the
        // service's list with the new list as well.
        if (audioService != null && newPlaylist != null) {
            Playlist dataSource = audioService.getPlaylist();
            if (dataSource != null) {
                Playlist.reset();
                // When the service's list matches, only the playback state is copied. Otherwise
                // the new list is handed over only if it has the same identity as the service's
                // list; for any other identity the method returns and the service keeps its list.
                if (!dataSource.matches(playlist)) {
                    if (!dataSource.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is used only while the item at that index is
                    // still the service's current item. Otherwise that item is looked up in the
                    // new list, first as an item and then by URI. Example: if the current item now
                    // sits at row 5 of the new list, the new list's current index becomes 5; if it
                    // is found nowhere, currentTrack is -1 and setCurrentIndex runs only if
                    // isValidIndex accepts it.
                    int currentTrack = dataSource.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSameTrack(dataSource.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem fromItem = audioService.getCurrentItem();
                        if (fromItem != null) {
                            currentTrack = newPlaylist.indexOf(fromItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(fromItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the state of the running playback, which
                // saveListPosition later stores under playerState.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list at all; startPosition is reset to 0 on
            // every handover.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Message receivers

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // started from another list does not move these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("devotional.kannada.songs.broadcast.STATE_CHANGED".equals(action)) {
                String stateIdString = intent.getStringExtra("devotional.kannada.songs.extra.STATE");
                intent.getIntExtra("devotional.kannada.songs.extra.PLAYER_TYPE", 0);

                // STATE must hold the exact name of a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateIdString);
                switch (state) {
                    // Show buffering
                    case Preparing: {
                        // Preparing counts as playing for the buttons, so pause is offered while
                        // the track buffers, and the position display is reset to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        // refreshPlayerUi reads the new duration and position and restarts the
                        // once-a-second updates.
                        refreshPlayerUi();

                        updatePlayButtons(true);

                        stopBlink();

                        break;
                    }

                    // The elapsed time blinks while paused; Preparing, Playing and Stopped each
                    // call stopBlink.
                    case Paused: {
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    }

                    case Stopped: {
                        // seekBar may be null after onStop, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);

                        stopBlink();

                        // The title is cleared unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                }

                // Rows are redrawn after any state change; recyclerView is used without a null
                // check, relying on onCreate having set it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("devotional.kannada.songs.broadcast.POSITION_CHANGED".equals(action)) {

                // Show seek position
                if (seekBar != null) {
                    // The position goes to the bar and the elapsed-time label only when the seek
                    // bar is known.
                    int newPosition = intent.getIntExtra("devotional.kannada.songs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
                return;
            }

            if ("devotional.kannada.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text shows the no-track string. Non-empty text is blanked while
                // the service is stopped, unless the title already shows the no-track text.
                // Example: a stopped service reporting "Track 2" while the title reads "Track 1"
                // leaves the title empty.
                String newText = "";
                String nowPlayingText = intent.getStringExtra("devotional.kannada.songs.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    newText = getString(R.string.no_track);
                }
                else {
                    newText = nowPlayingText;
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }

                setTrackTitle(newText);
                return;
            }

            // Consumed without UI changes; the controls are updated from STATE_CHANGED and
            // NOW_PLAYING_TEXT_CHANGED.
            if ("devotional.kannada.songs.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // Show error message

            if ("devotional.kannada.songs.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged; otherwise the error text replaces
                // it.
                String newText = "";
                String errorMessage = intent.getStringExtra("devotional.kannada.songs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    newText = errorMessage;
                    setTrackTitle(newText);
                }
            }

        }
    }

    /** Runs the cache sync task again, cancelling one that still runs. */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // The task keeps the activity in its activity field, assigned before execute, because
        // doInBackground reads this activity's playlist and both services.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache change runs the sync task again. Its onPostExecute redraws the rows it
            // changed; the rows show the cache state, so every cache event redraws them.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            startCacheSync();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"devotional.kannada.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "devotional.kannada.songs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Read list
            if ("devotional.kannada.songs.Audio272452.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no list yet or
                // holds one with the identity of the list being replaced.
                boolean serviceUsesPlaylist = (
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist)));
                // The stored modes are imposed on the loaded list, so the preference values win
                // over whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The list comes from the manager's static slot, not from the broadcast; when the
                // slot is null, nothing is applied.
                Playlist fromList = Audio272452_PlaylistManager.getCurrentPlaylist();
                if (fromList != null) {
                    playlist = fromList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Before the explicit handover below, syncServicePlaylist may already have
                    // passed the list to the service with its current index carried over.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Hands the freshly loaded list straight back to the manager for saving.
                    savePlaylist();

                    // A service that had no list or held the old one is given the loaded list
                    // again, with its start position reset.
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Sync UI state
                    refreshPlayerUi();

                    // A paused track makes the time label blink again after the refresh.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }

            // No saved list could be used, so the list is rebuilt from the resources.
            if ("devotional.kannada.songs.Audio272452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Handled like PLAYLIST_LOADED, except that nothing is saved here, no blink is
            // started, and the spinner stops even when the slot is empty.
            if ("devotional.kannada.songs.Audio272452.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesPlaylist = (
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist fromList = Audio272452_PlaylistManager.getCurrentPlaylist();
                if (fromList != null) {
                    playlist = fromList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            if ("devotional.kannada.songs.Audio272452.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("devotional.kannada.songs.Audio272452.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusId = intent.getStringExtra("devotional.kannada.songs.PlaylistManager.extra.STATUS");
                if (statusId != null) {
                    // STATUS must be the exact name of a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING has an effect here: it stops the spinner. Other states
                    // are ignored.
                    PlaylistStatus state = PlaylistStatus.valueOf(statusId);
                    switch (state) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up on every call, since onStop clears the field. While the
        // service holds this screen's list, the bar is enabled and filled from the service;
        // otherwise every control returns to the idle state.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the service's duration, and its progress values go
                    // straight to seekTo, so both use the service's position unit.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the title view is not known yet, no text has
                    // been set, or it shows the no-track text, so an error message or a cleared
                    // title survives the refresh.
                    if (titleView == null || statusText == null ||  statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A value of -1 from getPosition or getDuration shows 0:00.
                    int currentSeekPosition = audioService.getPosition();
                    String currentSeekText = "0:00";
                    if (currentSeekPosition != -1) {
                        seekBar.setProgress(currentSeekPosition);
                        currentSeekText = TimeFormatter.format(currentSeekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentSeekText);

                    String totalSeekText = "0:00";
                    int totalSeekPosition = audioService.getDuration();
                    if (totalSeekPosition != -1) {
                        totalSeekText = TimeFormatter.format(totalSeekPosition);
                    }

                    setTotalTimeText(totalSeekText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only drags by the user seek,
                // and only while this screen's list is still in the service; the elapsed label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser) {
                            return;
                        }
                        if (audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // audioService is non-null here because the branch condition checked it.
                updatePlayButtons(audioService.isPlaying());

            } else {
                // Idle state: disabled bar, play button showing, zero times, no-track title and a
                // steady label.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // Despite its name this does not check playback: it is true whenever the service holds a
        // list that isSameAs accepts, including paused or stopped playback.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    // Audio service connection

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder carries the service through serviceRef; the checks below tolerate a null
            // result from get().
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.serviceRef.get();
            // bindingStarted stays true, so onStop unbinds through either flag.
            serviceBound = true;

            // Runs before the playlist handover below, so its isCurrentPlaylistPlaying check sees
            // the service's list as it was at connection time.
            refreshPlayerUi();

            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {

                // Give audio service our current position
                Playlist dataSource = audioService.getPlaylist();
                // A non-empty service list with the same identity is adopted, so this screen and
                // the service share one object and its current index. An empty or missing service
                // list is replaced by this screen's list; a different non-empty list is left
                // alone.
                if (dataSource != null && dataSource.size() != 0) {
                    if (playlist.isSameAs(dataSource)) {
                        playlist = dataSource;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        // Update playlist view
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(dataSource);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // A pending auto-play is consumed here when the playlist is already present; if
                // the playlist arrives later, refreshList consumes it instead. Unlike refreshList,
                // this path plays without checking whether the service is already playing.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlayPending = false;
                }
                else
                if (startPlayPending) {
                    playTrack(0);
                    startPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; playTrack binds again when it finds the flag false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Both file names are set on the cache service before startCacheSync reads its
            // records.
            cacheService.selectFile("audio_cache.dat");
            cacheService.prefetch("Audio272452_cache.dat");

            // First cache sync against the freshly connected service.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            adHelper = null;
            cacheService = null;
        }
    };

    // Track info dialogs

    // Callback from task
    private void onTrackInfoReady(final AudioItem item, final TrackResult status) {
        // Clear calling task
        trackInfoTask = null;
        // trackInfoTask and trackInfoItem are cleared at once on the calling thread, so a cancel
        // of the progress dialog after this point finds no task to cancel.
        trackInfoItem = null;

        if (handler != null) {
            // The dialog work is posted through handler, so it runs on the main thread even if the
            // callback does not.
            handler.post(new Runnable() {
                public void run() {
                    Audio272452.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The live-stream path passes TrackResult.empty() when it skips the request.
                    // The comparison is by reference, not equals().
                    if (status == null || status == TrackResult.empty()) {
                        // Without a status, as for a skipped request or a failed asset open, the
                        // dialog shows the item's own title and no status block.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineSep = System.getProperty("line.separator");
                        // Example: the item title "Morning Raga" with stream title "Song A"
                        // becomes "Morning Raga", two line separators, then "Song A"; an empty
                        // stream title keeps just "Morning Raga".
                        trackInfoTitle = status.getStreamTitle().length() > 0 ?
                            item.title + lineSep + lineSep + status.getStreamTitle()
                            :
                            item.title;
                        // Five lines: online or offline (any nonzero online value counts as
                        // online), current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        trackInfoShoutcast = new StringBuilder().append(getString(status.online != 0 ?
                            R.string.metadata_status_online
                            :
                            R.string.metadata_status_offline)).append(lineSep).append(getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners)).append(lineSep).append(getString(R.string.metadata_peak_listeners, status.peakListeners)).append(lineSep).append(getString(R.string.metadata_max_listeners, status.maxListeners)).append(lineSep).append(getString(R.string.metadata_bitrate, status.bitrate)).toString();
                    }

                    // Album, artist and year are not filled on this path, so those dialog sections
                    // stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    // Request confirmation dialogs

    private void requestSetSound(int soundType, int trackIndex) {
        // The request is recorded before any check, so the asynchronous permission answer can
        // complete it.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        // Check permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system asks for an explanation, a confirm dialog comes first: OK sends the
            // real request, and cancel or any other button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The pending sound type (1, 2 or 3) is the request code,
                                        // so onRequestPermissionsResult can map it back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio272452.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingSoundType);
                                        break;
                                    }
                                    default: {
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                soundType);
            // Without the permission nothing is assigned now; onRequestPermissionsResult finishes
            // the assignment.
            return;
        }

        // With the permission held, the group id maps to a RingtoneManager type: 1 ringtone, 2
        // notification, 3 alarm. Example: choosing the notification entry passes 2 and assigns
        // TYPE_NOTIFICATION; any other value assigns nothing.
        switch (soundType) {
            case 1: {
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettings(int soundType, int trackIndex) {
        // Kept until onActivityResult, since the user leaves for the system settings screen before
        // the sound can be set.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system page where the user lets this package modify
                                // system settings; the answer comes back under
                                // REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:devotional.kannada.songs"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Permission functions

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // With the setting granted, the recorded request restarts through requestSetSound,
                // which still checks the storage permission.
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    requestSetSound(pendingSoundType, pendingTrackIndex);
                }
            }
            else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Settings.System.canWrite exists from API 23; on older versions this returns true without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(Audio272452.this);
        }
        return canWriteSettings;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Codes 1 to 3 are the sound types used as request codes; a cancelled request arrives
            // with empty results and assigns nothing.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared after any result, including codes passed on to super.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    private boolean hasTelephony() {
        // Without a TelephonyManager the device is treated as a phone; only PHONE_TYPE_NONE means
        // no telephony. The result hides the ringtone menu entry and blocks ringtone assignment in
        // setAsSound.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // UI utility functions

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; the cancel
        // listener covers dismissal by back or an outside touch.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as listener and menu source; later
        // calls only swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272452);
            recyclerView.setAdapter(adapter);

        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }

        }
        // Scrolls back to the row saved under listIndex by saveListPosition.
        restoreListPosition();
        // The list has arrived: its cache states are checked against the services.
        startCacheSync();

        // A pending auto-play runs only once both the playlist and the service exist; otherwise it
        // waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isServicePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                // Playback starts only if the service is stopped, or paused on a different list,
                // so running playback is not interrupted. Example: with the service playing
                // another list, the pending index is dropped without playing.
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;

            }
            else
            if (startPlayPending) {
                boolean isServicePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
            }

            else {
                // Nothing pending, so startPlayPending is left as it is.
                return;

            }
            startPlayPending = false;

        }
    }

    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Defaults to the top row when nothing was saved.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, as with an empty or not yet laid out list, is saved as 0.
            int completeVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completeVisiblePosition == RecyclerView.NO_POSITION) {
                completeVisiblePosition = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", completeVisiblePosition);
                    if (playlist != null) {
                        // The playback state and current index are stored next to the row under
                        // playerState and currentTrack.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // Without the menu item yet, the request is only remembered in progressPending for
        // onCreateOptionsMenu.
        boolean startPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startPending = false;
        }
        progressPending = startPending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so it is still saved and
        // restored with the instance state.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        // The time views are looked up lazily and kept; onStop does not clear them.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void stopBlink() {
        // Also forces the label visible, since a blink may have stopped while it was hidden. If
        // currentTimeView has not been looked up yet, nothing happens.
        if (blinker != null && this.currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // A playing state counts only when the service holds this screen's list. Example: with
        // another screen's list playing, this screen shows play, not pause.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        // Play/pause buttons
        if (playButton == null) {
            playButton= (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // Show pause button when playing
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton== null) {
            pauseButton= (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton!= null) {
            // Show pause button when playing
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyThemeColors(int accentColor) {
        // 0 means the toolbar_theme attribute does not resolve; the theme-derived colors are then
        // skipped and the current field values are used.
        int primaryThemeRes = ThemeUtils.resolveResourceId(Audio272452.this, R.attr.toolbar_theme);
        // -1 selects the toolbar theme's primary color; any other value becomes the primary color
        // directly.
        if (accentColor == -1) {
            if (primaryThemeRes != 0) {
                Context themedContext = ThemeUtils.getThemeContext(Audio272452.this, primaryThemeRes);
                primaryColor = ThemeUtils.getPrimaryColor(themedContext);
            }
        }
        else {
            primaryColor = accentColor;
        }

        // The secondary color starts as the primary one and is replaced by the theme's secondary
        // text color for that primary color when the theme is known.
        secondaryColor = primaryColor;
        if (primaryThemeRes != 0) {
            Context themedContext = ThemeUtils.getThemeContext(Audio272452.this, primaryThemeRes);
            secondaryColor = ThemeUtils.getSecondaryTextColor(themedContext, primaryColor);
        }

        // The playback buttons, title and both time labels take the primary color.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the secondary color; updateShuffleIcon and updateRepeatIcon
        // switch them to the primary color when active.
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

    }

    private boolean differsFromLastBad(String url) {
        // A null URL counts as not differing, so on the live-stream path an item without a URI
        // gets no remote request.
        return (url != null && !url.equals(lastBadUrl));
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            // SHUFFLE keeps the current drawable and takes the primary color; every other mode
            // sets the plain shuffle icon in the secondary color.
            int color = secondaryColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Turning shuffle on reshuffles the local list at once.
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
            // The service's list is reshuffled only when hasSameOrder says it does not already
            // have the local list's order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // Stored under PLAYLIST_MODE, where getShuffleMode reads it on every later query and
        // launch.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS take the primary color,
        // OFF and unknown modes the secondary one.
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color = secondaryColor;
            switch (repeatMode) {
                case OFF: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The tint applied after the switch replaces any filter set inside it.
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the local list and the preferences, so all three agree
        // after a change.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getModePreferences();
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

    private SharedPreferences getModePreferences() {
        // A named file instead of getPreferences, so the modes live apart from this activity's own
        // preferences that hold listIndex.
        return getSharedPreferences("devotional.kannada.songs.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // readRepeatMode substitutes OFF for a missing key, so the stored value or OFF is
        // returned; the playlist, service and OFF fallbacks apply only when the preferences object
        // is null.
        Playlist.RepeatMode repeatMode = readRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same as getRepeatMode, with SEQUENTIAL as the default.
        Playlist.ShuffleMode shuffleMode = readShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        // The stored string must name a RepeatMode constant, or valueOf throws.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        // The stored string must name a ShuffleMode constant, or valueOf throws.
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    // Audio service utility functions

    private void playTrack(int trackIndex) {
        // The current index is set on the local list before the list is handed to the service, so
        // the service receives it already pointing at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is taken from the adapter; without an adapter or an item at that row nothing is
        // played.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem playItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (playItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            // The play intent names the track by TRACK_INDEX and goes out through startService, so
            // the service runs as a started service and not only as a bound one.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("devotional.kannada.songs.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces setTrackTitle to look up the title view again.
            titleView = null;
            // If the connection was lost, the same play intent is used to bind again; the UI
            // refresh then waits for onServiceConnected.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setAsSound(int trackIndex, int soundType) {
        // Checks run in order, and each failure shows a long toast and stops: storage mounted,
        // playlist present, valid row, not a live stream, and a phone for ringtones. soundType
        // must be one of the three RingtoneManager types, since getSoundTypeName throws for any
        // other.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService receives the item, the playlist folder and the type; its broadcasts
        // go to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("devotional.kannada.songs.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("devotional.kannada.songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("devotional.kannada.songs.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    // Player controls

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the whole list to the service and sends the play action with the local
        // current index, so the track marked current in this list is the one played.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("devotional.kannada.songs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("devotional.kannada.songs.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Previous and next drive the service only when it holds this screen's list; otherwise
            // they just move the local current index and redraw the rows without playing anything.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the button switches it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            switch (getRepeatMode()) {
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

    // Context menu functions

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        // The group ids here must match the constants in onContextItemSelected, and each entry's
        // item id carries the row position that handler reads back.
        final int GROUP_TRACK_INFO = 6;
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // Set header title
        AudioItem item = playlist.getItem(position);
        // Track info is offered only for an existing item.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add menu items
        final int GROUP_RINGTONE = 1;
        final int GROUP_NOTIFICATION = 2;
        final int GROUP_ALARM = 3;
        final int GROUP_SHARE = 4;

        // The ringtone entry also needs telephony.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }

        final int GROUP_ADD_TO_QUEUE = 11;
        final int GROUP_OFFLINE_DOWNLOAD = 12;
        final int GROUP_OFFLINE_CANCEL = 13;
        final int GROUP_PLAY_TRACK = 14;
        final int GROUP_RESUME_TRACK = 15;
        final int GROUP_PAUSE_TRACK = 16;
        final int GROUP_STOP_TRACK = 17;
        final int GROUP_RESTART_TRACK = 18;
        final int GROUP_OFFLINE_REMOVE = 19;

        // The download entries follow the row's cache record. Live streams get none.
        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
            // Without a bound cache service or a record for the URI, CacheItem.empty() is used for
            // the decision below.
            CacheItem cacheItem = cacheService != null && cacheService.containsItem(item.uri) ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
            // Downloaded rows offer removal, queued or downloading rows offer cancel, and all
            // others offer download-and-play and plain download.
            if (cacheItem.downloaded) {
                menu.add(GROUP_OFFLINE_REMOVE, position, 0, R.string.audio_context_menu_delete_download);
            }
            else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(GROUP_OFFLINE_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else {
                menu.add(GROUP_ADD_TO_QUEUE, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_OFFLINE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }

        // Pause or resume, stop and restart are offered only on the row the service is playing or
        // has paused. Every other row gets play.
        boolean isCurrentTrack = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position);
        if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
            if (audioService.isPlaying()) {
                menu.add(GROUP_PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
            }
            else {
                menu.add(GROUP_RESUME_TRACK, position, 0, R.string.audio_context_menu_resume);
            }
            menu.add(GROUP_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
            menu.add(GROUP_RESTART_TRACK, position, 0, R.string.audio_context_menu_restart);
        }
        else {
            menu.add(GROUP_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Must equal the group ids used in populateContextMenu.
        final int GROUP_TRACK_INFO = 6;
        final int GROUP_RINGTONE = 1;
        final int GROUP_NOTIFICATION = 2;
        final int GROUP_ALARM = 3;
        final int GROUP_SHARE = 4;
        final int GROUP_ADD_TO_QUEUE = 11;
        final int GROUP_OFFLINE_DOWNLOAD = 12;
        final int GROUP_OFFLINE_CANCEL = 13;
        final int GROUP_PLAY_TRACK = 14;
        final int GROUP_RESUME_TRACK = 15;
        final int GROUP_PAUSE_TRACK = 16;
        final int GROUP_STOP_TRACK = 17;
        final int GROUP_RESTART_TRACK = 18;
        final int GROUP_OFFLINE_REMOVE = 19;

        // The item id is the row position; -1 is passed on to super.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Setting trackInfoItem before showDialog lets onPrepareDialog pick the
                        // item up and start the lookup.
                        trackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case GROUP_RINGTONE: {
                if (ringtoneAllowed) {
                    // Without permission to change system settings, the user is first sent to the
                    // settings screen; the group id serves as the sound type all the way to
                    // setAsSound.
                    if (canWriteSettings()) {
                        requestSetSound(GROUP_RINGTONE, position);
                    }
                    else {
                        requestWriteSettings(GROUP_RINGTONE, position);
                    }
                }
                break;
            }
            case GROUP_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(GROUP_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettings(GROUP_NOTIFICATION, position);
                    }
                }
                break;
            }
            case GROUP_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(GROUP_ALARM, position);
                    }
                    else {
                        requestWriteSettings(GROUP_ALARM, position);
                    }
                }
                break;
            }
            case GROUP_SHARE: {
                if (shareAllowed) {
                    Intent share = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // The share text comes from getNowPlayingText, with the app name as
                            // the fallback.
                            String txt = getNowPlayingText(item);
                            if (txt.length() == 0) {
                                txt =
                                        getString(R.string.listening_to, AppNames.getName(this, appNameIndex));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, txt);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            }
            case GROUP_OFFLINE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY false goes to the cache service.
                        if (cacheService != null) {
                            cacheService.downloadDefault(item.uri);
                        }
                        else {
                            Intent intent = new Intent("devotional.kannada.songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("devotional.kannada.songs.extra.FROM_URI", item.uri);
                            intent.putExtra("devotional.kannada.songs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case GROUP_ADD_TO_QUEUE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (item.isDownloadable() && !item.source.isLiveStream()) {
                            // Request code for the play PendingIntent; the load PendingIntent
                            // below draws a second code, so the two stay separate.
                            int playRequestCode = RequestIdGenerator.next();
                            final String title = item.title;
                            Intent intent = new Intent("devotional.kannada.songs.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("devotional.kannada.songs.extra.TRACK_INDEX", position);
                            intent.putExtra("devotional.kannada.songs.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                intent.putExtra("devotional.kannada.songs.extra.PLAYLIST_ID", playlist.id);
                            }

                            // Set parameters to allow Playlist manager to load the playlist
                            intent.putExtra("devotional.kannada.songs.extra.PLAYLIST_MANAGER_PREFIX", Audio272452_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("devotional.kannada.songs.extra.TITLE", title);
                            }
                            // The play intent carries a PendingIntent that loads
                            // Audio272452_playlist.json through the manager, so the service can
                            // have the playlist loaded on its own.
                            Intent loadPlaylistIntent = Audio272452_PlaylistManager.createLoadIntent(this, "Audio272452_playlist.json");
                            PendingIntent pendingIntent = PendingIntent.getService(this, RequestIdGenerator.next(), loadPlaylistIntent, 0);
                            intent.putExtra("devotional.kannada.songs.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                            // The play intent is wrapped so the cache service can fire it itself
                            // instead of this screen starting playback.
                            PendingIntent startPlaying = PendingIntent.getService(this, playRequestCode, intent, 0);

                            if (startPlaying != null) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, startPlaying);
                                }
                                else {
                                    intent = new Intent("devotional.kannada.songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("devotional.kannada.songs.extra.FROM_URI", item.uri);
                                    intent.putExtra("devotional.kannada.songs.extra.AUTOPLAY", true);
                                    intent.putExtra("devotional.kannada.songs.extra.AUTOPLAY_INTENT", startPlaying);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case GROUP_OFFLINE_REMOVE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        }
                        else {
                            Intent intent = new Intent("devotional.kannada.songs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("devotional.kannada.songs.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case GROUP_OFFLINE_CANCEL: {
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case GROUP_PLAY_TRACK:
            case GROUP_RESUME_TRACK: {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case GROUP_PAUSE_TRACK: {
                if (audioService != null && playlist != null) {
                    // The row is checked again because the menu may have been built before
                    // playback moved on.
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case GROUP_STOP_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case GROUP_RESTART_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    // For the current row the service seeks to 0 and the cached progress is reset.
                    // Other rows only get the progress reset, which needs a bound cache service;
                    // without one nothing changes and no redraw happens.
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                    }
                    else
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                    }
                    else {
                        break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every group handled above reports the selection as consumed.
        return true;
    }

    // Toolbar and list menu functions

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon when shareInMenu is set;
        // otherwise it is removed.
        if (shareInMenu) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for manager-backed lists, and a spinner requested earlier
        // starts now that the item exists. Otherwise refreshMenuItem is null and the spinner
        // methods only touch progressPending.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshList can scroll back once
                // the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // The repeat entries need a loaded playlist; without one they fall through to
                // super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String txt = "";
                // With a track in the service, the text is built from its now-playing text and
                // current URI; otherwise from the local current item. Example: now-playing "Song
                // 3" with URI "song3.mp3" gives the listening_to text for "Song 3" followed by "
                // song3.mp3".
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        txt =
                                getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (txt.length() > 0) {
                            txt += " ";
                        }
                        txt += currentItem.uri;
                    }
                }
                else
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    txt = getNowPlayingText(playlist.getCurrentItem());
                }

                // With nothing to share, the app name from appNameIndex fills the listening_to
                // text.
                if (txt.length() == 0) {
                    txt =
                            getString(R.string.listening_to, AppNames.getName(this, appNameIndex));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, txt);
                startActivity(share);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // Both shuffle entries report unhandled after changing the mode, so super also
                // sees the selection.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode menu
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        // Runs each time the menu is about to show, so the checked radio entries follow modes
        // changed by the buttons.
        if (submenuItem != null) {
            SubMenu subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                int modeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Repeat mode menu
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                int modeId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        modeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private String getNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" leaving out empty parts, appends the URI, and wraps
        // the result in listening_to. Example: title "Om", empty album, artist "Choir", year
        // "1999" and URI "om.mp3" give "Om (Choir, 1999) om.mp3". Without a title only the URI is
        // used, and a null item yields listening_to with an empty string.
        String txt = "";

        if (item != null) {
            String title = item.title;

            if (title == null || title.length() == 0) {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    txt = item.uri;
                }
            }

            else {

                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                String infoString = "";

                if (hasAlbum || hasArtist || hasYear) {
                    infoString += title + " (";
                    if (hasAlbum) {
                        infoString += trackAlbum;
                        if (hasArtist) {
                            infoString += ", " + trackArtist;
                        }
                        if (hasYear) {
                            infoString += ", " + trackYear;
                        }

                    } else if (hasArtist) {
                        infoString += trackArtist;
                        if (hasYear) {
                            infoString += ", " + trackYear;
                        }

                    } else if (hasYear) {
                        infoString += trackYear;
                    }
                    infoString += ")";
                    title = infoString;
                }

                if (item.hasUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                txt = title;
            }
        }

        return getString(R.string.listening_to, txt);
    }

    @Override
    protected void onPrepareDialog(
        int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case DIALOG_GETTING_TRACK_INFO: {
                // The item was set by the track-info menu entry or restored in onCreate.
                final AudioItem item = this.trackInfoItem;
                if (item != null) {

                    // A live stream is queried through RemoteInfoTask unless its URL equals
                    // lastBadUrl. In that case the dialog opens straight away with an empty
                    // status.
                    if (item.source.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            this.trackInfoItem = item;
                            RemoteInfoTask htmlInfoTask = new RemoteInfoTask(new RemoteInfoTask.DownloadListener() {
                                public final void onResult(final TrackResult status) {
                                    Audio272452.this.onTrackInfoReady(item, status);
                                }
                                public final void onError(String url, int code) {
                                    // Only I/O and bad-response errors mark the URL as bad; other
                                    // error codes leave lastBadUrl unchanged.
                                    if (code == RemoteInfoTask.ERROR_IO || code == RemoteInfoTask.ERROR_BAD_RESPONSE) {
                                        lastBadUrl = url;
                                    }
                                }
                            });
                            this.trackInfoTask = htmlInfoTask;
                            htmlInfoTask.execute(item.uri);
                            return;
                        }
                        // Show dialog without making http request
                        onTrackInfoReady(item, TrackResult.empty());
                        return;
                    }

                    // Items that are not live streams are read through a TrackInfoCallback, which
                    // clears the task fields and then shows the info dialog through handler.
                    this.trackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        public final void onTrackInfo(final TrackInfo data) {
                            // Clear calling task
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        Audio272452.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        // A non-empty title from the data wins over the item's
                                        // title; album, artist and year are taken as delivered.
                                        if (data != null) {
                                            String title = data.title;
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoAlbum = data.album;
                                            trackInfoArtist = data.artist;
                                            trackInfoYear = data.year;
                                        }
                                        else {
                                            // Without data only the item's own title and
                                            // description are shown.
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened by path, with the playlist folder as prefix when it is
                    // set. Example: folder "songs" and URI "om.mp3" open "songs/om.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(getAssets().openFd(assetPath));
                            return;
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears with the
                            // item's title and description.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        onTrackInfoReady(item, null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other item is read from its URI by StreamInfoTask.
                    StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                    this.trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(item.uri);
                    return;
                }
                // With no item to look up, the progress dialog is removed and an error toast is
                // shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            Audio272452.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio272452.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }

            case DIALOG_TRACK_INFO: {

                // The views are filled only while showingTrackInfo is true and the view exists.
                // Each section's heading, divider and text are shown when its value is non-empty
                // and hidden otherwise.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // An empty title shows the track_has_no_title string.
                        String title = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                                this.trackInfoTitle
                                :
                                Audio272452.this.getString(R.string.track_has_no_title));
                        view.setText(title);
                    }

                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(this.trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(this.trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(this.trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(this.trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(this.trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // Scroll to the same y-position as before once the view has been laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            // The scroll offset is applied only when the description is shown.
                            return;
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                }

                return;
            }

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO: {
                // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
                // dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);

                // OK and cancel both clear showingTrackInfo, so onPrepareDialog and the saved
                // state no longer treat the dialog as open.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            Audio272452.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            Audio272452.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                return dialog;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate progress shown while the lookup runs.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Called when user cancels dialog
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the managed dialog, so the next
                        // request builds it afresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio272452.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs off the main thread against the activity's fields and the cache service and returns a
     * Boolean telling whether any cache record changed; onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Must be set before execute; startCacheSync does so.
         */
        Audio272452 activity;

        @Override
        protected final Object doInBackground(Object... args) {
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to check, and false is
            // returned.
            if (activity.playlist == null || activity.cacheService == null) {
                return changed;
            }

            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean cacheQueueEnabled = CacheSettings.isPrefetchEnabled();

            if (activity.audioService != null) {
                boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service holds another list, AudioItem.empty() is used as the comparison
                // item; the marking below also requires isPlaylistPlaying.
                AudioItem currentItem = (isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                for (int i = 0, end = activity.playlist.size(); i < end; ++i) {
                    if (this.isCancelled()) {
                        break;
                    }
                    final AudioItem playlistItem = activity.playlist.getItem(i);
                    if (playlistItem == null) {
                        continue;
                    }
                    String itemFilename = playlistItem.uri;
                    boolean isPlaylistItemPlaying = (playlistItem.matches(currentItem));

                    // Check/update status if we already have an entry
                    if (activity.cacheService.containsItem(itemFilename)) {
                        // A downloaded record whose file is missing, or any downloaded record
                        // while caching is disabled, loses its downloaded flag. Example: with
                        // caching off, hasFile is false for every record, so each downloaded flag
                        // is cleared.
                        final CacheItem serviceItem = activity.cacheService.getCacheItem(itemFilename);
                        if (serviceItem.downloaded) {
                            // Verify that the downloaded file exists
                            boolean hasFile = (cacheEnabled && (activity.cacheService != null && serviceItem.fileName != null && serviceItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(serviceItem.fileName)).exists()));
                            if (!hasFile) {
                                activity.cacheService.setItemDownloaded(itemFilename, false);
                                changed = true;
                            }
                        }
                        else {
                            // A record in state DOWNLOADED without the flag gets the flag back
                            // when its file exists, or is reset to NONE.
                            if (serviceItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = (cacheEnabled && (activity.cacheService != null && serviceItem.fileName != null && serviceItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(serviceItem.fileName)).exists()));
                                if (hasFile) {
                                    activity.cacheService.setItemDownloaded(itemFilename, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(itemFilename, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }

                        CacheItem.CacheState state = serviceItem.state;
                        // With prefetching enabled, queued rows that are downloadable and not live
                        // streams start downloading.
                        if (cacheQueueEnabled && state == CacheItem.CacheState.QUEUED) {
                            // Start downloading if not a live stream
                            if (playlistItem.isDownloadable() && !playlistItem.source.isLiveStream()) {
                                activity.cacheService.downloadDefault(playlistItem.uri);
                            }
                        }

                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            // A row still marked playing or streaming that the service is not
                            // playing is set to STOPPED.
                            if (!isPlaylistPlaying || !isPlaylistItemPlaying) {
                                activity.cacheService.setItemStatus(itemFilename, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // Mark the track that is currently playing
                    if (isPlaylistPlaying && isPlaylistItemPlaying) {
                        // The current row is marked STREAMING, PLAYING or PAUSED, and changed is
                        // set each time, so every sync during playing or paused playback redraws
                        // the rows.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemStatus(itemFilename, CacheItem.CacheState.STREAMING);
                            }
                            else {
                                activity.cacheService.setItemStatus(itemFilename, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(itemFilename, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }

            // No active service, just manage downloaded files
            else {
                // Without the audio service only the file checks run; playback states are left as
                // stored.
                for (int i = 0, end = activity.playlist.size(); i < end; ++i) {
                    if (this.isCancelled()) {
                        break;
                    }
                    final AudioItem playlistItem = activity.playlist.getItem(i);
                    if (playlistItem == null) {
                        continue;
                    }

                    String itemFilename = playlistItem.uri;

                    if (activity.cacheService.containsItem(itemFilename)) {
                        final CacheItem serviceItem = activity.cacheService.getCacheItem(itemFilename);
                        if (serviceItem.downloaded) {
                            boolean hasFile = (cacheEnabled && (activity.cacheService != null && serviceItem.fileName != null && serviceItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(serviceItem.fileName)).exists()));
                            if (!hasFile) {
                                activity.cacheService.setItemDownloaded(itemFilename, false);
                                changed = true;
                            }
                        }
                        else {
                            if (serviceItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = (cacheEnabled && (activity.cacheService != null && serviceItem.fileName != null && serviceItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(serviceItem.fileName)).exists()));
                                if (hasFile) {
                                    activity.cacheService.setItemDownloaded(itemFilename, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(itemFilename, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path.
            boolean changed = (Boolean)result;
            // A cancelled task redraws nothing.
            if (!this.isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
             }

        }

        @Override
        protected final void onCancelled() {
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int soundType) {
        // Maps the three RingtoneManager types to their display names for toasts; any other value
        // throws IllegalArgumentException.
        int typeId = -1;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            }
        }
        return getString(typeId);
    }
}
