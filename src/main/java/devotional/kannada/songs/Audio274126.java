/*
 * A single playlist screen for audio, with footer controls and a list of tracks. onCreate builds
 * the playlist from resource arrays, or asks Audio274126_PlaylistManager to load or expand it; the
 * manager answers through local broadcasts, and both sides pass the playlist object through that
 * class's static loaded-playlist slot. onStart binds AudioService for playback and
 * AudioCacheService for downloads and registers four receivers, and onStop undoes all of it. Play,
 * pause, stop and skip requests go to AudioService as startService intents, while the bound
 * reference is used to read state and to hand over the playlist. The playlist, audioService and
 * cacheService fields are shared by the receivers, the click and menu handlers and CacheSyncTask.
 * CacheSyncTask brings each row's cache state back in line with the files on disk and the player
 * whenever the list or the cache changes.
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

/**
 * PlaylistAdapter receives this activity three times in refreshList: as row-tap listener, as
 * context-menu populator and as context. The footer buttons wired in onCreate also report here
 * through onClick.
 */
public class Audio274126 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuPopulator {

    /**
     * Handles the AudioService broadcasts that onStart registers. They drive the footer controls
     * (title, seek bar, times, play/pause buttons, time blink) and redraw the rows after a state
     * change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Each branch returns after handling its action, so at most one branch runs for each
         * broadcast.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            // Playback of a different playlist, or a service or playlist that is still null,
            // leaves this screen untouched, so another screen's player does not move these
            // controls.
            if (isPlayingCurrentPlaylist() == false) return;

            // STATE_CHANGED carries the state as an enum constant name, which the switch below
            // turns into button, blink and progress changes.
            if ("devotional.kannada.songs.broadcast.STATE_CHANGED".equals(action) == true) {

                final String stateText = intent.getStringExtra("devotional.kannada.songs.extra.STATE");
                intent.getIntExtra("devotional.kannada.songs.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the extra is missing.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);

                switch (playbackState) {

                    // A new track is being prepared, so the title shows its now-playing text, the
                    // pause button appears early, and the position restarts at zero before the
                    // first POSITION_CHANGED arrives.
                    case Preparing: {

                        // audioService can be null here only if it was nulled in onDestroy after
                        // this receiver passed the playlist check.
                        if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        if (seekBar != null) seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        break;

                    }

                    // Stopped: the bar and time go back to zero and the play button returns.
                    case Stopped: {

                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        // The title is blanked unless it already shows the no_track text, so a "no
                        // track" message set by updatePlayerUi stays visible after a stop.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {

                            setTrackTitleText("");

                        }

                        break;

                    }

                    // updatePlayerUi reads duration and position again and, while the service is
                    // playing, posts progressTicker to move the bar every second.
                    case Playing: {

                        updatePlayerUi();

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        break;

                    }

                    // Paused makes the current time blink until a later Preparing, Playing or
                    // Stopped state calls stopTimeBlink.
                    case Paused: {

                        updatePlayPauseButtons(false);

                        startTimeBlink();

                        break;

                    }

                    default: break;

                }

                // Any state change redraws every row, so per-row content that depends on playback
                // follows the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();

                return;

            }

            // POSITION_CHANGED moves the bar and the current-time label together. The position is
            // in the same unit as getDuration, which updatePlayerUi uses as the bar's max.
            if ("devotional.kannada.songs.broadcast.POSITION_CHANGED".equals(action) == true) {

                if (seekBar != null) {

                    // A missing extra reads as 0, which puts the bar back at the start.
                    final int seekPosition = intent.getIntExtra(
                        "devotional.kannada.songs.extra.SEEK_POSITION",
                        0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));

                }

                return;

            }

            // The service's now-playing text goes into the title slot, with two substitutions
            // handled below.
            if ("devotional.kannada.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {

                String nowPlayingText = intent.getStringExtra("devotional.kannada.songs.extra.NOW_PLAYING_TEXT");

                // A null or empty text turns into the no_track string. For example, an extra of ""
                // shows R.string.no_track, and statusText records it.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {

                    nowPlayingText = getString(R.string.no_track);

                }

                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false) {

                    // A track text that arrives while the service is stopped is blanked, matching
                    // the Stopped branch, unless the title already reads no_track.
                    nowPlayingText = "";

                }

                setTrackTitleText(nowPlayingText);

                return;

            }

            // TRACK_CHANGED is consumed with no change; the row redraw and title come from the
            // STATE_CHANGED and NOW_PLAYING_TEXT_CHANGED broadcasts.
            if ("devotional.kannada.songs.broadcast.TRACK_CHANGED".equals(action) == true) {

                return;

            }

            // A service error puts its message in the title slot. A null message leaves the title
            // as it was.
            if ("devotional.kannada.songs.broadcast.ERROR".equals(action) == true) {

                final String errorText = intent.getStringExtra("devotional.kannada.songs.extra.ERROR_MESSAGE");

                if (errorText != null) {

                    setTrackTitleText(errorText);

                }

                return;

            }

        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("devotional.kannada.songs.SetRingtoneService.RINGTONE_SET".equals(action) == true) {

                return;

            }

            if ("devotional.kannada.songs.SetRingtoneService.ERROR".equals(action) == true) {

                return;

            }

        }

    }

    /**
     * Registered in onStart for the cache service's status, downloaded, deleted, cancelled, error
     * and loaded broadcasts. The action is not inspected, so every one of them triggers the same
     * redraw and resync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            // The rows show the cache state, so every cache event redraws them.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            // Any cache change brings the rows' cache states up to date again.
            startCacheSync();

        }

    }

    /**
     * Handles replies to the LOAD, EXPAND and SAVE intents sent to Audio274126_PlaylistManager.
     * The playlist itself comes from the manager's static getLoadedPlaylist slot, not from the
     * intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            // PLAYLIST_LOADED: a saved playlist file was read, and it replaces the screen's list.
            if ("devotional.kannada.songs.Audio274126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true) {

                // This is computed before the playlist field is replaced, because afterwards
                // isSameAs would compare against the new list. A service with no playlist yet
                // counts as playing this one, so it gets the new list.
                boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Modes are read before the swap so the user's choice, from preferences first and
                // otherwise from the old list, overrides whatever the loaded file holds.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // A null slot means nothing usable came back, and the screen keeps its current
                // list.
                final Playlist playlistToAdopt = Audio274126_PlaylistManager.getLoadedPlaylist();

                if (playlistToAdopt != null) {

                    playlist = playlistToAdopt;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    // adoptPlaylist carries the service's current track index and playback state
                    // over to the new list before the list is drawn.
                    adoptPlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // The loaded list is written back so the file holds the modes just applied.
                    // The EXPANDED branch skips this because EXPAND is sent with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // Only a service that was on this list, or had none, gets the new instance
                    // again, with playback restarting from position 0 on the next play.
                    if (playingCurrentPlaylist == true) {

                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;

                    }

                    // Redraws the footer for the new list. A paused track of this list starts
                    // blinking again, because updatePlayerUi does not start the blink.
                    updatePlayerUi();

                    if (audioService != null) {

                        if (isPlayingCurrentPlaylist() == true) {

                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                                startTimeBlink();

                            }

                        }

                    }

                }

                return;

            }

            // No saved file could be used, so the list is rebuilt from the resource arrays through
            // expandPlaylist, which answers later with PLAYLIST_EXPANDED or ERROR.
            if ("devotional.kannada.songs.Audio274126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true) {

                expandPlaylist();

                return;

            }

            // PLAYLIST_EXPANDED takes the same steps as LOADED, except that it does not save and
            // does not refresh the footer, and it always stops the refresh spinner.
            if ("devotional.kannada.songs.Audio274126.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true) {

                boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                final Playlist playlistToAdopt = Audio274126_PlaylistManager.getLoadedPlaylist();

                if (playlistToAdopt != null) {

                    playlist = playlistToAdopt;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    if (playingCurrentPlaylist == true) {

                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;

                    }

                }

                // The spinner is hidden even when no playlist came back, so a failed expansion
                // does not leave it spinning.
                hideRefreshAction();

                return;

            }

            if ("devotional.kannada.songs.Audio274126.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true) {

                return;

            }

            // ERROR carries a PlaylistStatus name. Only ERROR_EXPANDING changes the screen, by
            // stopping the spinner that expandPlaylist started.
            if ("devotional.kannada.songs.Audio274126.PlaylistManager.broadcast.ERROR".equals(action) == true) {

                final String statusName = intent.getStringExtra("devotional.kannada.songs.PlaylistManager.extra.STATUS");

                if (statusName != null) {

                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {

                        case ERROR_EXPANDING: {

                            hideRefreshAction();

                            break;

                        }

                        default: break;

                    }

                }

            }

        }

    }

    private static boolean defaultEnabled = true;

    /**
     * Shared by all instances, and used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Overwritten by applyThemeColors, which onCreate calls; it tints play, pause, prev and next,
     * the title and both time labels.
     */
    private int accentColor = -536870913;

    /**
     * Set only from a toolbar swatch other than -1, and used as the background of the
     * music_controls footer.
     */
    private int toolbarColor;

    /**
     * These flags, together with notificationEnabled, ringtoneEnabled and shareEnabled, decide
     * which context-menu entries populateContextMenu adds and which actions onContextItemSelected
     * carries out.
     */
    private boolean alarmEnabled = true;

    /**
     * When true, the next refreshList or service connection starts track 0 once and then clears
     * the flag. onCreate sets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. onServiceDisconnected and
     * onStop leave it set, so the checks against null here do not tell whether the service is
     * bound.
     */
    private AudioService audioService;

