/*
 * Drives the Audio274111 screen through its row context menu and options menu, then reads back
 * what the system was told. Helpers fill the context menu the way the screen does and pick entries
 * by group id: 1 ringtone, 2 notification, 3 alarm, 4 share, 12 caching the stream. They also
 * resolve the file a default-sound setting points at. The screen asks for whichever of
 * write-settings and storage permission is missing before copying anything, so each test grants
 * these first or walks through the requests. Refusals must leave all three default sounds null.
 */
package devotional.kannada.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Setting a song of the Audio274111 screen as ringtone, notification or alarm sound through the
 * row context menu, and sharing from the context menu and the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    static final String WRITE_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    final AppHost host = new AppHost();

    /**
     * Storage mounted, and the write-settings switch off as on a new install.
     */
    @Before
    public void setUp() {
        // Storage must read as mounted, or the screen refuses with the no-external-storage toast,
        // as the refusals test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_DEFAULT leaves write-settings ungranted, so a test that wants a song set calls
        // allowWriteSettings(MODE_ALLOWED) before choosing.
        allowWriteSettings(AppOpsManager.MODE_DEFAULT);
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package on the shadowed AppOpsManager.
     * A test can change the mode partway through, as it does before the settings screen returns.
     */
    void allowWriteSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    Audio274111 open() {
        Audio274111 screen = Robolectric.buildActivity(Audio274111.class).setup().get();
        // Waits until every song title is shown, because context-menu entries are built per row.
        assertTrue(host.runUntil(() -> Audio274111Test.titles(screen).size() == Audio274111Test.SONGS.size()));
        return screen;
    }

    /** The row's context-menu entry of the group, as the screen fills the menu. */
    static MenuItem entry(Audio274111 screen, int position, int group) {
        // Fills a fresh menu for the row and returns the first item in the group. It returns null
        // when the screen leaves that entry out, as it does for ringtone without telephony.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.populateContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static void choose(Audio274111 screen, int position, int group) {
        screen.onContextItemSelected(entry(screen, position, group));
    }

    Uri sound(int type) {
        // Reads the system setting for the type; null means no default sound has been set for it.
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    /**
     * The bytes of the file that the type's system setting points at, through its media-store
     * entry, checked for its folder and its IS_RINGTONE, IS_NOTIFICATION or IS_ALARM flag.
     */
    byte[] copied(int type, String folder, String flag) throws IOException {
        // Queries the media-store entry behind the default URI for its file path and the given
        // flag column.
        try (Cursor cursor = host.app.getContentResolver().query(sound(type),
                new String[] { MediaStore.MediaColumns.DATA, flag }, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            File file = new File(cursor.getString(0));
            // The copy lands in the standard folder for its type, e.g. Ringtones for
            // TYPE_RINGTONE.
            assertEquals(folder, file.getParentFile().getName());
            // The flag column must be 1, which marks the entry as that kind of sound.
            assertEquals(1, cursor.getInt(1));
            return Files.readAllBytes(file.toPath());
        }
    }

    /** The text of the share intent that the screen started. */
    String shared() {
        // Takes the next started activity off the shadow's queue, so consecutive calls check
        // consecutive shares in order.
        Intent send = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    static byte[] bytes(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void songBecomesRingtoneNotificationAndAlarmSound() throws IOException {
        // Both grants are made up front, so no dialog or permission request interrupts the three
        // choices.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(WRITE_STORAGE);
        Audio274111 screen = open();
        // Row 0 plays this asset, so each copied file must equal it byte for byte.
        byte[] song = bytes(host.app.getAssets().open("Audio274111/playlist_1/song1.mp3"));

        // Ringtone, notification and alarm are chosen for the same row. The copies appear only
        // after a wait, hence the runUntil for all three settings.
        choose(screen, 0, 1);
        choose(screen, 0, 2);
        choose(screen, 0, 3);
        assertTrue(host.runUntil(() -> sound(RingtoneManager.TYPE_RINGTONE) != null
                && sound(RingtoneManager.TYPE_NOTIFICATION) != null && sound(RingtoneManager.TYPE_ALARM) != null));

        assertArrayEquals(song, copied(RingtoneManager.TYPE_RINGTONE, "Ringtones", AudioColumns.IS_RINGTONE));
        assertArrayEquals(song, copied(RingtoneManager.TYPE_NOTIFICATION, "Notifications", AudioColumns.IS_NOTIFICATION));
        assertArrayEquals(song, copied(RingtoneManager.TYPE_ALARM, "Alarms", AudioColumns.IS_ALARM));
    }

    @Test
    public void writeSettingsScreenThenStoragePermissionThenTheChosenSongIsSet() throws IOException {
        // Write-settings stays at MODE_DEFAULT here, so choosing notification for row 1 first
        // shows the request dialog.
        Audio274111 screen = open();
        choose(screen, 1, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button starts the system write-settings screen for this package with
        // request code 50. Idling the main looper lets the click take effect.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:devotional.kannada.songs", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);

        // The op is allowed before the result arrives, so on RESULT_OK the screen goes on to ask
        // for storage.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] { WRITE_STORAGE }, request.requestedPermissions);

        shadowOf(host.app).grantPermissions(WRITE_STORAGE);
        // Granting storage resumes the pending choice without a new menu pick: row 1's song2
        // becomes the notification sound.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(host.runUntil(() -> sound(RingtoneManager.TYPE_NOTIFICATION) != null));
        assertArrayEquals(bytes(host.app.getAssets().open("Audio274111/playlist_1/song2.mp3")),
                copied(RingtoneManager.TYPE_NOTIFICATION, "Notifications", AudioColumns.IS_NOTIFICATION));
    }

    @Test
    public void refusalsShowTheirToastsAndSetNothing() {
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(WRITE_STORAGE);
        Audio274111 screen = open();

        // Row 3 is the live stream, which cannot become an alarm sound.
        choose(screen, 3, 3);
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());

        // The ringtone entry is taken while telephony is present. Once the phone type is NONE the
        // menu omits it, yet selecting the old item must still refuse with the wifi toast.
        MenuItem ringtone = entry(screen, 0, 1);
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(screen, 0, 1));
        screen.onContextItemSelected(ringtone);
        assertEquals(host.app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage removed, the notification choice stops at a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(screen, 0, 2);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());

        // Drains every started service and checks that none is SetRingtoneService, so no refusal
        // got as far as copying.
        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
            assertFalse(started.getComponent().getClassName().endsWith("SetRingtoneService"));
        }
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void streamedSongIsCopiedFromItsCachedFile() throws IOException {
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(WRITE_STORAGE);
        Audio274111 screen = open();
        // Row 2's song streams from the media server under the screen's name.
        String uri = host.app.getString(R.string.media_server) + "/Audio274111/stream.mp3";
        // Group 12 caches the stream. The wait ends when the cache map named audio_cache.dat lists
        // the URI.
        choose(screen, 2, 12);
        assertTrue(host.runUntil(() -> AudioCacheService.findMap("audio_cache.dat") != null
                && AudioCacheService.findMap("audio_cache.dat").isCached(uri)));
        byte[] cached = "the cached copy".getBytes();
        // Overwrites the cached file with known bytes, so the later comparison proves the alarm
        // sound is copied from that cached file.
        Files.write(new File(AudioCacheService.findMap("audio_cache.dat").getFilePath(uri)).toPath(), cached);

        choose(screen, 2, 3);
        assertTrue(host.runUntil(() -> sound(RingtoneManager.TYPE_ALARM) != null));
        assertArrayEquals(cached, copied(RingtoneManager.TYPE_ALARM, "Alarms", AudioColumns.IS_ALARM));
    }

    @Test
    public void shareSendsTheListeningToText() {
        Audio274111 screen = open();
        String stream = host.app.getString(R.string.media_server) + "/Audio274111/stream.mp3";

        // For row 0 the text is "Listening to" followed by the title alone.
        choose(screen, 0, 4);
        assertEquals("Listening to Sri Ganesha Stuti", shared());
        // Album and year are set on the adapter's item. The share text then adds them in
        // parentheses before the stream URL, e.g. "(Bhakti, 1990)".
        AudioItem streamed = ((PlaylistAdapter) AppHost.list(screen).getAdapter()).getItem(2);
        streamed.album = "Bhakti";
        streamed.year = "1990";
        choose(screen, 2, 4);
        assertEquals("Listening to Hari Bhajan (Bhakti, 1990) " + stream, shared());

        // With nothing playing, the options-menu share carries no track title or URL.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Kannada Devotional Songs", shared());
        AppHost.row(screen, 2).performClick();
        assertTrue(host.runUntil(() -> host.service(AudioService.class).isPlaying()));
        // Once row 2 plays, the options-menu share names the playing track and its URL, here
        // without the album and year set above.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Hari Bhajan " + stream, shared());
    }
}
