package devotional.kannada.songs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Foreground IntentService that records a finished download in a cache file other than the
 * current one: marks KEY downloaded with the file at PATH in the map of AUDIO_CACHE_FILENAME
 * (loading that file when its map is not registered), saves it, and replies SAVED (echoing KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT) or ERROR with KEY as a local broadcast.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Goes foreground at once for every start, as startForegroundService requires.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("devotional.kannada.songs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("devotional.kannada.songs.extra.KEY");
        String path = intent.getStringExtra("devotional.kannada.songs.extra.PATH");
        File file = getFileStreamPath(fileName);
        String action = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                if (file.exists()) {
                    map.readFrom(file);
                }
                AudioCacheService.registerMap(fileName, map);
            }
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(file);
        } catch (IOException | JSONException e) {
            action = "ERROR";
        }
        Intent reply = new Intent("devotional.kannada.songs.AudioCacheUpdater.broadcast." + action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("devotional.kannada.songs.extra.KEY", key);
        if (action.equals("SAVED")) {
            reply.putExtra("devotional.kannada.songs.extra.PATH", path);
            reply.putExtra("devotional.kannada.songs.extra.AUTOPLAY",
                    intent.getBooleanExtra("devotional.kannada.songs.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra("devotional.kannada.songs.extra.AUTOPLAY_INTENT");
            reply.putExtra("devotional.kannada.songs.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
