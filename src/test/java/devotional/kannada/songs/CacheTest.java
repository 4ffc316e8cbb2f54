/*
 * Drives the download cache through the Audio274111 screen's row context menus, picking entries by
 * group id. It checks AudioCacheService's item states, its files, its foreground state and the
 * cache file it writes. AppHost serves the songs, and its static hold latch stalls responses so a
 * download can be caught part way. In one test a second AppHost stands for a restarted process.
 * The last test checks how prefetch merges a cache file kept under the screen's name and remembers
 * one that is missing.
 */
package devotional.kannada.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * The download cache of the Audio274111 screen, run from the screen: a streamed song is
 * downloaded, played from its file, kept, deleted, cancelled; an HTML response is refused; and the
 * cache service's rules for pending downloads and prefetched cache files.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /** "Hari Bhajan", streamed from the host's server. */
    static final int SONG = 2;

    /**
     * Not final, because a test replaces it with a new host whose constructor drops the cache
     * maps, as a new process would.
     */
    AppHost host = new AppHost();

    /** The row's context-menu entry of the group, or null when the menu does not offer it. */
    static MenuItem entry(Audio274111 screen, int row, int group) {
        // Builds the menu from the row view without showing it. The first item of the group wins,
        // so each group id stands for one entry.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        AppHost.row(screen, row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static void select(Audio274111 screen, int row, int group) {
        MenuItem item = entry(screen, row, group);
        assertNotNull(item);
        screen.onContextItemSelected(item);
    }

    static String description(Audio274111 screen, int row) {
        return ((TextView) AppHost.row(screen, row).findViewById(R.id.description_text)).getText().toString();
    }

    /** The screen once its list is shown. */
    Audio274111 start(ActivityController<Audio274111> controller) {
        Audio274111 screen = controller.get();
        // The adapter is null until the list loads, so both checks are needed.
        assertTrue(host.runUntil(() -> AppHost.list(screen).getAdapter() != null
                && AppHost.list(screen).getAdapter().getItemCount() == Audio274111Test.SONGS.size()));
        return screen;
    }

    static String uri(Audio274111 screen) {
        return ((PlaylistAdapter) AppHost.list(screen).getAdapter()).getItem(SONG).uri;
    }

    /**
     * Reads the cache file into a fresh map of default capacity with no listener. Any exception,
     * such as one from a file not yet written, counts as not recorded, so runUntil polls again.
     */
    static boolean records(File cacheFile, String uri) {
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            map.readFrom(cacheFile);
            return map.isCached(uri);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void downloadAndPlayThenARestartedAppKnowsTheFileAndDeletesIt() {
        ActivityController<Audio274111> controller = Robolectric.buildActivity(Audio274111.class).setup();
        Audio274111 screen = start(controller);
        String uri = uri(screen);
        select(screen, SONG, 11); // download and play
        AudioService player = host.service(AudioService.class);
        assertTrue(host.runUntil(player::isPlaying));
        // Playing while not streaming shows that the player took the downloaded file rather than
        // the url.
        assertFalse(player.isStreaming());
        AudioCacheService cache = host.service(AudioCacheService.class);
        File song = new File(cache.getFilePath(uri));
        assertTrue(song.exists());
        assertEquals("Streamed from the server - Downloaded", description(screen, SONG));
        assertTrue(host.runUntil(() -> records(host.app.getFileStreamPath("audio_cache.dat"), uri)));

        // The app starts again in a new process: the cache service reads back its file.
        controller.pause().stop().destroy();
        // The new host resets the service's static cache maps, so the Downloaded description
        // checked next can only come from audio_cache.dat.
        host = new AppHost();
        Audio274111 again = start(Robolectric.buildActivity(Audio274111.class).setup());
        assertTrue(host.runUntil(() -> description(again, SONG).equals("Streamed from the server - Downloaded")));
        select(again, SONG, 19); // delete the download
        // Once the file is gone, the row offers the plain download entry again.
        assertTrue(host.runUntil(() -> !song.exists() && entry(again, SONG, 12) != null));
        assertEquals("Streamed from the server", description(again, SONG));
    }

    @Test
    public void cancelStopsADownloadUnderWay() {
        Audio274111 screen = start(Robolectric.buildActivity(Audio274111.class).setup());
        String uri = uri(screen);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Every server response waits on this latch, so the download stays DOWNLOADING until the
        // cancel has arrived.
        AppHost.hold = new CountDownLatch(1);
        try {
            select(screen, SONG, 12); // download
            assertTrue(host.runUntil(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING));
            assertEquals("Streamed from the server - Downloading", description(screen, SONG));
            assertFalse(shadowOf(cache).isForegroundStopped());
            select(screen, SONG, 13); // cancel
            // Runs one pass so the cache service gets the cancel while the response is still held.
            host.runUntil(() -> true);
        } finally {
            // Released in finally because the server is static; a latch left set would stall later
            // tests' requests.
            AppHost.hold.countDown();
            AppHost.hold = null;
        }
        assertTrue(host.runUntil(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(new File(cache.getTempPath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNotNull(entry(screen, SONG, 12));
    }

    @Test
    public void anHtmlResponseIsRefused() {
        start(Robolectric.buildActivity(Audio274111.class).setup());
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The host's server labels any path ending in .html as text/html, whatever its body.
        String page = host.app.getString(R.string.media_server) + "/7.html";
        // The request is accepted here; the refusal shows only later, as the ERROR state.
        assertTrue(cache.downloadDefault(page));
        assertTrue(host.runUntil(() -> cache.getCacheItem(page).state == CacheItem.CacheState.ERROR));
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theNotificationEndsWhenTheDownloadIsDoneAndACachedSongRaisesNone() {
        Audio274111 screen = start(Robolectric.buildActivity(Audio274111.class).setup());
        String uri = uri(screen);
        AudioCacheService cache = host.service(AudioCacheService.class);
        select(screen, SONG, 12); // download
        assertFalse(shadowOf(cache).isForegroundStopped());
        assertTrue(host.runUntil(() -> cache.isCached(uri) && shadowOf(cache).isForegroundStopped()));
        assertTrue(host.runUntil(() -> records(host.app.getFileStreamPath("audio_cache.dat"), uri)));

        // A request for a song already cached returns true, but it neither enters the foreground
        // nor starts the service.
        assertTrue(cache.downloadDefault(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void anOldCacheFileIsMergedOnceAndAMissingOneIsNotAskedForAgain() throws Exception {
        // Row SONG must carry this uri, since its description is checked below.
        String uri = host.app.getString(R.string.media_server) + "/Audio274111/stream.mp3";
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        old.setFileName(uri, "old.mp3");
        old.setDownloaded(uri, true);
        // A cache file under the screen's own name, with one downloaded entry whose song file is
        // created on disk below.
        old.writeTo(host.app.getFileStreamPath("Audio274111_cache.dat"));
        new File(old.getDirectory()).mkdirs();
        assertTrue(new File(old.getDirectory(), "old.mp3").createNewFile());

        Audio274111 screen = start(Robolectric.buildActivity(Audio274111.class).setup());
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The entry is merged into the service, and the old file is then deleted.
        assertTrue(host.runUntil(() -> cache.isCached(uri) && !host.app.getFileStreamPath("Audio274111_cache.dat").exists()));
        assertEquals("Streamed from the server - Downloaded", description(screen, SONG));

        cache.prefetch("Other_cache.dat");
        // A missing file is marked in the preferences under notfound_ plus its name.
        assertTrue(host.runUntil(() -> host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_Other_cache.dat", false)));
        cache.prefetch("Audio274111_cache.dat");
        cache.prefetch("Other_cache.dat");
        // Neither the merged name nor the name marked missing starts the service again.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }
}
