package devotional.kannada.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * IntentService that reads the private cache file FILENAME into a new AudioCacheMap, registers it
 * with AudioCacheService under that name, and replies LOADED, FILE_NOT_FOUND or ERROR as a local
 * broadcast echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("devotional.kannada.songs.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String action = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                map.readFrom(file);
                AudioCacheService.registerMap(fileName, map);
                action = "LOADED";
            } catch (IOException | JSONException e) {
                // unreadable file
                action = "ERROR";
            }
        }
        Intent reply = new Intent("devotional.kannada.songs.AudioCacheLoader.broadcast." + action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("devotional.kannada.songs.extra.FILENAME", fileName);
        reply.putExtra("devotional.kannada.songs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("devotional.kannada.songs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
