/*
 * Plays the five-row list of the Audio274111 screen through the controls a user has: row taps, the
 * play, pause, next and previous buttons, the seek bar, the repeat and shuffle indicators,
 * options, row context menus and a start intent. Each helper acts, then runs AppHost so that the
 * intent sent to AudioService is delivered. Time moves only by the main looper's virtual clock, so
 * one play(60000) ends a track. Checks read the service, the views, the toasts and the saved mode
 * preferences.
 */
package devotional.kannada.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Playback on the Audio274111 screen: rows, buttons, seek bar and menus drive AudioService, whose
 * MediaPlayer plays every source as a one-minute track in the main looper's virtual time.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    static final List<String> SONGS = Audio274111Test.SONGS;

    /**
     * Fields initialize in order, so the host exists and has bound AudioService before the service
     * is taken from it. The screen then binds this same cached instance.
     */
    final AppHost host = new AppHost();
    final AudioService service = host.service(AudioService.class);
    /**
     * Kept so a test can recreate the screen.
     */
    ActivityController<Audio274111> controller;
    Audio274111 screen;

    void open(Intent start) {
        controller = Robolectric.buildActivity(Audio274111.class, start).setup();
        screen = controller.get();
        assertTrue(host.runUntil(() -> Audio274111Test.titles(screen).size() == SONGS.size()));
    }

    void open() {
        open(new Intent(host.app, Audio274111.class));
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a control and lets the service act on the intent it sends. */
    void click(int id) {
        screen.findViewById(id).performClick();
        // With a condition that is already true, runUntil makes one pass without waiting: it idles
        // the looper and hands started services their intents.
        host.runUntil(() -> true);
    }

    void tap(int row) {
        AppHost.row(screen, row).performClick();
        // Waits for the row's own index, so the check also holds in shuffle mode.
        assertTrue(host.runUntil(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(row)));
    }

    /** Lets the player run for the given time. */
    void play(long millis) {
        // ShadowMediaPlayer advances with the looper's clock, so a track ends after 60000 ms here.
        // play(0) only idles the looper and delivers intents.
        shadowMainLooper().idleFor(Duration.ofMillis(millis));
        host.runUntil(() -> true);
    }

    String playing() {
        // Returns the state's name otherwise, for example Stopped.
        return service.isPlaying() ? service.getCurrentItem().title : service.getPlaybackState().name();
    }

    /**
     * The activated row marks the current track; returns -1 when no row is activated.
     */
    int markedRow() {
        for (int i = 0; i < SONGS.size(); i++) {
            if (AppHost.row(screen, i).isActivated()) {
                return i;
            }
        }
        return -1;
    }

    /** Long-presses a row and returns its context menu, as shown. */
    AlertDialog contextMenu(int row) {
        assertTrue(AppHost.row(screen, row).performLongClick());
        // The long press shows the menu as a dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static List<String> entries(AlertDialog menu) {
        ListAdapter adapter = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getItem(i).toString());
        }
        return titles;
    }

    void choose(int row, String entry) {
        AlertDialog menu = contextMenu(row);
        shadowOf(menu).clickOnItem(entries(menu).indexOf(entry));
        host.runUntil(() -> true);
    }

    void option(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.runUntil(() -> true);
    }

    SharedPreferences modes() {
        return host.app.getSharedPreferences("devotional.kannada.songs.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void tappedRowPlaysAndTheControlsPauseSkipSeekAndStopIt() {
        open();
        tap(0);
        assertEquals("Sri Ganesha Stuti", text(R.id.track_title));
        // The one-minute track is formatted as 1:00.
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals(0, markedRow());
        play(5000);
        assertEquals("0:05", text(R.id.time_current));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Progress is in milliseconds, so it reads 5000 after five seconds.
        assertEquals(5000, bar.getProgress());

        click(R.id.pause);
        assertTrue(service.isPaused() && shown(R.id.play) && !shown(R.id.pause));
        // While paused, the current time is hidden 600 ms into the pause and shown again at 1100
        // ms.
        play(600);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        play(500);
        assertTrue(shown(R.id.time_current));
        click(R.id.play);
        assertTrue(service.isPlaying() && service.getPosition() >= 5000);

        click(R.id.next);
        assertEquals("Shiva Stotra", playing());
        assertEquals("Shiva Stotra", text(R.id.track_title));
        assertEquals(1, markedRow());
        click(R.id.prev);
        assertEquals("Sri Ganesha Stuti", playing());

        // Drag the thumb to the middle of the bar.
        int x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2;
        // x is half the track width between the paddings. On the one-minute bar that is 30000 ms,
        // shown as 0:30, and the check allows 999 ms of slack for the pixel rounding of the thumb.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
        }
        play(0);
        assertEquals("0:30", text(R.id.time_current));
        assertEquals(30000, service.getPosition(), 999);

        option(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // Stopping clears the bar, the time and the marked row.
        assertEquals(-1, markedRow());
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndMenusSetShowAndKeepTheModes() {
        open();
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        // Starting from repeat off, three clicks step through ONE_TRACK, ALL_TRACKS and then OFF,
        // each with a toast and the mode saved by name.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], modes().getString("REPEAT_MODE", null));
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        // Shuffling changes the play order, not the rows: a tapped row plays its own song.
        assertEquals(SONGS, Audio274111Test.titles(screen));
        tap(3);
        assertEquals("Bhakti Radio", text(R.id.track_title));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        option(R.id.repeat_mode_all);
        option(R.id.shuffle_mode_on);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        // A new menu, built and prepared by the screen, must have the entries of the saved modes
        // checked.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void rowContextMenuPlaysPausesResumesRestartsAndStopsTheTrack() {
        open();
        // A track that is not playing offers no Pause entry.
        assertFalse(entries(contextMenu(2)).contains("Pause"));
        choose(2, "Play");
        assertEquals("Hari Bhajan", playing());
        play(10000);
        assertTrue(entries(contextMenu(2)).containsAll(List.of("Pause", "Stop", "Restart")));
        choose(2, "Restart");
        // Restart seeks back near the start.
        assertTrue(service.getPosition() < 1000);
        choose(2, "Pause");
        assertTrue(service.isPaused());
        choose(2, "Resume");
        assertTrue(service.isPlaying());
        choose(2, "Stop");
        assertTrue(service.isStopped() && shown(R.id.play));

        option(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startIntentWithAutoPlayTrackPlaysThatTrackOnce() {
        open(new Intent(host.app, Audio274111.class).putExtra("AutoPlayTrack", 1));
        assertTrue(host.runUntil(() -> service.isPlaying()));
        assertEquals("Shiva Stotra", text(R.id.track_title));
        option(R.id.stop);

        // The screen comes back (turned, or brought back to the front): the track is not played again.
        controller.recreate();
        screen = controller.get();
        assertTrue(host.runUntil(() -> Audio274111Test.titles(screen).size() == SONGS.size()));
        // The recreated screen gets the same start intent. The service still being stopped after a
        // further second of play shows that the auto-play was not repeated.
        play(1000);
        assertTrue(service.isStopped());
    }

    @Test
    public void trackEndAdvancesByRepeatModeAndStopsAtTheEndOfTheList() {
        open();
        tap(3);
        // Row 3 ends after 60000 ms and, with repeat off, row 4 follows; the end of row 4 stops
        // playback.
        play(60000);
        assertEquals("Dasara Pada", playing());
        assertEquals(4, markedRow());
        play(60000);
        assertEquals("Stopped", playing());
        assertTrue(shown(R.id.play));

        option(R.id.repeat_mode_single);
        tap(1);
        play(61000);
        assertEquals("Shiva Stotra", playing());
        // With single repeat, 61000 ms is one full pass plus 1000 ms into the repeat, checked with
        // 999 ms of slack.
        assertEquals(1000, service.getPosition(), 999);

        option(R.id.repeat_mode_all);
        tap(4);
        play(60000);
        // Repeat all wraps from the last row back to the first.
        assertEquals("Sri Ganesha Stuti", playing());
    }

    @Test
    public void shuffledPlayGoesThroughEveryOtherTrackOnceThenStops() {
        open();
        click(R.id.indicator_shuffle);
        tap(2);
        HashSet<String> played = new HashSet<>(List.of(playing()));
        // Each of the four other tracks plays once: add fails on a repeated title, and the marked
        // row follows the song.
        for (int i = 1; i < SONGS.size(); i++) {
            play(60000);
            assertTrue(service.isPlaying() && played.add(playing()));
            assertEquals(SONGS.indexOf(playing()), markedRow());
        }
        play(60000);
        assertEquals("Stopped", playing());
    }

    @Test
    public void playerErrorStopsPlaybackAndTheScreenShowsIt() {
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("devotional.kannada.songs.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("devotional.kannada.songs.extra.ERROR_MESSAGE"));
            }
        }, filter);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            // An error with codes 1 and -1004 is scheduled ten seconds in, so play(11000) reaches
            // it.
            info.scheduleErrorAtOffset(10000, 1, -1004);
            return info;
        });
        open();
        tap(0);
        play(11000);
        assertEquals("Stopped", playing());
        // The message carries both codes, and the screen shows it in place of the title.
        assertEquals(List.of("MediaPlayer error 1 (-1004)"), errors);
        assertEquals("MediaPlayer error 1 (-1004)", text(R.id.track_title));
        assertTrue(shown(R.id.play) && markedRow() == -1);

        String live = service.getPlaylist().getUri(3);
        // Setting row 3's source now throws. A plain click is used because tap would wait for
        // playback that never starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(live), new IOException("no stream"));
        AppHost.row(screen, 3).performClick();
        assertTrue(host.runUntil(() -> errors.size() == 2));
        assertEquals("Stopped", playing());
        assertTrue(text(R.id.track_title).contains("no stream"));
    }

    @Test
    public void streamedTrackPlaysFromItsUrlOrFromTheCachedFile() throws IOException {
        List<DataSource> sources = new ArrayList<>();
        // Records each source the player is given, with the most recent last.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        open();
        String url = service.getPlaylist().getUri(2);
        tap(2);
        assertEquals(DataSource.toDataSource(url), sources.get(sources.size() - 1));
        assertTrue(service.isStreaming());

        // The service's map for audio_cache.dat, found statically. Marking the url downloaded,
        // with its file on disk, makes the next play use that file.
        AudioCacheMap cache = AudioCacheService.findMap("audio_cache.dat");
        File file = new File(cache.getDirectory(), "stream.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setFileName(url, file.getName());
        cache.setDownloaded(url, true);
        // Stops first so that the next tap sets the source anew.
        option(R.id.stop);
        tap(2);
        assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));
        assertFalse(service.isStreaming());
    }
}