    /**
     * The four receiver fields are non-null exactly while their receiver is registered with
     * broadcastManager. onStart registers only when the field is null, and onStop unregisters and
     * nulls it.
     */
    private AudioServiceReceiver audioReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Null until cacheConnection connects, and again after onStop or a disconnect. Download,
     * cancel and delete actions then fall back to startService intents where one exists.
     */
    private AudioCacheService cacheService;

    private AdHelper playerHelper;

    /**
     * Looked up again in updatePlayerUi and nulled in onStop. progressTicker stops rescheduling
     * once it finds this null.
     */
    private SeekBar seekBar;

    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows. onServiceConnected can replace it with the service's own
     * instance when both are the same list, after which index and mode changes made here are seen
     * by the service too.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;

    /**
     * The refresh menu item whose action view becomes a spinner. It is null before the options
     * menu is built and when refreshPending removed the item.
     */
    private MenuItem refreshItem;

    private TextView totalTimeView;

    private TextView currentTimeView;

    /**
     * Cached lazily by setTrackTitleText. playTrackAt and onStop null it, and updatePlayerUi
     * treats null as a sign the title must be set again.
     */
    private TextView trackTitleView;

    private ImageButton pauseButton;

    private ImageButton playButton;

    /**
     * Whether the track resources need Audio274126_PlaylistManager to build the list. It is kept
     * across recreation through instance state and decides saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;

    private boolean notificationEnabled = true;

    private boolean ringtoneEnabled = true;

    private boolean retainingInstance;

    private boolean shareEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * Keeps the refresh item in the options menu. It is set when the list is expandable.
     */
    private boolean refreshPending;

    /**
     * Records a spinner request made before refreshItem existed, so onCreateOptionsMenu can show
     * it once the menu is built.
     */
    private boolean progressOnReady;

    /**
     * One toast reused by showToast, so a quick series of mode changes replaces the shown text
     * instead of queueing toasts.
     */
    private Toast toast = null;

    private CacheSyncTask cacheSyncTask;

    private AudioCacheServiceReceiver cacheReceiver;

    private boolean cacheBound;

    /**
     * serviceBound and serviceBindPending together keep onStart from binding AudioService twice.
     * onStop unbinds if either is set, and both go back to false.
     */
    private boolean serviceBound = false;

    /**
     * pendingRequestCode and pendingTrackIndex hold the chosen sound type (1 ringtone, 2
     * notification, 3 alarm) and row while a permission dialog or the settings screen is open. -1
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;

    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Color for the shuffle and repeat indicators when their mode is off. applyThemeColors derives
     * it from the accent color through the toolbar theme.
     */
    private int iconColor = -536870913;

    private boolean serviceBindPending = false;

    /**
     * The last text passed to setTrackTitleText, kept even when the view is missing. Several
     * branches compare it with the no_track string before replacing the title, and it survives
     * recreation as StatusText.
     */
    private String statusText;

    private LocalBroadcastManager broadcastManager;

    /**
     * Starts at -1 and is filled in onCreate from AppNames.getDefaultColor. AppNames.getName later
     * uses it for the fallback share text.
     */
    int appIndex = -1;

    /**
     * Toggle state of timeBlinker: true while the current-time label is hidden.
     */
    private boolean timeHidden = false;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Row index from the AutoPlayTrack intent extra on a fresh start, or -1. refreshList or
     * onServiceConnected uses it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The inflated body of the track info dialog (id 2). onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * True while the track info dialog should be on screen. It is saved in instance state and
     * makes onCreate reload the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll of the dialog's scroll view, saved on recreation and reapplied in
     * onPrepareDialog through a posted scrollTo.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings are the dialog's sections, filled by fillTrackInfo and kept across
     * recreation. An empty or null value hides its section.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcastInfo;

    String trackInfoDescription;

    /**
     * The row whose information is being fetched while progress dialog 3 is shown. It is saved as
     * GettingTrackInfo, and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * The running info task for dialog 3. The progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Restored from instance state under LastBad7Html and compared by isNewUrl. A live stream
     * whose URI equals it skips the remote fetch in onPrepareDialog.
     */
    volatile String lastBadUrl;

    /**
     * Builds "title (album, artist, year) uri" with missing parts and their commas left out, then
     * wraps it in the listening_to format. For example, title "Song", album "A", no artist, year
     * "1999" and a URI of "x.mp3" give "Song (A, 1999) x.mp3". An item without a title gives its
     * URI alone.
     */
    private String buildListeningText(final AudioItem audioItem) {

        String result = "";

        if (audioItem != null) {

            final String title = audioItem.title;

            if (title != null && title.length() > 0) {

                result = title;

                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of album, artist or year is
                // non-empty.
                if (haveAlbum == true || haveArtist == true || haveYear == true) {

                    result += " (";

                    if (haveAlbum == true) {

                        result += album;

                        if (haveArtist == true) {

                            result += ", " + artist;

                        }

                        if (haveYear == true) {

                            result += ", " + year;

                        }

                    }

                    else if (haveArtist == true) {

                        result += artist;

                        if (haveYear == true) {

                            result += ", " + year;

                        }

                    }

                    else if (haveYear == true) {

                        result += year;

                    }

                    result += ")";

                }

                // The URI is appended only when hasUri reports one, with a space between it and
                // the title part.
                if (audioItem.hasUri() == true) {

                    if (result.length() > 0) result += " ";

                    result += audioItem.uri;

                }

            } else {

                String url = audioItem.uri;

                if (url != null && url.length() > 0) {

                    result = audioItem.uri;

                }

            }

        }

        // Even an empty result is passed through the listening_to format string.
        return getString(R.string.listening_to, result);

    }

    /**
     * Order of sources: saved preference, then the screen's playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {

        Playlist.RepeatMode result = getSavedRepeatMode();

        // getSavedRepeatMode returns OFF when nothing is stored, so this fallback chain runs only
        // when getPrefs gives null.
        if (result == null) {

            if (playlist != null) {

                result = playlist.repeatMode;

            } else if (audioService != null) {

                result = audioService.getRepeatMode();

            }

            else {

                result = Playlist.RepeatMode.OFF;

            }

        }

        return result;

    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {

        Playlist.ShuffleMode result = getSavedShuffleMode();

        if (result == null) {

            if (playlist != null) {

                result = playlist.shuffleMode;

            } else if (audioService != null) {

                result = audioService.getShuffleMode();

            }

            else {

                result = Playlist.ShuffleMode.SEQUENTIAL;

            }

        }

        return result;

    }

    /**
     * Reads REPEAT_MODE from getPrefs, with OFF's name as the default. It returns null only when
     * there is no preferences object.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {

        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            final String repeatModeName = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            // A stored name that is no longer a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            result = Playlist.RepeatMode.valueOf(repeatModeName);

        }

        return result;

    }

    /**
     * Same as getSavedRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default. An unknown
     * stored name throws in valueOf.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {

        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            final String shuffleModeName = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            result = Playlist.ShuffleMode.valueOf(shuffleModeName);

        }

        return result;

    }

    private static String getEventName() {

        return "Audio".toLowerCase() + "_event";

    }

    /**
     * Turns a RingtoneManager type into its label for toasts.
     */
    private String getRingtoneTypeName(final int ringtoneType) {

        int result = R.string.ringtone;

        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE: {

                result = R.string.ringtone;

                break;

            }

            case RingtoneManager.TYPE_NOTIFICATION: {

                result = R.string.notification_sound;

                break;

            }

            case RingtoneManager.TYPE_ALARM: {

                result = R.string.alarm_sound;

                break;

            }

            // Other values throw. startSetRingtoneService passes only the three types listed
            // above.
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }

