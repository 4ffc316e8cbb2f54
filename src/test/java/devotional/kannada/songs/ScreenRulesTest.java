/*
 * Runs four lifecycle rules over all six screens in SCREENS, repeating each check per screen class
 * with the class name as the assertion message. A corrupt saved playlist must be reported by a
 * local broadcast and then rebuilt. A screen stopped before its services connect must leave no
 * binding. Leaving the screen while a track is paused must stop the current-time blinking until
 * the screen returns. An AutoPlayTrack extra must play its track only on the first start.
 */
package devotional.kannada.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Rules that every screen and its playlist manager rest on: a saved list that cannot be read, a
 * screen that stops before its services connect, a screen left while a track is paused, and a
 * start track when the screen is recreated.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {
    static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio272452.class, Audio274111.class,
            Audio274124.class, Audio274125.class, Audio274126.class, Audio274127.class);

    final AppHost host = new AppHost();

    static int rows(Activity screen) {
        // Counts 0 while the adapter is not yet set, so polling before the list loads does not
        // throw.
        return AppHost.list(screen).getAdapter() == null ? 0 : AppHost.list(screen).getAdapter().getItemCount();
    }

    @Test
    public void aSavedListThatCannotBeReadIsReportedAsALoadErrorAndBuiltAgain() throws IOException {
        for (Class<? extends Activity> type : SCREENS) {
            String name = type.getSimpleName();
            // Writes a truncated JSON object into the screen's <name>_playlist.json, which the
            // playlist manager cannot parse.
            Files.write(host.app.getFileStreamPath(name + "_playlist.json").toPath(),
                    "{\"id\": ".getBytes(StandardCharsets.UTF_8));
            // A one-element array lets the anonymous receiver hand the STATUS extra back to the
            // test.
            String[] reason = new String[1];
            // The action is prefixed with the screen's simple name, so each screen's manager
            // broadcasts its own PLAYLIST_NOT_LOADED.
            IntentFilter notLoaded = new IntentFilter("devotional.kannada.songs." + name + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    reason[0] = intent.getStringExtra("devotional.kannada.songs.PlaylistManager.extra.STATUS");
                }
            }, notLoaded);

            Activity screen = Robolectric.buildActivity(type).setup().get();
            // The error is reported, and the list is then built again with every song rather than
            // left empty.
            assertTrue(name, host.runUntil(() -> reason[0] != null && rows(screen) == Audio274111Test.SONGS.size()));
            assertEquals(name, "ERROR_LOADING", reason[0]);
        }
    }

    @Test
    public void aScreenStoppedBeforeItsServicesConnectUnbindsThem() {
        for (Class<? extends Activity> type : SCREENS) {
            // There is no idling between the calls, so the bind callbacks have not arrived when
            // stop runs; stop must still release every connection.
            Robolectric.buildActivity(type).create().start().stop();
            assertEquals(type.getSimpleName(), 0, shadowOf(host.app).getBoundServiceConnections().size());
        }
    }

    @Test
    public void aScreenLeftWhileATrackIsPausedStopsBlinkingItsTime() {
        for (Class<? extends Activity> type : SCREENS) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            Activity screen = controller.get();
            assertTrue(host.runUntil(() -> rows(screen) == Audio274111Test.SONGS.size()));
            AppHost.row(screen, 0).performClick();
            AudioService player = host.service(AudioService.class);
            assertTrue(host.runUntil(() -> player.isPlaying()));
            // While the screen is shown, a paused track makes the current-time view blink.
            screen.findViewById(R.id.pause).performClick();
            assertTrue(host.runUntil(() -> player.getPlaybackState() == AudioService.PlaybackState.Paused));

            // After pause and stop, two half-second steps must both find the time view visible, so
            // the blinking no longer runs.
            controller.pause().stop();
            View time = screen.findViewById(R.id.time_current);
            for (int tick = 0; tick < 2; tick++) {
                shadowMainLooper().idleFor(Duration.ofMillis(500));
                assertEquals(type.getSimpleName(), View.VISIBLE, time.getVisibility());
            }
            // Back on the screen, the time blinks again.
            controller.start().resume();
            // Lets pending work run before the ticks are counted.
            host.runUntil(() -> true);
            boolean hidden = false;
            for (int tick = 0; tick < 2; tick++) {
                shadowMainLooper().idleFor(Duration.ofMillis(500));
                // Accumulates across ticks, since either step may fall on the hidden phase.
                hidden |= time.getVisibility() == View.INVISIBLE;
            }
            assertTrue(type.getSimpleName(), hidden);
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aStartTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() {
        for (Class<? extends Activity> type : SCREENS) {
            if (type == Audio274111.class) {
                continue; // PlaybackTest.startIntentWithAutoPlayTrackPlaysThatTrackOnce
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type,
                    new Intent(host.app, type).putExtra("AutoPlayTrack", 1)).setup();
            AudioService player = host.service(AudioService.class);
            assertTrue(type.getSimpleName(), host.runUntil(() -> player.isPlaying()
                    && "Shiva Stotra".equals(player.getCurrentItem().title)));
            // Stops through the options menu, so the later check shows whether recreation restarts
            // playback.
            controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.stop));
            assertTrue(host.runUntil(() -> player.isStopped()));

            // recreate() rebuilds the activity with the same intent, extra included. One second of
            // idle plus a run of pending work gives any delayed auto-play time to fire, and the
            // player must still be stopped.
            controller.recreate();
            Activity screen = controller.get();
            assertTrue(host.runUntil(() -> rows(screen) == Audio274111Test.SONGS.size()));
            shadowMainLooper().idleFor(Duration.ofMillis(1000));
            host.runUntil(() -> true);
            assertTrue(type.getSimpleName(), player.isStopped());
            controller.pause().stop().destroy();
        }
    }
}
