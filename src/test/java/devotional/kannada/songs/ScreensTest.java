/*
 * Runs each of the five remaining screens through one scenario in runsEveryJob. It waits for the
 * saved playlist and all rows, plays row 0, opens track info for the live stream on row 3, sets
 * row 1 as the alarm sound and caches row 2's stream. Context entries are picked by their visible
 * title string, so the test does not depend on the group ids a screen uses.
 */
package devotional.kannada.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The five other screens, each run through every job from the screen: the list through its
 * playlist manager, playback, track info of the live stream, a song as alarm sound and a download.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    final AppHost host = new AppHost();

    @Test
    public void audio272452() {
        runsEveryJob(Audio272452.class);
    }

    @Test
    public void audio274124() {
        runsEveryJob(Audio274124.class);
    }

    @Test
    public void audio274125() {
        runsEveryJob(Audio274125.class);
    }

    @Test
    public void audio274126() {
        runsEveryJob(Audio274126.class);
    }

    @Test
    public void audio274127() {
        runsEveryJob(Audio274127.class);
    }

    /** Picks the row's context-menu entry with the title, as the user does. */
    private static void choose(Activity screen, int row, int title) {
        // Builds the menu the screen would show for the row and selects the first entry whose
        // title matches the string resource. With no match, the test fails with a message naming
        // the text and the row.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.ContextMenuPopulator) screen).populateContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            if (entry.getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(entry);
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(title) + " for row " + row);
    }

    private void runsEveryJob(Class<? extends Activity> type) {
        Activity screen = Robolectric.buildActivity(type).setup().get();
        File saved = host.app.getFileStreamPath(type.getSimpleName() + "_playlist.json");
        // The saved <name>_playlist.json must be written and every song listed before any row is
        // used.
        assertTrue(host.runUntil(() -> saved.exists() && AppHost.list(screen).getAdapter() != null
                && AppHost.list(screen).getAdapter().getItemCount() == Audio274111Test.SONGS.size()));
        // Row 4's title checks the order of the loaded list.
        assertEquals("Dasara Pada", ((PlaylistAdapter) AppHost.list(screen).getAdapter()).getItem(4).title);

        AppHost.row(screen, 0).performClick();
        AudioService player = host.service(AudioService.class);
        // Playing row 0 must show the pause button and the track's title.
        assertTrue(host.runUntil(() -> player.isPlaying() && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE));
        assertEquals("Sri Ganesha Stuti", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        choose(screen, 3, R.string.audio_context_menu_track_info);
        // Track info opens dialog id 2. Its title must end with the live title, and its server
        // text must include "Listeners: 3".
        assertTrue(host.runUntil(() -> {
            Dialog info = shadowOf(screen).getDialogById(2);
            return info != null && info.isShowing()
                    && ((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Sri Rama Bhajan live")
                    && ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().contains("Listeners: 3");
        }));

        // Storage, storage permission and write-settings are all granted here, so the alarm choice
        // copies without a dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        choose(screen, 1, R.string.audio_context_menu_alarm_sound);
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null));

        // The stream URL is built from the screen's own name, so each screen caches under a
        // distinct key.
        String stream = host.app.getString(R.string.media_server) + "/" + type.getSimpleName() + "/stream.mp3";
        choose(screen, 2, R.string.audio_context_menu_download);
        assertTrue(host.runUntil(() -> AudioCacheService.findMap("audio_cache.dat") != null
                && AudioCacheService.findMap("audio_cache.dat").isCached(stream)));
        // Being listed in the cache map is not enough; the file at its path must also exist.
        assertTrue(new File(AudioCacheService.findMap("audio_cache.dat").getFilePath(stream)).exists());
    }
}
