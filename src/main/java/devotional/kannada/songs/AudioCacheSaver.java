package devotional.kannada.songs;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Foreground IntentService that writes the map registered under FILENAME into the private file of
 * that name, and replies SAVED or ERROR with FILENAME as a local broadcast.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The "Downloading" notification shown by the saver and the updater while they run, on the
     * "audio_cache" channel, which is created here on Android O and later.
     */
    static Notification buildNotification(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(service, "audio_cache")
                .setContentText(service.getString(R.string.status_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Goes foreground at once for every start, as startForegroundService requires.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("devotional.kannada.songs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        String action = "ERROR";
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(fileName));
                action = "SAVED";
            } catch (IOException | JSONException e) {
                // replied as ERROR
            }
        }
        Intent reply = new Intent("devotional.kannada.songs.AudioCacheSaver.broadcast." + action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("devotional.kannada.songs.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
