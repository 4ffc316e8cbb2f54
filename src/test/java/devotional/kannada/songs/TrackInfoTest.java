/*
 * Drives the "Track info" context-menu action of Audio274111 under Robolectric and checks what the
 * resulting info dialog shows. setUp registers fake tags with ShadowMediaMetadataRetriever, keyed
 * the way the retriever will see the bundled asset and the streamed URL, then waits for the full
 * song list. trackInfo builds the row's context menu and selects the entry, checking that progress
 * dialog 3 appears. infoShown then waits for info dialog 2, flattens six of its text views into
 * one bar-separated string, closes it and removes it. The tests cover a bundled song, a streamed
 * song, a live stream, tag reads that fail, a live status that fails, and a progress dialog shown
 * with no lookup running.
 */
package devotional.kannada.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;

/**
 * The "Track info" entry of a row's context menu on Audio274111, for each kind of entry and for
 * the lookups that fail.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    final AppHost host = new AppHost();
    /**
     * This is the base URL of the media server, and streamed entries' URIs start with it.
     */
    final String server = host.app.getString(R.string.media_server);
    Audio274111 screen;

    @Before
    public void setUp() throws IOException {
        // The tags of the bundled and streamed files, as MediaMetadataRetriever reads them.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor fd = host.app.getAssets().openFd("Audio274111/playlist_1/song1.mp3")) {
            tag(DataSource.toDataSource("asset@" + fd.getStartOffset()), "Sri Ganesha Stuti", "2020");
        }
        // The streamed file is keyed by its URL plus an empty header map, which must match the
        // data source the lookup opens.
        tag(DataSource.toDataSource(server + "/Audio274111/stream.mp3", new HashMap<String, String>()),
                "Hari Bhajan", "2021");

        screen = Robolectric.buildActivity(Audio274111.class).setup().get();
        // runUntil returns whether the condition was reached, so the assert fails if the list
        // never fills.
        assertTrue(host.runUntil(() -> Audio274111Test.titles(screen).size() == Audio274111Test.SONGS.size()));
    }

    private static void tag(DataSource source, String title, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bhakti Singers");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Devotional Songs 2");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private AudioItem item(int row) {
        // The returned AudioItem is the adapter's own object, so tests can change its uri to
        // redirect the next lookup.
        return ((PlaylistAdapter) AppHost.list(screen).getAdapter()).getItem(row);
    }

    /** Picks "Track info" in the context menu of a row, as the user does; the progress shows. */
    private void trackInfo(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Filling a ContextMenuBuilder directly stands in for a long press on the row at that
        // position.
        screen.populateContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            // The entry is matched by its title string, so the order of menu entries does not
            // matter.
            if (entry.getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                screen.onContextItemSelected(entry);
                assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
                return;
            }
        }
        throw new AssertionError("no Track info entry");
    }

    /**
     * Waits for the info dialog, which replaces the progress, closes it with OK and returns what
     * it showed: "title|artist|album|year|stream|description", hidden rows empty.
     */
    private String infoShown() {
        // Both the showingTrackInfo flag and a showing dialog 2 are required before reading.
        assertTrue(host.runUntil(() -> screen.showingTrackInfo && shadowOf(screen).getDialogById(2) != null
                && shadowOf(screen).getDialogById(2).isShowing()));
        // Progress dialog 3 must already be removed once the info dialog is up.
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog dialog = shadowOf(screen).getDialogById(2);
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text }) {
            TextView text = (TextView) dialog.findViewById(id);
            // Hidden views add nothing between the bars. For example, "Hari Bhajan|||||Streamed
            // from the server" means the artist, album, year and stream views were hidden.
            shown.append(id == R.id.title_text ? "" : "|").append(text.getVisibility() == View.VISIBLE ? text.getText() : "");
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Android prepares a managed dialog on every showDialog, Robolectric only when it creates
        // it: dropping the closed dialog lets the next showDialog(2) prepare it again.
        screen.removeDialog(2);
        return shown.toString();
    }

    @Test
    public void eachKindOfEntryShowsItsInfo() {
        // Row 0 is the bundled asset, so its stream field stays empty.
        trackInfo(0);
        assertEquals("Sri Ganesha Stuti|Bhakti Singers|Devotional Songs 2|2020||A prayer to Ganesha", infoShown());

        trackInfo(2);
        assertEquals("Hari Bhajan|Bhakti Singers|Devotional Songs 2|2021||Streamed from the server", infoShown());

        trackInfo(3);
        String nl = System.getProperty("line.separator");
        // For the live stream on row 3, the title view shows the station name, a blank line and
        // the current song. The stream view lists the status lines joined by the platform line
        // separator.
        assertEquals("Bhakti Radio" + nl + nl + "Sri Rama Bhajan live||||"
                + "Stream is online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 12" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps|Live stream", infoShown());
    }

    @Test
    public void anEntryWhoseTagsCannotBeReadShowsTheItemOnly() {
        // No metadata is registered for this uri, so the tag read fails and only the item's own
        // title and description remain.
        item(0).uri = "missing.mp3";
        trackInfo(0);
        assertEquals("Sri Ganesha Stuti|||||A prayer to Ganesha", infoShown());

        item(2).uri = server + "/Audio274111/missing.mp3";
        // The retriever is made to throw for this URL, as it would on an HTTP 404.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(2).uri, new HashMap<String, String>()),
                new IllegalArgumentException("HTTP 404"));
        trackInfo(2);
        assertEquals("Hari Bhajan|||||Streamed from the server", infoShown());
    }

    @Test
    public void aLiveStreamWhoseStatusFailedShowsTheItemAndIsNotFetchedAgain() throws IOException {
        // The server has no handlers, so the status request gets no status page from it.
        HttpServer noStatusPage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noStatusPage.start();
        int closedPort;
        // Binding port 0 and closing the socket yields a local port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        try {
            for (String url : new String[] { "http://127.0.0.1:" + noStatusPage.getAddress().getPort() + "/live",
                    "http://127.0.0.1:" + closedPort + "/live" }) {
                item(3).uri = url;
                trackInfo(3);
                assertEquals("Bhakti Radio|||||Live stream", infoShown());
                // The failed status URL is recorded on the screen.
                assertEquals(url, screen.lastFailedUrl);

                trackInfo(3);
                // On the second pick no lookup task is started, because the recorded failure for
                // the same URL answers directly.
                assertNull(screen.trackInfoTask);
                assertEquals("Bhakti Radio|||||Live stream", infoShown());
            }
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            noStatusPage.stop(0);
        }
    }

    @Test
    public void aProgressDialogWithNoLookupLeftGoesWithAToast() {
        // As Android restores the progress dialog when the lookup ended just before the screen
        // was recreated.
        screen.showDialog(3);
        // The screen is expected to dismiss the progress dialog by itself and report the failure
        // with a toast.
        assertTrue(host.runUntil(() -> shadowOf(screen).getDialogById(3) == null));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
