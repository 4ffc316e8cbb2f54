/*
 * Checks how the Audio274111 screen's playlist is stored and reloaded, with an AppHost standing in
 * for the system. A first screen must reach PlaylistStatus.SAVED with all five titles, and it must
 * save again when it is destroyed. The test then edits one title in the saved file, so a second
 * screen that shows the edited title must have read that file. Refresh must then bring the
 * original titles back.
 */
package devotional.kannada.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the Audio274111 screen, run from the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio274111Test {
    /**
     * Rows appear in this order, and PlaybackTest and CacheTest rely on the indexes; for example,
     * row 2 is Hari Bhajan.
     */
    static final List<String> SONGS = Arrays.asList(
            "Sri Ganesha Stuti", "Shiva Stotra", "Hari Bhajan", "Bhakti Radio", "Dasara Pada");

    final AppHost host = new AppHost();

    /**
     * Returns an empty list while the adapter is still null, so runUntil conditions can poll it
     * before the list exists.
     */
    static List<String> titles(Audio274111 screen) {
        RecyclerView.Adapter adapter = AppHost.list(screen).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(((PlaylistAdapter) adapter).getItem(i).title);
        }
        return titles;
    }

    @Test
    public void listIsExpandedSavedThenLoadedFromTheSavedFile() throws IOException {
        ActivityController<Audio274111> first = Robolectric.buildActivity(Audio274111.class).setup();
        assertTrue(host.runUntil(() -> Audio274111_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED
                && titles(first.get()).size() == SONGS.size()));
        assertEquals("Devotional Songs 2", first.get().getTitle().toString());
        assertEquals(SONGS, titles(first.get()));
        // The screen saves its list again when it stops; then the saved file gets a mark.
        File saved = host.app.getFileStreamPath("Audio274111_playlist.json");
        // A changed modification time after destroy shows that the screen wrote the file again.
        long expandedAt = saved.lastModified();
        first.pause().stop().destroy();
        assertTrue(host.runUntil(() -> saved.lastModified() != expandedAt
                && Audio274111_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED));
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Only the file carries the marked title, so seeing it on screen proves the list came from
        // the file.
        Files.write(saved.toPath(), json.replace("Dasara Pada", "Dasara Pada (saved)").getBytes(StandardCharsets.UTF_8));

        ActivityController<Audio274111> second = Robolectric.buildActivity(Audio274111.class).setup();
        assertTrue(host.runUntil(() -> titles(second.get()).contains("Dasara Pada (saved)")));

        second.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(host.runUntil(() -> titles(second.get()).equals(SONGS)));
    }
}
