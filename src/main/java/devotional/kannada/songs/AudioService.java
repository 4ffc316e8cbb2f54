package devotional.kannada.songs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Bound and started service that plays the items of a Playlist with one MediaPlayer: bundled
 * assets, downloadable files (from the audio cache when it holds them, else streamed) and live
 * streams. Screens send PLAY, PAUSE, STOP, PREVIOUS and NEXT intents and follow the player through
 * local broadcasts (state, position, now-playing text, track change, error).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names are broadcast as the STATE extra and read back with valueOf. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "devotional.kannada.songs.audio.action.PLAY";
    private static final String ACTION_PAUSE = "devotional.kannada.songs.audio.action.PAUSE";
    private static final String ACTION_STOP = "devotional.kannada.songs.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "devotional.kannada.songs.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "devotional.kannada.songs.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "devotional.kannada.songs.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "devotional.kannada.songs.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "devotional.kannada.songs.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "devotional.kannada.songs.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYER_TYPE = "devotional.kannada.songs.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "devotional.kannada.songs.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "devotional.kannada.songs.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "devotional.kannada.songs.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "devotional.kannada.songs.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "devotional.kannada.songs.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "devotional.kannada.songs.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "devotional.kannada.songs.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "devotional.kannada.songs.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "devotional.kannada.songs.broadcast.ERROR";

    /** The cache file whose map tells whether a downloadable item is held locally. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Lists the managers loaded, by Playlist.id, for a PLAY that names a list the service does
     * not hold. Main thread only.
     */
    private static final Map<String, Playlist> loadedPlaylists = new HashMap<>();
    /** The running instance, set and read on the main thread only. */
    private static AudioService instance;

    /** Start offset in ms for the track of the next PLAY. */
    public int startPosition;
    /** When true, a PLAY of the track already playing lets it continue instead of restarting it. */
    private boolean autoStart;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /** The item loaded into the player; null when stopped. */
    private AudioItem currentItem;
    private boolean prepared;
    /** The loaded item plays from the network rather than from an asset or the cache. */
    private boolean streaming;
    /** Where onPrepared seeks before starting. */
    private int startAt;

    /** A PLAY waiting for onPlaylistLoaded to deliver this list; null when none waits. */
    private String awaitedPlaylistId;
    private int awaitedIndex;
    private String awaitedTitle;

    private LocalBroadcastManager broadcaster;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Broadcasts the position every second while playing. */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
            broadcast(intent);
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * Called by a manager on its worker thread after a fresh load. The list is kept by id and
     * handed to a running instance that waits for it.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadedPlaylists.put(loaded.id, loaded);
                if (instance != null) {
                    instance.onPlaylistArrived(loaded);
                }
            }
        });
    }

    /**
     * Called by a manager after EXPAND with the list it expanded: the copy kept for that id is
     * out of date, so a later PLAY loads the list again.
     */
    public static void onPlaylistExpanded(final Playlist seed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadedPlaylists.remove(seed.id);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            // Any command replaces a PLAY that still waits for its list.
            awaitedPlaylistId = null;
            switch (intent.getAction()) {
                case ACTION_PLAY:
                    handlePlay(intent);
                    break;
                case ACTION_PAUSE:
                    pause();
                    break;
                case ACTION_STOP:
                    stop();
                    break;
                case ACTION_PREVIOUS:
                    skip(false);
                    break;
                case ACTION_NEXT:
                    skip(true);
                    break;
                default:
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionTicker);
        player.release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * A PLAY that names a list the service does not hold (e.g. a download's auto-play after the
     * service was recreated) takes the list kept from the manager's last load, or sends the load
     * PendingIntent and plays once onPlaylistLoaded delivers the list.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist loaded = loadedPlaylists.get(playlistId);
            if (loaded == null) {
                awaitedPlaylistId = playlistId;
                awaitedIndex = index;
                awaitedTitle = title;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    awaitedPlaylistId = null;
                    fail(e.toString());
                }
                return;
            }
            setPlaylist(loaded);
        }
        play(index, title);
    }

    private void onPlaylistArrived(Playlist loaded) {
        if (awaitedPlaylistId != null && awaitedPlaylistId.equals(loaded.id)) {
            awaitedPlaylistId = null;
            setPlaylist(loaded);
            play(awaitedIndex, awaitedTitle);
        }
    }

    /**
     * Plays the item at index (-1: the current one, or the first when there is none). A paused
     * item is resumed. When title is given and the item at index has another title (the reloaded
     * list holds the track elsewhere), the first item with that title is played. Under SHUFFLE a
     * newly chosen track starts a new random pass over the other tracks.
     */
    private void play(int index, String title) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (title != null && playlist.isValidIndex(index) && !title.equals(playlist.getItem(index).title)) {
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        if (item.matches(currentItem)) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    // Paused while preparing: onPrepared starts it.
                    setState(PlaybackState.Preparing);
                }
                return;
            }
            if (state == PlaybackState.Playing && autoStart) {
                return;
            }
        }
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
        }
        load(item, startPosition);
    }

    /** Loads item into the player and prepares it; onPrepared starts it at offset ms. */
    private void load(AudioItem item, int offset) {
        player.reset();
        currentItem = item;
        prepared = false;
        streaming = false;
        startAt = offset;
        try {
            if (item.isAsset()) {
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                String path = null;
                if (item.isDownloadable()) {
                    AudioCacheMap map = AudioCacheService.findMap(CACHE_FILENAME);
                    if (map != null && map.isCached(item.uri)) {
                        path = map.getFilePath(item.uri);
                    }
                }
                streaming = path == null;
                player.setDataSource(streaming ? item.uri : path);
            }
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            sendNowPlayingText();
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.toString());
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            if (prepared) {
                player.pause();
            }
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        stopPlayback();
        stopSelf();
    }

    /** Resets the player to no track; the playlist keeps its current index. */
    private void stopPlayback() {
        player.reset();
        currentItem = null;
        prepared = false;
        streaming = false;
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
    }

    private void fail(String message) {
        Log.w("AudioService", message);
        stopPlayback();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
        stopSelf();
    }

    /** NEXT or PREVIOUS: moves the list's cursor and plays the new item if the cursor moved. */
    private void skip(boolean forward) {
        if (playlist == null) {
            return;
        }
        int before = playlist.getCurrentIndex();
        if (forward) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        int index = playlist.getCurrentIndex();
        if (index != before && playlist.isValidIndex(index)) {
            load(playlist.getItem(index), 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startAt > 0) {
            mp.seekTo(startAt);
        }
        // A pause during preparation leaves the track paused.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * At a track's end: ONE_TRACK plays it again; otherwise the list moves on in its play order
     * (shuffled under SHUFFLE, wrapping under ALL_TRACKS), and playback stops at the end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK
                || playlist.next(Playlist.AdvanceReason.MANUAL)) && playlist.getCurrentItem() != null) {
            load(playlist.getCurrentItem(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Handled: no onCompletion follows.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            handler.post(positionTicker);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list that loses the service is marked Stopped; the new one takes the service's state. */
    public void setPlaylist(Playlist newPlaylist) {
        if (playlist != null && playlist != newPlaylist) {
            playlist.playbackState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The position in ms, or -1 without a prepared track. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 without a prepared track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The loaded track plays from the network, not from an asset or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** A current track is prepared, so position and duration are known. */
    public boolean hasTrack() {
        return currentItem != null && prepared;
    }

    /** The loaded item's title, or R.string.no_track when no track is loaded. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return TextUtils.isEmpty(currentItem.title) ? getString(R.string.track_has_no_title) : currentItem.title;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
