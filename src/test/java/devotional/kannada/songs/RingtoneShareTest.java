package devotional.kannada.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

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
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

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

    /** Storage mounted, and the write-settings switch off as on a new install. */
    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_DEFAULT);
    }

    void allowWriteSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    Audio274111 open() {
        Audio274111 screen = Robolectric.buildActivity(Audio274111.class).setup().get();
        assertTrue(host.runUntil(() -> Audio274111Test.titles(screen).size() == Audio274111Test.SONGS.size()));
        return screen;
    }

    /** The row's context-menu entry of the group, as the screen fills the menu. */
    static MenuItem entry(Audio274111 screen, int position, int group) {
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
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    /** The file that the media-store entry at uri names, checked for its folder and flag. */
    File soundFile(Uri uri, String folder, String flag) {
        try (Cursor cursor = host.app.getContentResolver().query(uri,
                new String[] { MediaStore.MediaColumns.DATA, flag }, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            File file = new File(cursor.getString(0));
            assertEquals(folder, file.getParentFile().getName());
            assertEquals(1, cursor.getInt(1));
            return file;
        }
    }

    static byte[] bytes(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void songBecomesRingtoneNotificationAndAlarmSound() throws IOException {
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(WRITE_STORAGE);
        Audio274111 screen = open();
        byte[] song = bytes(host.app.getAssets().open("Audio274111/playlist_1/song1.mp3"));

        choose(screen, 0, 1);
        choose(screen, 0, 2);
        choose(screen, 0, 3);
        assertTrue(host.runUntil(() -> sound(RingtoneManager.TYPE_RINGTONE) != null
                && sound(RingtoneManager.TYPE_NOTIFICATION) != null && sound(RingtoneManager.TYPE_ALARM) != null));

        File ringtone = soundFile(sound(RingtoneManager.TYPE_RINGTONE), "Ringtones", MediaStore.Audio.AudioColumns.IS_RINGTONE);
        File notification = soundFile(sound(RingtoneManager.TYPE_NOTIFICATION), "Notifications", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        File alarm = soundFile(sound(RingtoneManager.TYPE_ALARM), "Alarms", MediaStore.Audio.AudioColumns.IS_ALARM);
        assertArrayEquals(song, Files.readAllBytes(ringtone.toPath()));
        assertArrayEquals(song, Files.readAllBytes(notification.toPath()));
        assertArrayEquals(song, Files.readAllBytes(alarm.toPath()));
    }

    @Test
    public void writeSettingsScreenThenStoragePermissionThenTheChosenSongIsSet() throws IOException {
        Audio274111 screen = open();
        choose(screen, 1, 2);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.write_settings_permission_request),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:devotional.kannada.songs", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] { WRITE_STORAGE }, request.requestedPermissions);

        shadowOf(host.app).grantPermissions(WRITE_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(host.runUntil(() -> sound(RingtoneManager.TYPE_NOTIFICATION) != null));
        File notification = soundFile(sound(RingtoneManager.TYPE_NOTIFICATION), "Notifications", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        assertArrayEquals(bytes(host.app.getAssets().open("Audio274111/playlist_1/song2.mp3")),
                Files.readAllBytes(notification.toPath()));
    }

    @Test
    public void refusalsShowTheirToastsAndSetNothing() {
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(WRITE_STORAGE);
        Audio274111 screen = open();

        choose(screen, 3, 3);
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());

        MenuItem ringtone = entry(screen, 0, 1);
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(screen, 0, 1));
        screen.onContextItemSelected(ringtone);
        assertEquals(host.app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(screen, 0, 2);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());

        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
            assertFalse(started.getComponent().getClassName().endsWith("SetRingtoneService"));
        }
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(sound(RingtoneManager.TYPE_ALARM));
    }
}
