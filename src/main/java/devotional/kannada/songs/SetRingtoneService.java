package devotional.kannada.songs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound. The sound is copied to the
 * public Ringtones, Notifications or Alarms folder from the bundled asset, else from the audio
 * cache, else downloaded, and added to MediaStore (from Android 10 it is written through
 * MediaStore), then set as default. The outcome is local-broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "devotional.kannada.songs.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "devotional.kannada.songs.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "devotional.kannada.songs.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "devotional.kannada.songs.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "devotional.kannada.songs.SetRingtoneService.ERROR";

    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = ACTION_ERROR;
        try {
            String directoryType;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directoryType = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directoryType = Environment.DIRECTORY_ALARMS;
            } else {
                directoryType = Environment.DIRECTORY_RINGTONES;
            }
            String fileName = getFileName(item.uri);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            String mimeType = URLConnection.guessContentTypeFromName(fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri soundUri;
            InputStream in = openSound(item, folder);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android 10 the media store makes the file in the public folder, and the
                    // sound is written through it; a DATA path is refused.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
                    soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (soundUri != null) {
                        copy(in, getContentResolver().openOutputStream(soundUri));
                    }
                } else {
                    File directory = Environment.getExternalStoragePublicDirectory(directoryType);
                    directory.mkdirs();
                    File file = new File(directory, fileName);
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                    // Setting the same track again replaces its earlier row.
                    getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                            new String[] { file.getAbsolutePath() });
                    soundUri = getContentResolver().insert(contentUri, values);
                }
            } finally {
                in.close();
            }
            if (soundUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                action = ACTION_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Opens the item's sound: the bundled asset, else the cached copy, else the download.
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap map = AudioCacheService.findMap(CACHE_FILENAME);
        if (map != null && map.isCached(item.uri)) {
            return new FileInputStream(map.getFilePath(item.uri));
        }
        URLConnection connection = new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection.getInputStream();
    }

    /**
     * Copies in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * The last path segment of uri, without query or fragment: "http://h/a/b.mp3?x=1" gives
     * "b.mp3", and the asset name "b.mp3" gives itself.
     */
    private static String getFileName(String uri) {
        String path = uri;
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