        return getString(result);

    }

    /**
     * Only MEDIA_MOUNTED counts. Storage mounted read-only reports a different state, so ringtone
     * setting refuses it.
     */
    private static boolean isExternalStorageMounted() {

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            return true;

        }

        return false;

    }

    /**
     * Hands newPlaylist to the bound service while keeping the service's position in the list.
     * When the service's old list is the same list as the new one but does not match the screen's
     * list, the current track is found again in the new list, first as an item and then by URI,
     * and becomes its current index. Does nothing when the service or the new list is null.
     */
    private void adoptPlaylist(final Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {

            final Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {

                Playlist.reset();

                // Comparison is with the playlist field, which the receivers set to newPlaylist
                // before calling, so this branch runs only when the service's list does not match
                // the list being adopted.
                if (oldPlaylist.matches(playlist) == false) {

                    // The service is playing an unrelated list, so it keeps its own list and
                    // nothing is handed over.
                    if (oldPlaylist.isSameAs(newPlaylist) == false) return;

                    int currentIndex = oldPlaylist.getCurrentIndex();

                    // The old index is trusted only when it still points at the item the service
                    // reports as current. Otherwise, or at -1, the current item is searched for.
                    if (currentIndex == -1 || AudioItem.areSameTrack(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false) {

                        final AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {

                            // A track found neither by item nor by URI leaves -1, which
                            // isValidIndex rejects, so the new list keeps its own current index.
                            currentIndex = newPlaylist.indexOf(currentTrack);

                            if (currentIndex == -1) {

                                // If the item isn't found, try its URI
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);

                            }

                        } else {

                            currentIndex = -1;

                        }

                    }

                    if (newPlaylist.isValidIndex(currentIndex) == true) {

                        newPlaylist.setCurrentIndex(currentIndex);

                    }

                }

                // Copying the state lets rows of the new list show the service's playing or paused
                // state before the next broadcast.
                newPlaylist.playbackState = audioService.getPlaybackState();

            }

            // Resetting startPosition means a later play on this list starts at the beginning of
            // the track.
            audioService.setPlaylist(newPlaylist);

            audioService.startPosition = 0;

        }

    }

    /**
     * customColor -1 means "use the toolbar theme's primary color". Any other value is used as the
     * accent directly, as onToolbarSwatchReady does with the swatch text color. If the theme
     * attribute does not resolve, the accent keeps its previous value.
     */
    private void applyThemeColors(final int customColor) {

        if (customColor == -1) {

            final int useTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (useTheme != 0) {

                Context themeContext = ThemeUtils.getThemeContext(this, useTheme);

                accentColor = ThemeUtils.getPrimaryColor(themeContext);

            }

        }

        else {

            accentColor = customColor;

        }

        // The indicators use the theme's secondary text color derived from the accent, or the
        // accent itself when the toolbar theme attribute does not resolve.
        iconColor = accentColor;

        final int useTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (useTheme != 0) {

            Context themeContext = ThemeUtils.getThemeContext(this, useTheme);

            iconColor = ThemeUtils.getSecondaryTextColor(themeContext, accentColor);

        }

        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null) {

            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null) {

            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {

            textView.setTextColor(accentColor);

        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {

            textView.setTextColor(accentColor);

        }

        imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null) {

            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        }

        imageView = (ImageView)findViewById(R.id.next);

        if (imageView != null) {

            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (imageView != null) {

            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {

            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null) {

            textView.setTextColor(accentColor);

        }

    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so the answer is true. From
     * M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {

        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            result = Settings.System.canWrite(this);

        }

        return result;

    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * that the file at the cache service's path for the name is on disk.
     */
    private boolean cachedFileExists(final String fileName) {

        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();

    }

    /**
     * A named preferences file for the repeat and shuffle modes. The list scroll and player state
     * go to getPreferences, a separate store.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences("devotional.kannada.songs.AudioActivity", Context.MODE_PRIVATE);

    }

    /**
     * Reports telephony unless the TelephonyManager says PHONE_TYPE_NONE. A missing
     * TelephonyManager counts as telephony. This gates the ringtone menu entry and ringtone
     * setting.
     */
    private boolean hasTelephony() {

        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {

            int phoneType = telephonyManager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {

                result = false;

            }

        }

        return result;

    }

    /**
     * Asks Audio274126_PlaylistManager to build the playlist from the four resource arrays. An
     * empty named playlist with the current modes goes through the static loaded-playlist slot,
     * and the manager fills it. The reply arrives in PlaylistManagerReceiver as PLAYLIST_EXPANDED
     * or ERROR.
     */
    private void expandPlaylist() {

        final Intent intent = new Intent(
                "devotional.kannada.songs.Audio274126.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio274126_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio274126/playlist_4";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        // The class name is the list id. onCreate's resource builder uses the same id, so lists
        // from both paths carry one id.
        builder.id = getClass().getName();

        // The slot must be filled before startService, because the manager reads it rather than
        // any intent extra.
        Audio274126_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio274126_track_files);
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio274126_track_titles);
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio274126_track_descriptions);
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio274126_track_types);
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME", "Audio274126_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED branch of the receiver does
        // not call savePlaylist.
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the spinner now, or defers it until the options menu exists.
        showRefreshAction();

    }

    /**
     * Fills the dialog fields from an item and an optional remote result. With a result other than
     * TrackResult.empty(), a non-empty stream title is added to the item title after a blank line,
     * and the shoutcast block has five lines: status, current and unique listeners, peak, max and
     * bitrate. Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(final AudioItem item, final TrackResult trackInfo) {

        String shoutcast;

        if (trackInfo != null && trackInfo != TrackResult.empty()) {

            final String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = trackInfo.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getStreamTitle() : item.title;

            // Any non-zero online value reads as online. For example, online 1 with 12 current and
            // 9 unique listeners starts with the metadata_status_online text and then the
            // metadata_current_listeners line filled with 12 and 9.
            shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

            shoutcast += lineSeparator;

            shoutcast += getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners));

            shoutcast += lineSeparator;

            shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners));

            shoutcast += lineSeparator;

            shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners));

            shoutcast += lineSeparator;

            shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));

        } else {

            trackInfoTitle = item.title;

            shoutcast = "";

        }

        trackInfoShoutcastInfo = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;

    }

    /**
     * Puts the current playlist into the adapter, restores the scroll and resyncs the cache
     * states. It then starts autoplay when the service is bound: autoPlayTrack when it is set,
     * otherwise track 0 if autoPlayPending. Autoplay waits for onServiceConnected when the service
     * or the list is still missing.
     */
    private void refreshList() {

        if (recyclerView == null) return;

        // The first call creates the adapter with this activity in all three roles. Later calls
        // swap only the list, so the RecyclerView keeps its adapter.
        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio274126));

        } else {

            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {

                adapter.setPlaylist(playlist);

            }

        }

        restoreListScroll();
        // The list has arrived: its cache states are checked against the services.
        startCacheSync();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||, so this starts playback when the service is stopped,
                // or when it is paused on another list. For example, with autoPlayTrack 3, a
                // service paused on this same list is left alone, and autoPlayTrack is still reset
                // to -1.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {

                    playTrackAt(autoPlayTrack);

                }

                autoPlayTrack = -1;

            } else {

                // Without a pending autoplay there is nothing more to do.
                if (autoPlayPending == false) return;

                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {

                    playTrackAt(0);

                }

            }

            // Reached only with both the playlist and the service present, so a pending autoplay
            // survives until a later call can act on it.
            autoPlayPending = false;

        }

    }

    /**
     * Removes the spinner and clears progressOnReady, so onCreateOptionsMenu does not show it
     * again.
     */
    private void hideRefreshAction() {

        if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

        progressOnReady = false;

    }

    /**
     * True only for a non-null URI that differs from lastBadUrl; null is never new.
     */
    private boolean isNewUrl(final String url) {

        boolean result = false;

        if (url != null) {

            result = url.equals(lastBadUrl) == false;

        }

        return result;

    }

    /**
     * False while either side is null, which also makes AudioServiceReceiver ignore broadcasts
     * before the service connects.
     */
    private boolean isPlayingCurrentPlaylist() {

        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());

    }

    /**
     * Asks the manager to read the saved playlist file. expirationMillisecs is sent as
     * MAX_AGE_MILLISECS; onCreate passes 0 while a track info dialog is being restored and a day
     * otherwise. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expirationMillisecs) {

        final Intent intent = new Intent(
                "devotional.kannada.songs.Audio274126.PlaylistManager.action.LOAD",
                null,
                this,
                Audio274126_PlaylistManager.class);

        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME", "Audio274126_playlist.json");
        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillisecs);

        startService(intent);

    }

    /**
     * Makes index current on the screen's list, hands that list to the service and sends a play
     * intent carrying the index. Nothing is sent when the adapter has no item there or the service
     * is not bound, although the current index has already moved.
     */
    private void playTrackAt(final int index) {

        if (playlist != null) playlist.setCurrentIndex(index);

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        // The item comes from the adapter rather than the playlist, so this needs refreshList to
        // have created the adapter.
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;

            audioService.setAutoStart(false);

            final Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            // The service starts the track given by TRACK_INDEX, and startPosition 0 makes it
            // start from the beginning.
            playIntent.putExtra("devotional.kannada.songs.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Nulling the view makes updatePlayerUi set the title again from the service's
            // now-playing text.
            trackTitleView = null;

            // When the service is not bound yet, the UI refresh happens in onServiceConnected
            // instead. serviceBindPending keeps onStart from binding a second time.
            if (serviceBound == false) {

                serviceBindPending = true;

                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);

            } else {

                updatePlayerUi();

            }

        }

    }

    /**
     * Runs when the app may not write system settings. The request is remembered and a confirm
     * dialog shown; OK opens the system write-settings screen with request code 50, and
     * onActivityResult carries on from there. Cancel, back or dismiss clear the pending pair.
     */
    private void requestWriteSettingsThenSet(
        final int requestCode,
        final int trackIndex) {

        pendingRequestCode = requestCode;

        pendingTrackIndex = trackIndex;

        String promptText = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_NEGATIVE: {

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                        break;

                    }

                    case DialogInterface.BUTTON_POSITIVE: {

                        // Opens the write-settings screen for this app's package only.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                        final Uri uri = Uri.parse("package:devotional.kannada.songs");

                        intent.setData(uri);

                        startActivityForResult(intent, 50);

                        break;

                    }

                    default: {

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                        break;

                    }

                }

            }

        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                pendingRequestCode = -1;
                pendingTrackIndex = -1;

            }

        };

        showConfirmDialog(promptText, onClickListener, onCancelListener);

    }

    /**
     * Looks up the seek bar if onStop cleared it, then shows position 0.
     */
    private void resetProgress() {

        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) seekBar.setProgress(0);

        setCurrentTimeText("0:00");

    }

    /**
     * Scrolls to the first row saved by saveListScroll, or to row 0 when nothing is stored.
     */
    private void restoreListScroll() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {

            int firstItemIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {

                layoutManager.scrollToPosition(firstItemIndex);

            }

        }

    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this list, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(final boolean playing) {

        boolean showPause = playing == true && isPlayingCurrentPlaylist() == true;

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {

            if (showPause == true) {

                playButton.setVisibility(View.GONE);

            } else {

                playButton.setVisibility(View.VISIBLE);

            }

        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {

            if (showPause == true) {

                pauseButton.setVisibility(View.VISIBLE);

            } else {

                pauseButton.setVisibility(View.GONE);

            }

        }

    }

    /**
     * Stores the first fully visible row, with the playlist's playback state and current index, in
     * the activity's own preferences. commit writes synchronously, so the values are stored before
     * onPause returns.
     */
    private void saveListScroll() {

        if (layoutManager != null) {

            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION (no row fully visible, or an empty list) is stored as row 0.
            if (firstItemIndex == RecyclerView.NO_POSITION) {

                firstItemIndex = 0;

            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    editor.putInt("listIndex", firstItemIndex);

                    if (playlist != null) {

                        AudioService.PlaybackState playerState = playlist.playbackState;

                        final String stateName = playerState.name();

                        editor.putString("playerState", stateName);

                        final int currentTrackIndex = playlist.getCurrentIndex();

                        editor.putInt("currentTrack", currentTrackIndex);

                    }

                    editor.commit();

                }

            }

        }

    }

    /**
     * Redraws the footer from the service. When the service is missing or on another list, the bar
     * is disabled and zeroed and the title reads no_track. Otherwise the bar's max becomes the
     * track duration, the position and both times are shown (an unknown -1 shows 0:00), and a
     * playing track starts progressTicker.
     */
    private void updatePlayerUi() {

        // Looked up every time, because onStop nulls the field and the footer comes from a
        // ViewStub.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {

            if ((audioService == null) || (this.isPlayingCurrentPlaylist() == false)) {

                seekBar.setEnabled(false);

                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                setTrackTitleText(getString(R.string.no_track));

                stopTimeBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();

            }

            else {

                seekBar.setEnabled(true);

                if (audioService.hasTrack() == true) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it is unknown or reads no_track, so an error
                    // or blank set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) == true) {

                        setTrackTitleText(audioService.getNowPlayingText());

                    }

                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {

                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText(TimeFormatter.format(currentPosition));

                    }

                    else {

                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                    }

                    int totalTime = audioService.getDuration();

                    if (totalTime != -1) {

                        setTotalTimeText(TimeFormatter.format(totalTime));

                    }

                    else {

                        setTotalTimeText("0:00");

                    }

                    // Each call while playing posts one more progressTicker, which then keeps
                    // reposting itself every 1000 ms until playback ends.
                    if (audioService.isPlaying() == true) {

                        seekBar.postDelayed(progressTicker, 1000L);

                    }

                } else {

                    seekBar.setProgress(0);

                }

                // The listener is replaced on each refresh. Only drags by the user are handled, so
                // setProgress calls from the ticker and receivers do not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser) {

                        // A drag while the service is on another list moves the bar and the label
                        // but does not seek.
                        if (fromUser == true && audioService != null) {

                            if (isPlayingCurrentPlaylist() == true) {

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

                // Bases the buttons on the service's own isPlaying, which updatePlayPauseButtons
                // combines with the playlist check.
                updatePlayPauseButtons(audioService.isPlaying());

            }

        }

    }

    /**
     * Asks the manager to write the screen's playlist to Audio274126_playlist.json. The list is
     * passed through the static slot, and the manager confirms with PLAYLIST_SAVED.
     */
    private void savePlaylist() {

        Intent intent = new Intent(
                "devotional.kannada.songs.Audio274126.PlaylistManager.action.SAVE",
                null,
                this,
                Audio274126_PlaylistManager.class);

        intent.putExtra("devotional.kannada.songs.PlaylistManager.extra.FILENAME", "Audio274126_playlist.json");

        Audio274126_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);

    }

    /**
     * Second step for setting a sound: the WRITE_EXTERNAL_STORAGE grant. With it, the request code
     * picks the ringtone type and SetRingtoneService starts at once. Without it, the system
     * request is raised, after a rationale dialog when Android asks for one, and
     * onRequestPermissionsResult continues with pendingTrackIndex.
     */
    private void setAsTypeWithPermission(
        final int requestCode,
        final int trackIndex) {

        pendingRequestCode = requestCode;

        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // On the rationale path, OK requests the permission with the pending code, which
            // equals requestCode unless another request replaced it meanwhile.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String promptText = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_NEGATIVE: {

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;

                            }

                            case DialogInterface.BUTTON_POSITIVE: {

                                ActivityCompat.requestPermissions(Audio274126.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

                                break;

                            }

                            default: {

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;

                            }

                        }

                    }

                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                    }

                };

                showConfirmDialog(promptText, onClickListener, onCancelListener);

            }

            else {

                ActivityCompat.requestPermissions(Audio274126.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

            }

            // The pending pair stays set on this path, because the result callback still needs it.
            return;

        }

        // Codes 1, 2 and 3 are the context-menu group ids for ringtone, notification and alarm.
        // Any other code does nothing.
        switch (requestCode) {

            case 1: {

                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);

                break;

            }

            case 2: {

                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;

            }

            case 3: {

                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);

                break;

            }

            default: break;

        }

        // The request has been handled, so nothing stays pending for onActivityResult.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    }

    /**
     * Looks the label up lazily, because the footer is inflated from a ViewStub and onStop does
     * not clear this view.
     */
    private void setCurrentTimeText(String time) {

        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null) currentTimeView.setText(time);

    }

    /**
     * Applies the mode to the service and to the screen's list, redraws the indicator and stores
     * REPEAT_MODE, which getEffectiveRepeatMode then prefers over both. A toast appears only for a
     * non-empty text, so the options menu passes null and the footer button passes a message.
     */
    private void setRepeatMode(
        final Playlist.RepeatMode repeatMode,
        final String confirmationText) {

        if (audioService != null) audioService.setRepeatMode(repeatMode);

        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("REPEAT_MODE", repeatMode.name());

                editor.commit();

            }

        }

        if (confirmationText != null && confirmationText.length() > 0) {

            showToast(confirmationText);

        }

    }

    /**
     * Applies the shuffle mode to the screen's list and to the service's list, redraws the
     * indicator and stores PLAYLIST_MODE. Switching to SHUFFLE shuffles at once. Switching to
     * SEQUENTIAL only changes the mode field in this method.
     */
    private void setShuffleMode(
        final Playlist.ShuffleMode shuffleMode,
        final String confirmationText) {

        if (playlist != null) {

            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                playlist.shuffle();

            }

        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioServicePlaylist != null) {

            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                // The service's list is shuffled again only when there is no screen list or
                // hasSameOrder reports the two in different orders, so a list shared with the
                // screen is not shuffled twice.
                if (playlist == null || audioServicePlaylist.hasSameOrder(playlist) == false) {

                    audioServicePlaylist.shuffle();

                }

            }

        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("PLAYLIST_MODE", shuffleMode.name());

                editor.commit();

            }

        }

        if (confirmationText != null && confirmationText.length() > 0) {

            showToast(confirmationText);

        }

    }

    private void setTotalTimeText(final String totalTime) {

        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null) totalTimeView.setText(totalTime);
    }

    /**
     * statusText is recorded even when the view is not found, so later no_track comparisons still
     * see the last text.
     */
    private void setTrackTitleText(final String titleText) {

        this.statusText = titleText;

        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null) trackTitleView.setText(titleText);

    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE. Back or an outside tap goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(
        final String message,
        final DialogInterface.OnClickListener onClickListener,
        final DialogInterface.OnCancelListener onCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();

    }

    /**
     * With the menu already built, the spinner is shown at once. Otherwise the request is kept in
     * progressOnReady until onCreateOptionsMenu runs.
     */
    private void showRefreshAction() {

        if (refreshItem != null) {

            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);

            progressOnReady = false;

        }

        else {

            progressOnReady = true;

        }

    }

    /**
     * Checks in order: storage mounted, a playlist present, a valid row, not a live stream, and
     * telephony when the type is a ringtone. The first failed check shows a long toast and stops.
     * Then SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void startSetRingtoneService(
        final int trackIndex,
        final int ringtoneType) {

        if (isExternalStorageMounted() == false) {

            final String promptText = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType));

            Toast.makeText(this, promptText, Toast.LENGTH_LONG).show();

            return;

        }

        AudioItem item = null;

        // A missing playlist is reported here. An invalid index leaves item null and falls through
        // to the "could not get item" toast below.
        if (playlist != null) {

            if (playlist.isValidIndex(trackIndex) == true) {

                item = playlist.getItem(trackIndex);

            }

        }

        else {

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;

        }

        if (item != null) {

            if (item.source.isLiveStream() == true) {

                final String promptText = getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType));

                Toast.makeText(this, promptText, Toast.LENGTH_LONG).show();

                return;

            }

        }

        else {

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            return;

        }

        // Notification and alarm sounds are allowed without telephony; only the phone ringtone is
        // refused.
        if (hasTelephony() == false
                && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

            return;

        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("devotional.kannada.songs.SetRingtoneService.AUDIO_ITEM", item);

        intent.putExtra("devotional.kannada.songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

        intent.putExtra("devotional.kannada.songs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);

    }

    private void startTimeBlink() {

        if (timeBlinker != null) timeBlinker.start();

    }

    /**
     * Stopping leaves the label visible, because the blink may have left it INVISIBLE. Nothing
     * happens while the label has not been looked up yet.
     */
    private void stopTimeBlink() {

        if (timeBlinker != null) {

            if (currentTimeView != null) {

                timeBlinker.stop();

                currentTimeView.setVisibility(View.VISIBLE);

            }

        }

    }

    /**
     * Redraws both indicators from the effective modes, so preferences win over the list's own
     * fields.
     */
    private void updateModeIndicators() {

        updateShuffleIndicator(getEffectiveShuffleMode());

        updateRepeatIndicator(getEffectiveRepeatMode());

    }

    /**
     * OFF shows the plain repeat icon in iconColor. ALL_TRACKS shows the same icon and ONE_TRACK
     * the repeat-one icon, and the filter at the end leaves both in accentColor. Any other
     * constant returns early in iconColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {

        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);

        if (image != null) {

            int colorToUse = accentColor;

            switch (repeatMode) {

                case OFF: {

                    image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));

                    colorToUse = iconColor;

                    break;

                }

                case ALL_TRACKS: {

                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    int colorId = ThemeUtils.resolveColor(this, R.attr.colorPrimary);

                    image.setColorFilter(colorId);

                    break;

                }

                case ONE_TRACK: {

                    image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));

                    break;

                }

                default: {

                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                    return;

                }

            }

            image.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);

        }

    }

    /**
     * SEQUENTIAL sets the shuffle icon in iconColor. SHUFFLE keeps the drawable already on the
     * button and tints it with accentColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {

        ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (image != null) {

            int colorToUse = accentColor;

            switch (shuffleMode) {

                case SEQUENTIAL: {

                    image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));

                    colorToUse = iconColor;

                    break;

                }

                case SHUFFLE: {

                    break;

                }

                default: {

                    image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));

                    image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                    return;

                }

            }

            image.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);

        }

    }

    @Override
    public final void onTrackSelected(final int topPosition) {

        // Negative positions from the adapter are ignored.
        if (topPosition < 0) return;

        playTrackAt(topPosition);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id carries the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 11-13 downloads, 14-18 playback, 19 delete) and the item id
     * carries the row index, and onContextItemSelected switches on them. A missing list or an
     * invalid index adds nothing.
     */
    @Override
    public final void populateContextMenu(
        final ContextMenu contextMenu,
        final int index) {

        if (playlist == null || playlist.isValidIndex(index) == false) return;

        final AudioItem item = playlist.getItem(index);

        if (item != null) {

            final String title = item.title;

            contextMenu.setHeaderTitle(title);

            contextMenu.add(
                6,
                index,
                0,
                R.string.audio_context_menu_track_info);

        } else {

            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        }

        // The ringtone entry needs both the flag and a device with telephony, matching the check
        // in startSetRingtoneService.
        if (ringtoneEnabled == true && hasTelephony() == true) {

            contextMenu.add(
                1,
                index,
                0,
                R.string.audio_context_menu_ringtone);

        }

        if (notificationEnabled == true) {

            contextMenu.add(
                2,
                index,
                0,
                R.string.audio_context_menu_notification_sound);

        }

        if (alarmEnabled == true) {

            contextMenu.add(
                3,
                index,
                0,
                R.string.audio_context_menu_alarm_sound);

        }

        if (shareEnabled == true) {

            contextMenu.add(
                4,
                index,
                0,
                R.string.audio_context_menu_share);

        }

        // Download entries for items the cache can hold, chosen by the item's cache state.
        if (item != null && item.isDownloadable() == true && item.source.isLiveStream() == false) {

            // Without a bound cache service, CacheItem.empty() is checked in place of the real
            // entry, so its fields pick the entries.
            final CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();

            // Downloaded rows offer only delete. Queued or downloading rows offer only cancel, and
            // any other state offers both download entries.
            if (cacheItem.downloaded == true) {

                contextMenu.add(19, index, 0, R.string.audio_context_menu_delete_download);

            } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {

                contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);

            } else {

                contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);

                contextMenu.add(12, index, 0, R.string.audio_context_menu_download);

            }

        }

        // The current track of the list the service plays gets pause or resume, stop and restart;
        // any other row gets play.
        final boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

        // playlist cannot be null here, because the method returned early otherwise.
        if (isCurrent == true && (audioService.isPlaying() == true || audioService.isPaused() == true)) {

            if (audioService.isPlaying() == true) {

                contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);

            } else {

                contextMenu.add(15, index, 0, R.string.audio_context_menu_resume);

            }

            contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);

            contextMenu.add(18, index, 0, R.string.audio_context_menu_restart);

        } else {

            contextMenu.add(14, index, 0, R.string.audio_context_menu_play);

        }

    }

    /**
     * Runs the context-menu choice. The group id picks the action and the item id is the row index
     * from populateContextMenu. Handled groups return true, and anything else goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        final int itemId = item.getItemId();

        // An item id of -1 does not name a row, so the superclass handles it.
        if (itemId == -1) {

            return super.onContextItemSelected(item);

        }

        final int groupId = item.getGroupId();

        switch (groupId) {

            // Track info: the row is remembered and progress dialog 3 is shown, and
            // onPrepareDialog(3) starts the fetch for it.
            case 6: {

                if (playlist != null) {

                    final AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {

                        pendingTrackItem = audioItem;

                        showDialog(3);

                    }

                }

                break;

            }

            // Setting a ringtone needs two grants in turn: system-settings write access first,
            // through requestWriteSettingsThenSet, then storage permission in
            // setAsTypeWithPermission. Groups 2 and 3 follow the same path.
            case 1: {

                if (ringtoneEnabled == true) {

                    if (canWriteSettings() == true) {

                        setAsTypeWithPermission(1, itemId);

                    } else {

                        requestWriteSettingsThenSet(1, itemId);

                    }

                }

                break;

            }

            case 2: {

                if (notificationEnabled == true) {

                    if (canWriteSettings() == true) {

                        setAsTypeWithPermission(2, itemId);

                    } else {

                        requestWriteSettingsThenSet(2, itemId);

                    }

                }

                break;

            }

            case 3: {

                if (alarmEnabled == true) {

                    if (canWriteSettings() == true) {

                        setAsTypeWithPermission(3, itemId);

                    } else {

                        requestWriteSettingsThenSet(3, itemId);

                    }

                }

                break;

            }

            case 4: {

                if (shareEnabled == true) {

                    Intent intent = null;

                    if (playlist != null) {

                        final AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {

                            // buildListeningText already adds the listening_to format, so the
                            // app-name fallback below applies only when that format gives empty
                            // text.
                            String shareText = buildListeningText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppNames.getName(this, appIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);

                        } else {

                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();

                        }

                    } else {

                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();

                    }

                    if (intent != null) {

                        startActivity(intent);

                    }

                }

                break;

            }

            // Download and play: a PendingIntent that starts AudioService on this row is handed to
            // the cache download, so playback can start once the file is cached. The PLAY intent
            // carries the row, the player type, the playlist id, the manager prefix, the title and
            // a nested PendingIntent that reloads the playlist file.
            case 11: {

                if (playlist != null) {

                    final AudioItem playlistItem = playlist.getItem(itemId);

                    // Only downloadable items that are not live streams can be cached, matching
                    // the entries populateContextMenu offers.
                    if (playlistItem != null && playlistItem.isDownloadable() == true && playlistItem.source.isLiveStream() == false) {

                        // Each PendingIntent gets a fresh request code from RequestIdGenerator, so
                        // two downloads with matching intents are not merged into one
                        // PendingIntent.
                        final int pendingIntentId = RequestIdGenerator.next();

                        final Playlist playlist = this.playlist;

                        final String title = playlistItem.title;

                        final Intent audioServiceIntent = new Intent(
                            "devotional.kannada.songs.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);

                        audioServiceIntent.putExtra("devotional.kannada.songs.extra.TRACK_INDEX", itemId);

                        audioServiceIntent.putExtra("devotional.kannada.songs.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {

                            audioServiceIntent.putExtra("devotional.kannada.songs.extra.PLAYLIST_ID", playlist.id);

                        }

                        audioServiceIntent.putExtra(
                            "devotional.kannada.songs.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio274126_PlaylistManager.getPrefix());

                        if (title != null && title.isEmpty() == false) {

                            audioServiceIntent.putExtra("devotional.kannada.songs.extra.TITLE", title);

                        }

                        Intent playlistLoaderIntent = Audio274126_PlaylistManager.createLoadIntent(this, "Audio274126_playlist.json");

                        audioServiceIntent.putExtra("devotional.kannada.songs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestIdGenerator.next(), playlistLoaderIntent, 0));

                        // Flags 0 give a PendingIntent that starts the service with the intent
                        // built above.
                        final PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                pendingIntentId,
                                audioServiceIntent,
                                0);

                        if (pendingIntent != null) {

                            // The bound service takes the download directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the same PendingIntent starts the
                            // cache service.
                            if (cacheService != null) {

                                cacheService.download(playlistItem.uri, false, true, pendingIntent);

                            } else {

                                final Intent cacheServiceIntent = new Intent(
                                        "devotional.kannada.songs.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheServiceIntent.putExtra("devotional.kannada.songs.extra.FROM_URI", playlistItem.uri);

                                cacheServiceIntent.putExtra("devotional.kannada.songs.extra.AUTOPLAY", true);

                                cacheServiceIntent.putExtra("devotional.kannada.songs.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(cacheServiceIntent);

                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                        } else {

                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();

                        }

                    }

                }

                break;

            }

            // Plain download: downloadDefault on the bound service, or a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12: {

                if (playlist != null) {

                    final AudioItem playlistItem = playlist.getItem(itemId);

                    if (playlistItem != null && playlistItem.isDownloadable() == true && playlistItem.source.isLiveStream() == false) {

                        if (cacheService != null) {

                            cacheService.downloadDefault(playlistItem.uri);

                        }

                        else {

                            final Intent cacheServiceIntent = new Intent(
                                    "devotional.kannada.songs.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            cacheServiceIntent.putExtra("devotional.kannada.songs.extra.FROM_URI", playlistItem.uri);

                            cacheServiceIntent.putExtra("devotional.kannada.songs.extra.AUTOPLAY", false);

                            startService(cacheServiceIntent);

                        }

                    }

                }

                break;

            }

            // Cancel works only with the cache service bound; there is no intent fallback.
            case 13: {

                if (playlist != null && cacheService != null) {

                    final AudioItem playlistItem = playlist.getItem(itemId);

                    if (playlistItem != null) {

                        cacheService.cancelDownload(playlistItem.uri);

                    }

                }

                break;

            }

            // Play and resume both go through playTrackAt with the row index, which restarts the
            // row on the service.
            case 14:
            case 15: {

                playTrackAt(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            }

            case 16: {

                // The check is repeated because the menu may be stale. A pause intent is sent only
                // while the row is still the service's current track of this list.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));

                }

                break;

            }

            // Stop follows the same rule as pause: only the current track of the service's list is
            // stopped.
            case 17: {

                if ((audioService != null)
                        && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {

                    audioService.startPosition = 0;

                    audioService.setAutoStart(false);

                    startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));

                }

                break;

            }

            // Restart sets the stored progress back to 0. On the current track the service also
            // seeks to 0, while on other rows only the cache service's record changes, so nothing
            // happens without it. The rows are redrawn after any change.
            case 18: {

                if (audioService != null && playlist != null) {

                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                        audioService.startPosition = 0;

                        audioService.setAutoStart(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {

                            cacheService.setItemProgress(playlist.getUri(itemId), 0);

                        }

                        changed = true;

                    } else if (cacheService != null) {

                        cacheService.setItemProgress(playlist.getUri(itemId), 0);

                        changed = true;

                    }

                    if (changed == true) {

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) adapter.notifyDataSetChanged();

                    }

                }

                break;

            }

            // Delete removes the cached file through the bound service, or else through a DELETE
            // intent to AudioCacheService.
            case 19: {

                if (playlist != null) {

                    final AudioItem playlistItem = playlist.getItem(itemId);

                    if (playlistItem != null) {

                        if (cacheService != null) {

                            cacheService.deleteCachedFile(playlistItem.uri);

                        }

                        else {

                            final Intent cacheServiceIntent = new Intent(
                                    "devotional.kannada.songs.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            cacheServiceIntent.putExtra("devotional.kannada.songs.extra.FROM_URI", playlistItem.uri);

                            startService(cacheServiceIntent);

                        }

                    }

                }

                break;

            }

            default: return super.onContextItemSelected(item);

        }

        // Every handled group consumes the selection, even when a check inside did nothing.
        return true;

    }

    /**
     * Builds the screen in this order: controls and listeners, the list view, restored instance
     * state, the autoplay extra, then the playlist. When the manager is idle, an expandable list
     * is loaded through the manager and any other list is built from resources and shown at once.
     * While the manager is busy, no new request is sent and PlaylistManagerReceiver takes its
     * reply.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // All four receivers use this local manager, so only broadcasts sent inside this app reach
        // them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Setup toolbar
        setToolbarTitle(R.string.Audio274126_activity_title);

        // Setup footer bar
        final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null) {

            viewStub.setLayoutResource(R.layout.music_controls);

            // With View.NO_ID the inflated view keeps the id from its own layout instead of
            // taking one from the stub.
            viewStub.setInflatedId(View.NO_ID);

            final View view = viewStub.inflate();

            if (view == null) {

                viewStub.setVisibility(View.GONE);

            }

        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them. Prev,
        // next and the two indicators are only given this click listener.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {

            playButton.setOnClickListener(this);

        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {

            pauseButton.setOnClickListener(this);

        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null) {

            button.setOnClickListener(this);

        }

        button = (ImageButton)findViewById(R.id.next);

        if (button != null) {

            button.setOnClickListener(this);

        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {

            button.setOnClickListener(this);

        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null) {

            button.setOnClickListener(this);

        }

        // Setup list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // The RecyclerView's own size does not depend on its rows, so row changes do not trigger a
        // new layout of the view.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1) {
            appIndex = AppNames.getDefaultColor(this);
        }

        // True when a track info fetch was in progress at recreation. With showingTrackInfo it
        // makes the playlist load with a maximum age of 0.
        boolean showingMetadata = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingMetadata = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcastInfo = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a rotation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Only one load or expand runs at a time. When one is already running, its reply reaches
        // PlaylistManagerReceiver instead.
        if (Audio274126_PlaylistManager.isLoadingOrExpanding(this) == false) {

            // The list is expandable when the type and file arrays contain entries the manager has
            // to expand.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio274126_track_types, R.array.Audio274126_track_files);

            if (playlistExpandable == true) {

                refreshPending = true;

                // refreshPending keeps the refresh item in the menu for expandable lists.
                loadPlaylist(
                        showingTrackInfo || showingMetadata ? 0L : DateUtils.DAY_IN_MILLIS);

            } else {

                // A list needing no expansion is built right here from the same four arrays, with
                // the same name, load mode, modes and id that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Audio274126/playlist_4";

                builder = builder.fromResources(
                    this,
                    R.array.Audio274126_track_files,
                    R.array.Audio274126_track_titles,
                    R.array.Audio274126_track_descriptions,
                    R.array.Audio274126_track_types);

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;

                builder.shuffleMode = getEffectiveShuffleMode();

                builder.repeatMode = getEffectiveRepeatMode();

                builder.id = getClass().getName();

                playlist = builder.build();

                // The service is not bound yet at this point, so autoplay from this call waits for
                // onServiceConnected.
                refreshList();

            }

        } else {

            if (savedInstanceState == null) {

                // On a fresh start the flags are computed here. After recreation they came from
                // the saved state.
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio274126_track_types, R.array.Audio274126_track_files);

            }

            // A running expansion shows the spinner, or defers it until the menu is built.
            if (Audio274126_PlaylistManager.isExpanding(this)) {

                showRefreshAction();

            }

        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdsLoader.loadContentAd(this, layout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();

        if (display != null) {

            displayRotation = display.getRotation();

        }

        // -1 makes applyThemeColors take the accent from the toolbar theme. onToolbarSwatchReady
        // may recolor later.
        applyThemeColors(-1);

    }

    /**
     * Dialog 2 shows the track info and dialog 3 the progress spinner while the info is fetched.
     * onPrepareDialog fills 2 and starts the fetch for 3 each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog result = null;

        switch (id) {

            case 2: {

                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        showingTrackInfo = false;

                    }

                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        showingTrackInfo = false;

                    }

                };

                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setOnCancelListener(onCancelListener)
                        .create();

                break;

            }

            case 3: {

                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the spinner stops the fetch and removes dialog 3, so the next
                // showDialog(3) builds a fresh dialog. Without a running task the cancel listener
                // does nothing.
                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancelListener);

                result = progressDialog;

                break;

            }

            default: {

                result = super.onCreateDialog(id);

            }

        }

        return result;

    }

    /**
     * The share item is always shown as an action with its icon. The refresh item stays only when
     * refreshPending, and a spinner deferred before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        //Specifies what to populate the menu with
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item = null;

        if (shareActionEnabled == true) {

            item = menu.findItem(R.id.share);

            if (item != null) {

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {

                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);

                }

            }

        } else {

            menu.removeItem(R.id.share);

        }

        if (refreshPending == true) {

            refreshItem = menu.findItem(R.id.refresh);

            if (progressOnReady == true) {

                showRefreshAction();

            }

        } else {

            // refreshItem is null when the refresh item is removed, so showRefreshAction and
            // hideRefreshAction only set or clear the flag.
            refreshItem = null;

            menu.removeItem(R.id.refresh);

        }

        // The three-argument form belongs to AndromoActivity, which finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    /**
     * A delayed ad load from the superclass also reloads the content ad into the same layout that
     * onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdsLoader.loadContentAd(this, layout);

    }

    @Override
    public void onDestroy() {

        // Cancelling stops a pending fetch from posting dialog work to a destroyed activity.
        if (trackInfoTask != null) {

            trackInfoTask.cancel(true);
            trackInfoTask = null;

        }
        pendingTrackItem = null;

        // The service reference is dropped here, not in onStop.
        audioService = null;

        super.onDestroy();

    }

    /**
     * Empty or null messages are skipped. The single toast is reused, so a new message replaces
     * the one on screen.
     */
    private void showToast(final String message) {

        if (message != null && message.length() > 0) {

            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {

                toast.setText(message);

                toast.show();

            }

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = false;

        switch (item.getItemId()) {

            // This item always shows the no_current_track toast.
            case R.id.goto_current_track: {

                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                consumed = true;

                break;

            }

            case R.id.refresh: {

                consumed = true;

                // The scroll is saved first so restoreListScroll puts the list back after the
                // expanded list arrives.
                saveListScroll();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            }

            // The three repeat items apply only when a playlist exists; otherwise the item goes to
            // the superclass.
            case R.id.repeat_mode_all: {

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    consumed = true;

                }

                break;

            }

            case R.id.repeat_mode_off: {

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    consumed = true;

                }

                break;

            }

            case R.id.repeat_mode_single: {

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    consumed = true;

                }

                break;

            }

            // Shares the service's now-playing text plus the current item's URI when the service
            // has a track. Without a track it shares the screen list's current item, and failing
            // that the app name in the listening_to format.
            case R.id.share: {

                consumed = true;

                String listeningTo = "";

                // Any track the service holds counts, even from another list. A no_track text is
                // dropped, so only the URI is shared.
                if (audioService != null && audioService.hasTrack()) {
                    final String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null && itemTitle.length() > 0 && itemTitle.equals(getString(R.string.no_track)) == false) {
                        listeningTo = getString(R.string.listening_to, itemTitle);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri() == true) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppNames.getName(this, appIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                this.startActivity(intent);

                break;

            }

            case R.id.shuffle_mode_off: {

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            }

            case R.id.shuffle_mode_on: {

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            }

            case R.id.stop: {

                consumed = true;

                if (audioService != null) {

                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);

                }

                break;

            }

            default: break;

        }

        // Unhandled items go to the superclass.
        return consumed == true || super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause() {

        super.onPause();

        // The scroll and player state are saved on every pause, so restoreListScroll has a recent
        // row after any return.
        saveListScroll();

        retainingInstance = false;

    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the info fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2: {

                // Each section (artist, album, year, shoutcast, description) has a heading, a
                // divider and a text view. All three show only when the text is non-empty and are
                // hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {

                        // An empty title falls back to the track_has_no_title string.
                        titleText.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcastInfo != null && trackInfoShoutcastInfo.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcastInfo);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling before that would be limited by the old height.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                }

                break;

            }
            case 3: {

                // A null item (no row remembered, as after a cancel) posts TrackInfoFailedRunnable
                // instead of a fetch.
                final AudioItem audioItem = pendingTrackItem;

                if (audioItem != null) {

                    if (audioItem.source.isLiveStream() == true) {

                        // Live streams are fetched remotely unless the URI is null or equal to
                        // lastBadUrl. In those cases the dialog shows only the item's own fields.
                        if (this.isNewUrl(audioItem.uri) == true) {

                            pendingTrackItem = audioItem;

                            // Remote metadata goes through TrackInfoResultListener, and the task
                            // is kept in trackInfoTask so cancel and onDestroy can stop it.
                            RemoteInfoTask task = new RemoteInfoTask(new TrackInfoResultListener(this, audioItem));

                            trackInfoTask = task;

                            task.execute(new String[] { audioItem.uri });

                        } else {

                            this.showTrackInfo(audioItem, TrackResult.empty());

                        }

                    }

                    else {

                        this.pendingTrackItem = audioItem;

                        TrackInfoCallback showTrackInfoListener = new TrackInfoLoadCallback(this, audioItem);

                        // Files packaged as assets are read through a file descriptor. Other items
                        // are read from their URI by StreamInfoTask.
                        if (audioItem.isAsset() == true) {

                            AssetInfoTask task = new AssetInfoTask(showTrackInfoListener);

                            trackInfoTask = task;

                            try {

                                String fileName = audioItem.uri;

                                String baseFolder = playlist.folder;

                                // The playlist folder prefixes the asset name. For example, folder
                                // "audio" and URI "a.mp3" open "audio/a.mp3", and a null or empty
                                // folder opens "a.mp3".
                                String filePath = baseFolder != null && "".equals(baseFolder) == false
                                        ? baseFolder + "/" + fileName : fileName;

                                AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(filePath);

                                task.execute(new AssetFileDescriptor[] { assetFileDescriptor });

                            } catch (IOException e) {

                                // When the asset cannot be opened, the fetch state is cleared and
                                // TrackInfoFallbackRunnable is posted for the item.
                                e.printStackTrace();

                                trackInfoTask = null;

                                pendingTrackItem = null;

                                if (handler != null) {

                                    handler.post(new TrackInfoFallbackRunnable(this, audioItem));

                                }

                            }

                        }

                        else {

                            StreamInfoTask task = new StreamInfoTask(showTrackInfoListener);

                            trackInfoTask = task;

                            task.execute(new String[] { audioItem.uri });

                        }

                    }

                }

                else {

                    if (handler != null) {

                        handler.post(new TrackInfoFailedRunnable(this));

                    }

                }

                break;

            }
            default: {

            }

        }

    }

    /**
     * Called when a fetch ends. The fetch state is cleared at once, so onSaveInstanceState no
     * longer saves a fetch in progress, and the dialog work is posted to the handler. The posted
     * step removes the progress dialog, fills the fields, resets the scroll and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackResult trackInfo) {

        trackInfoTask = null;

        pendingTrackItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    // removeDialog discards dialog 3 so the next info request creates a fresh
                    // spinner.
                    removeDialog(3);

                    fillTrackInfo(item, trackInfo);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewUrl(item.uri);

                }

            });

        }

    }

    /**
     * Codes 1-3 are the storage-permission requests from setAsTypeWithPermission. On a grant the
     * sound is set for pendingTrackIndex, and the pending pair is cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {

        switch (requestCode) {

            case 1: {

                // An empty grantResults array, which a cancelled request can deliver, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                }

                break;

            }

            case 2: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                }

                break;

            }

            case 3: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                }

                break;

            }

            default: {

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            }

        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettingsThenSet.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {

            // canWriteSettings is checked again instead of resultCode. With access granted, the
            // storage-permission step continues for the remembered row; without it the request is
            // dropped.
            if (canWriteSettings() == true) {

                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {

                    setAsTypeWithPermission(pendingRequestCode, pendingTrackIndex);

                }

            } else {

                pendingRequestCode = -1;
                pendingTrackIndex = -1;

            }

        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * On returning to an expandable list, the ad is refreshed. An expanded but unsaved list is
     * expanded again, and a saved list is reloaded when its file is under a day old.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable == true) {

            AdsLoader.refresh();

            final PlaylistStatus playlistStatus = Audio274126_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {

                expandPlaylist();

                return;

            }

            if (playlistStatus == PlaylistStatus.SAVED) {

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
     * Marks that the activity is being recreated for a configuration change. onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();

    }

    /**
     * Keys written here must match the ones onCreate reads, including LastBad7Html and
     * GettingTrackInfo.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {

            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog, so a rotation reopens the description
        // where it was left.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcastInfo);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressOnReady);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * Binds AudioService (unless bound or binding) and AudioCacheService, and registers the four
     * receivers. updatePlayerUi then shows the disabled footer until the service connects.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((serviceBound == false) && (serviceBindPending == false)) {

            serviceBindPending = true;

            final Intent intent = new Intent(
                "devotional.kannada.songs.audio.action.START",
                null,
                this,
                AudioService.class);

            // The bind intent carries START and player type 0.
            intent.putExtra("devotional.kannada.songs.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

        }

        // The cache service is bound on every start, and onStop unbinds it every time.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {

            IntentFilter filter = new IntentFilter("devotional.kannada.songs.broadcast.STATE_CHANGED");

            filter.addAction("devotional.kannada.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");

            filter.addAction("devotional.kannada.songs.broadcast.POSITION_CHANGED");

            filter.addAction("devotional.kannada.songs.broadcast.TRACK_CHANGED");

            filter.addAction("devotional.kannada.songs.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {

                broadcastManager.registerReceiver(audioReceiver, filter);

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

        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("devotional.kannada.songs.Audio274126.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("devotional.kannada.songs.Audio274126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            filter.addAction("devotional.kannada.songs.Audio274126.PlaylistManager.broadcast.PLAYLIST_SAVED");

            filter.addAction("devotional.kannada.songs.Audio274126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("devotional.kannada.songs.Audio274126.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {

                broadcastManager.registerReceiver(playlistReceiver, filter);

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

        // This runs before either connection callback, so the footer shows the no-service state
        // until onServiceConnected redraws it.
        updatePlayerUi();

    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, stops the
     * sync task and unbinds both services. It also unregisters the receivers and drops cached
     * views, so nothing updates this screen while it is stopped.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable == true && Audio274126_PlaylistManager.isSavingOrExpanding(this) == false) {

            savePlaylist();

        }

        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);

            cacheSyncTask = null;

        }

        // A binding that has not connected yet is undone as well.
        if ((serviceBound == true) || (serviceBindPending == true)) {

            unbindService(audioConnection);

            serviceBound = false;

            serviceBindPending = false;

        }

        // onStart binds the cache service every time, so it is unbound even before it connected.
        unbindService(cacheConnection);

        cacheBound = false;

        // cacheService is nulled because the binding is gone. Menu actions then use the
        // startService fallbacks.
        cacheService = null;

        // onServiceConnected starts the blink again for a paused track.
        stopTimeBlink();

        if (audioReceiver != null) {

            broadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;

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

        // Nulling these views forces fresh lookups after restart, and it stops progressTicker from
        // rescheduling.
        trackTitleView = null;

        seekBar = null;

        // The menu may be rebuilt later, so the spinner and any deferred request are cleared.
        hideRefreshAction();

    }

    /**
     * swatchRgb -1 leaves the footer background unchanged. swatchTextRgb goes to applyThemeColors,
     * where -1 means "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchRgb, final int swatchTextRgb) {

        if (swatchRgb != -1) {

            toolbarColor = swatchRgb;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {

                layout.setBackgroundColor(toolbarColor);

            }

        }

        applyThemeColors(swatchTextRgb);

    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;

    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio274126_activity_title);

    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";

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
    protected void onUserLeaveHint() {

    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;

    }

    /**
     * Checks through the shared helper whether this screen's parent can be reached, using the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {

        return parentChecker.isReachable(this, "material");

    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    /**
     * Routes the footer buttons. Play and pause go to the service as intents. Prev and next go to
     * the service only while it plays this list; otherwise they move the screen list's selection
     * without playing. The indicators switch the shuffle and repeat modes with a toast.
     */
    @Override
    public void onClick(View view) {

        if (view == null) return;

        final int buttonId = view.getId();

        if (buttonId == R.id.play) {

            if (audioService != null) {

                // Play first hands the screen's list to the service, so the index below refers to
                // this list.
                audioService.setPlaylist(playlist);

                audioService.startPosition = 0;

                final Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

                // Without a playlist, index 0 is sent. Otherwise the list's current index is sent,
                // which may be -1.
                int index = 0;

                if (playlist != null) {

                    index = playlist.getCurrentIndex();

                }

                playIntent.putExtra("devotional.kannada.songs.extra.TRACK_INDEX", index);

                playIntent.putExtra("devotional.kannada.songs.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();

            }

            return;

        } else if (buttonId == R.id.pause) {

            if (audioService != null) {

                Intent intent = new Intent(
                    audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());

                startService(intent);

            }

            return;

        } else if (buttonId == R.id.stop) {

            if (audioService != null) {

                Intent intent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());

                startService(intent);

            }

            return;

        } else if (buttonId == R.id.prev) {

            // While the service plays this list, skipping is the service's job. Otherwise only the
            // selection in the list changes and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {

                final Intent previousIntent = new Intent(
                    audioService.getPreviousAction(),
                    null,
                    this,
                    audioService.getClass());

                startService(previousIntent);

            } else {

                if (playlist != null) {

                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) adapter.notifyDataSetChanged();

                } else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                }

            }

            return;

        } else if (buttonId == R.id.next) {

            if (isPlayingCurrentPlaylist()) {

                final Intent nextIntent = new Intent(
                    audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass());

                startService(nextIntent);

            } else {

                if (playlist != null) {

                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) adapter.notifyDataSetChanged();

                } else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                }

            }

            return;

        } else if (buttonId == R.id.indicator_shuffle) {

            // Toggles between SEQUENTIAL and SHUFFLE, and the toast says which one is now on.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));

            } else {

                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));

            }

            return;

        } else if (buttonId == R.id.indicator_repeat) {

            // Cycles OFF -> ONE_TRACK -> ALL_TRACKS -> OFF. For example, from ALL_TRACKS a tap
            // sets OFF and shows repeat_is_off.
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

            switch (repeatMode) {

                case OFF: {

                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));

                    break;

                }

                case ALL_TRACKS: {

                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));

                    break;

                }

                case ONE_TRACK: {

                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));

                    break;

                }

                default: {

                    break;

                }

            }

            return;

        }

    }

    /**
     * Checks the submenu entries that match the effective modes before the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu optionsMenu) {

        MenuItem item = null;

        item = optionsMenu.findItem(R.id.shuffle_mode);

        if (item != null) {

            final SubMenu menu = item.getSubMenu();

            if (menu != null) {

                final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem menuItem = menu.findItem(Playlist.ShuffleMode.SEQUENTIAL == shuffleMode ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null) {

                    menuItem.setChecked(true);

                }

            }

        }

        item = optionsMenu.findItem(R.id.repeat_mode);

        if (item != null) {

            final SubMenu menu = item.getSubMenu();

            if (menu != null) {

                final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

                // The off entry is the default, for OFF and for any unlisted mode.
                int bestId = R.id.repeat_mode_off;

                switch (repeatMode) {

                    case ALL_TRACKS: {

                        bestId = R.id.repeat_mode_all;

                        break;

                    }

                    case ONE_TRACK: {

                        bestId = R.id.repeat_mode_single;

                        break;

                    }

                    default: {

                        break;

                    }

                }

                MenuItem menuItem = menu.findItem(bestId);

                if (menuItem != null) {

                    menuItem.setChecked(true);

                }

            }

        }

        return super.onPrepareOptionsMenu(optionsMenu);

    }

    /**
     * Connects this screen to AudioService and reconciles the two playlists. If the service
     * already holds a non-empty list that isSameAs this one, the screen takes the service's
     * instance; otherwise the screen's list goes to the service. Then any pending autoplay runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(
            final ComponentName name,
            final IBinder binder) {

            // The binder is the app's ServiceBinder, and the service comes from its serviceRef
            // reference.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

            serviceBound = true;

            Audio274126.this.updatePlayerUi();

            // updatePlayerUi does not start the blink, so a paused track of this list starts it
            // here.
            if (audioService != null) {

                if (isPlayingCurrentPlaylist() == true) {

                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                        startTimeBlink();

                    }

                }

            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Sharing one instance means index and shuffle changes made on either side are
                    // seen by both.
                    if (playlist.isSameAs(servicePlaylist)) {
                        Audio274126.this.playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, takes the screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // Unlike refreshList, autoplay here does not check the service state;
                // autoPlayTrack wins over autoPlayPending, and both are consumed.
                if (autoPlayTrack >= 0) {
                    Audio274126.this.playTrackAt(autoPlayTrack);
                    Audio274126.this.autoPlayTrack = -1;
                    Audio274126.this.autoPlayPending = false;
                } else if (autoPlayPending) {
                    Audio274126.this.playTrackAt(0);
                    Audio274126.this.autoPlayPending = false;
                }
            }

            // Redraws the indicators, because the service may now supply the modes.
            updateModeIndicators();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Only the bound flag changes. audioService keeps its last reference until onDestroy.
            Audio274126.this.serviceBound = false;

        }

    };

    /**
     * Connects the cache service, selects its data files and starts a sync of the rows' cache
     * states. A disconnect drops the reference so actions use intent fallbacks.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(
            final ComponentName name,
            final IBinder binder) {

            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();

            cacheBound = true;

            // audio_cache.dat is selected and Audio274126_cache.dat is prefetched on the service.
            cacheService.selectFile("audio_cache.dat");

            cacheService.prefetch("Audio274126_cache.dat");

            startCacheSync();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            cacheBound = false;

            playerHelper = null;

            cacheService = null;

        }

    };

    /**
     * Cancels a running CacheSyncTask and starts a new one for this screen.
     */
    private void startCacheSync() {

        // cancel(true) lets the old task's loop stop at its next isCancelled check, and a
        // cancelled task does not reach onPostExecute, so only the newest result redraws.
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);

        cacheSyncTask = new CacheSyncTask();

        cacheSyncTask.activity = Audio274126.this;

        cacheSyncTask.execute();

    }

    /**
     * Each run toggles the current-time label between visible and invisible. BlinkController
     * decides when runs happen.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {

        @Override
        public void run() {

            if (currentTimeView != null) {

                if (timeHidden == true) {

                    currentTimeView.setVisibility(View.VISIBLE);

                } else {

                    currentTimeView.setVisibility(View.INVISIBLE);

                }

                timeHidden = !timeHidden;

            }

        }

    });

    /**
     * Mirrors the service position on the bar once a second and reposts itself only while the
     * service plays. A stop, or onStop nulling seekBar, ends the loop.
     */
    private Runnable progressTicker = new Runnable() {

        @Override
        public void run() {

            // The ticker stops when the service or the seek bar is missing.
            if ( (audioService != null) && (seekBar != null)) {

                int currentPosition = audioService.getPosition();

                if (currentPosition != -1) {

                    seekBar.setProgress(currentPosition);

                    setCurrentTimeText(TimeFormatter.format(currentPosition));

                } else {

                    seekBar.setProgress(currentPosition);

                    setCurrentTimeText("0:00");

                }

                if (audioService.isPlaying()) {

                    seekBar.postDelayed(progressTicker, 1000L);

                }

            }

        }

    };

    // Brings the cache states of the playlist's items in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's fields from
         * the background thread through it.
         */
        Audio274126 activity;

        /**
         * Returns Boolean true when any cache entry was changed, which onPostExecute uses to
         * decide on a redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            // With no playlist or no cache service, nothing is checked and false is returned.
            Playlist playlist = activity.playlist;

            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {

                // Both settings are read once for the whole pass.
                boolean storageAvailable = CacheSettings.isCacheEnabled();

                boolean downloadAllowed = CacheSettings.isPrefetchEnabled();

                // With the audio service bound, play states are reconciled too. Without it, only
                // the downloaded flags are checked against the files.
                if (activity.audioService != null) {

                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // Another list's playback gives AudioItem.empty() as the current item, so no
                    // row here is taken as current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    changed = false;

                    // Each row is checked, and the loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {

                            String uri = audioItem.uri;

                            boolean isCurrent = audioItem.matches(currentItem);

                            if (activity.cacheService.containsItem(uri)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {

                                    // A row marked downloaded whose file is gone, or whose storage
                                    // is off, loses the flag.
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {

                                        activity.cacheService.setItemDownloaded(uri, false);

                                        changed = true;

                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // A DOWNLOADED state without the flag gets the flag when the
                                    // file exists, and goes back to NONE otherwise.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {

                                        activity.cacheService.setItemDownloaded(uri, true);

                                    } else {

                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                    }

                                    changed = true;

                                }

                                // The state read before the changes above still decides the next
                                // step.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued rows start downloading when prefetch is allowed, but only
                                // for downloadable items that are not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {

                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {

                                        activity.cacheService.downloadDefault(audioItem.uri);

                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {

                                    // A PLAYING or STREAMING mark on a row the service is not
                                    // playing becomes STOPPED. For example, row 2 left as PLAYING
                                    // while the service moved to row 5 ends STOPPED here, and row
                                    // 5 is set below.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

                                    changed = true;

                                }

                            }

                            // The service's current row gets PLAYING, STREAMING or PAUSED from the
                            // service. When the service is neither playing nor paused, the row
                            // keeps its state.
                            if (playingThisPlaylist && isCurrent) {

                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {

                                        newState = CacheItem.CacheState.STREAMING;

                                    } else {

                                        newState = CacheItem.CacheState.PLAYING;

                                    }

                                } else {

                                    if (!activity.audioService.isPaused()) {

                                        continue;

                                    }

                                    newState = CacheItem.CacheState.PAUSED;

                                }

                                activity.cacheService.setItemStatus(uri, newState);

                                changed = true;

                            }

                        }

                    }

                } else {

                    // Without the audio service only the file checks run: no queued download
                    // starts and no play state changes.
                    int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {

                            String uri = audioItem.uri;

                            if (activity.cacheService.containsItem(uri)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A downloaded row whose file still exists needs no change and is
                                // skipped before changed is set.
                                if (cacheItem.downloaded) {

                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {

                                        continue;

                                    }

                                    activity.cacheService.setItemDownloaded(uri, false);

                                } else {

                                    // Rows that are neither flagged nor DOWNLOADED are left alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {

                                        continue;

                                    }

                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {

                                        activity.cacheService.setItemDownloaded(uri, true);

                                    } else {

                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                    }

                                }

                                // Each row that reaches here was updated, so the list needs a
                                // redraw.
                                changed = true;

                            }

                        }

                    }

                }

            }

            return changed;

        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs on the main thread after doInBackground, and redraws the rows only when the pass
         * changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {

            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();

                }

            }

        }

    }

}
