/*
 * Keeps a table of downloaded audio files (an AudioCacheMap) for the named cache file that is
 * currently selected, and runs the background services that act on it. download() and
 * cancelDownload() start FileDownloader, loads and saves go through AudioCacheLoader and
 * AudioCacheSaver, and a finished download that belongs to a table other than the current one is
 * handed to AudioCacheUpdater. Those services report back through local broadcasts. Four receivers
 * registered in onCreate turn these into map updates, foreground-notification changes and this
 * service's own AudioCache broadcasts. Maps are passed between the service and its workers by name
 * through a static registry. When the download count and the pending set fall to zero, the
 * notification is dropped, after first saving the current table if a status changed since the last
 * save.
 */
package devotional.kannada.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheService {
    /**
     * Static registry of maps keyed by cache file name, shared by every instance of the service.
     * It is created lazily by registerMap, so it stays null until the first registration, and
     * findMap returns null until then. startSaver registers a map here before starting the saver,
     * because the saver intent carries only the file name. The LOADED and merge paths look maps up
     * here by name.
     */
    private static Map<String, AudioCacheMap> cachesByName;
    /**
     * Raised by one in startForegroundNotification for every download that download() starts.
     * Lowered by a DOWNLOADED, CANCELLED or ERROR event for a current or pending
     * item, and held at zero. Reaching zero saves changed data and drops the foreground state.
     */
    private int activeDownloads;
    /**
     * Name of the cache file that cacheMap belongs to; the constructor sets it to an empty string,
     * meaning no name is selected yet. Downloads are tagged with this name, and
     * FileDownloaderReceiver compares the tag against it to decide whether an event belongs to the
     * current table.
     */
    private String currentName;
    /**
     * Set by the status listener and by successful loads or merges. hasChanged compares it with
     * lastSaveMillis, so both must come from System.currentTimeMillis.
     */
    private long lastChangeMillis;
    /**
     * Set only when the saver reports SAVED for the file being saved. A cancelled or failed save
     * leaves it alone, so the data still counts as changed afterwards.
     */
    private long lastSaveMillis;
    private NotificationManager notificationManager;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name the loader is working on, or an empty string when it is idle. startLoader will not
     * start a second load for the same name. Loader CANCELLED, FILE_NOT_FOUND and ERROR results
     * are acted on only when they name this file.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * The table that all CacheService calls work on. switchCurrent and mergeAndDelete replace it,
     * and it becomes null only in onDestroy, which is why every accessor checks it for null.
     */
    private AudioCacheMap cacheMap;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * A cache name waiting to be loaded. When the current save ends in any way, the saver receiver
     * starts a load for it if it is non-empty. startLoader and the LOADED handler clear it once
     * that name is being or has been loaded.
     */
    private String queuedName;
    /**
     * Name of the cache file being saved, or an empty string. startSaver skips a second save of
     * the same name while it is set. Saver results for any other name are ignored.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * URIs of downloads this service is tracking. The set is created on the first addPending and
     * set back to null whenever it is emptied, so null means nothing is pending. Terminal events
     * lower activeDownloads only for URIs found here or for the current table.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * When non-null, this listener receives every status change right after the STATUS_CHANGE
     * broadcast for it.
     */
    private CacheService.StatusListener callback;

    /**
     * Capacity given to every AudioCacheMap that this class creates: in the constructor, in
     * onCreate, and for a name that has no registered map.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * All AudioCache broadcasts go through LocalBroadcastManager, so only receivers in this
     * process get them. CATEGORY_DEFAULT is added so the intent matches filters that list that
     * category, because every category on an intent must appear in the filter.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("devotional.kannada.songs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("devotional.kannada.songs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a deleted cached file, with the source URI as FROM_URI and the local path that was
     * removed as TO_PATH.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("devotional.kannada.songs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("devotional.kannada.songs.extra.FROM_URI", fromUri);
        intent.putExtra("devotional.kannada.songs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a file arrives in the current table, and also after AudioCacheUpdater reports
     * SAVED for a download owned by another table.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("devotional.kannada.songs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("devotional.kannada.songs.extra.FROM_URI", fromUri);
        intent.putExtra("devotional.kannada.songs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE. It is used by loader and saver
     * failures, and by downloader failures that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("devotional.kannada.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("devotional.kannada.songs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one item: FILE holds the URI and ERROR_MESSAGE holds a localized text built by
     * the caller.
     */
    final void broadcastErrorFor(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("devotional.kannada.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("devotional.kannada.songs.extra.ERROR_MESSAGE", message);
        intent.putExtra("devotional.kannada.songs.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Answer to download() when the file is already cached and present on disk, carrying the
     * existing path as TO_PATH.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("devotional.kannada.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("devotional.kannada.songs.extra.FROM_URI", fromUri);
        intent.putExtra("devotional.kannada.songs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every download uses the one notification id, so repeated calls replace the same notification
     * instead of adding new ones. PROGRESS later updates that same id through notificationManager.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads ++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry, since ConcurrentHashMap
     * accepts neither null keys nor null values.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<>();
            }
            if (cachesByName != null) {
                if (map != null) {
                    cachesByName.put(fileName, map);
                } else {
                    cachesByName.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap findMap(String name) {
        if (name != null && name.length() > 0) {
            if (cachesByName != null) {
                return cachesByName.get(name);
            }
        }
        return null;
    }

    /**
     * Applies FileDownloader events to the current table. An event is used if it belongs to the
     * current table, or if the current map already holds the URI even though another table owns
     * it. Terminal events (DOWNLOADED, CANCELLED, ERROR) lower activeDownloads only when the item
     * is current or pending, so a tracked download is counted down once by this receiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String ownerCacheName = intent.getStringExtra("devotional.kannada.songs.extra.AUDIO_CACHE_FILENAME");

            // Example: a download starts while currentName is "a". The user then selects "b", and
            // DOWNLOADED arrives with owner "a". isCurrent is false, so the event updates the
            // current map only if that map contains the URI.
            boolean isCurrent = ownerCacheName != null && ownerCacheName.equals(currentName);

            if ("devotional.kannada.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("devotional.kannada.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("devotional.kannada.songs.extra.TO_PATH");
                        // ArraySet ignores duplicates, so a URI that download() already added
                        // stays a single entry. Adding it here also covers downloads announced by
                        // DOWNLOADING that were not started through download().
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("devotional.kannada.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("devotional.kannada.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("devotional.kannada.songs.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The caller's autoplay PendingIntent fires only once the file is marked
                        // downloaded. If the intent has been cancelled, nothing happens.
                        if (intent.getBooleanExtra("devotional.kannada.songs.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("devotional.kannada.songs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored: the intent was cancelled
                                }
                            }
                        }
                        // Computed before the URI is removed from the pending set, because
                        // isPending would return false once it is gone.
                        boolean foreground = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (foreground) {
                            activeDownloads--;
                            // The count is clamped at zero. When the last tracked download ends,
                            // changed data is saved and stopForeground(true) removes the
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a download owned by another table, AudioCacheUpdater is started to
                    // record it in that table's file. This runs even when the current map also
                    // held the URI. All of the downloader's extras, including the autoplay ones,
                    // are copied over, and then the owner name, KEY and PATH are set explicitly.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("devotional.kannada.songs.extra.TO_PATH");
                        if (ownerCacheName != null && ownerCacheName.length() > 0 && fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("devotional.kannada.songs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("devotional.kannada.songs.extra.AUDIO_CACHE_FILENAME", ownerCacheName);
                            updaterIntent.putExtra("devotional.kannada.songs.extra.KEY", fromUri);
                            updaterIntent.putExtra("devotional.kannada.songs.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Updates the shared notification with the last segment of TO_PATH as its text. '/' is
            // tried first, then '\'. For example, "/data/cache/song1.mp3" shows "song1.mp3", and a
            // path with neither separator is shown whole. Byte counts are cast to int for
            // setProgress, with max first and current progress second.
            if ("devotional.kannada.songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("devotional.kannada.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("devotional.kannada.songs.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("devotional.kannada.songs.extra.TOTAL_BYTES", 0);
                        String message = "";
                        String toPath = intent.getStringExtra("devotional.kannada.songs.extra.TO_PATH");
                        if (toPath != null) {
                            int slashPos = toPath.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = toPath.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                message = toPath.substring(slashPos + 1);
                            } else {
                                message = toPath;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(message)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Only the item's status is set here; unlike DOWNLOADED, this receiver sends no
            // AudioCache broadcast of its own for a cancelled item.
            if ("devotional.kannada.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("devotional.kannada.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("devotional.kannada.songs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("devotional.kannada.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("devotional.kannada.songs.extra.ERROR_MESSAGE");
                        // The downloader's message is sent under the ERROR_MESSAGE extra of the
                        // ERROR broadcast, with the uri as FILE. Without one, the generic error is
                        // sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("devotional.kannada.songs.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("devotional.kannada.songs.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("devotional.kannada.songs.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // The same counting rule as DOWNLOADED: only a current or pending item
                        // lowers activeDownloads, and reaching zero saves and leaves the
                        // foreground.
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("devotional.kannada.songs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("devotional.kannada.songs.extra.FROM_URI", fromUri);
        intent.putExtra("devotional.kannada.songs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheUpdater results for downloads owned by other tables. The count is lowered
     * only when the key is still pending. Because isPending has already checked that
     * pendingDownloads is non-null, the remove calls that follow cannot meet a null set.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("devotional.kannada.songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("devotional.kannada.songs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("devotional.kannada.songs.extra.PATH");
                    if (intent.getBooleanExtra("devotional.kannada.songs.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("devotional.kannada.songs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored: the intent was cancelled
                            }
                        }
                    }
                    // If the current map held the URI, FileDownloaderReceiver has already removed
                    // it from the pending set and lowered the count, so this is false and only
                    // DOWNLOADED is broadcast. If the map did not hold it, the key is still
                    // pending and the count is lowered here instead.
                    boolean foreground = isPending(key);

                    if (foreground) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("devotional.kannada.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("devotional.kannada.songs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("devotional.kannada.songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("devotional.kannada.songs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores a persistent "notfound_" + name flag in the private "AudioCacheService" preferences.
     * apply() writes it asynchronously. Nothing in this class clears the flag, so prefetch skips
     * that name from then on.
     */
    private static void setNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Defaults to false for a name never flagged, and also for a null or empty name.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * The map is registered under the name before the saver starts, since the intent passes only
     * the name. A save for a different name replaces savingFilename, and results for the earlier
     * name are then ignored by the saver receiver. startForegroundService is used, so the saver is
     * started as a foreground service.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (map != null) {
                if (!fileName.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerMap(fileName, map);
                    intent.putExtra("devotional.kannada.songs.extra.FILENAME", fileName);
                    savingFilename = fileName;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * With no registered map for name, a fresh empty map becomes current and the loader is started
     * to fill it. Otherwise the registered map becomes current. When mergeEntries is set,
     * entries of the previous current map are merged into it first. Listeners are attached in both
     * cases so status changes keep reaching this service.
     */
    private void switchCurrent(String name, boolean mergeEntries) {
        AudioCacheMap newMap = findMap(name);
        if (newMap == null) {
            // If the loader later registers its own map under this name, the LOADED handler's
            // switchCurrent(name, true) merges the entries collected meanwhile in this interim map
            // into it.
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
            // The AudioCacheMap constructor takes only the map listener, so the status listener is
            // attached separately. Without it, status changes would not reach hasChanged or the
            // broadcasts.
            cacheMap.statusListener = statusListener;
            registerMap(name, cacheMap);
            startLoader(name);
        } else {
            newMap.mapListener = mapListener;
            newMap.statusListener = statusListener;
            if (mergeEntries) {
                if (cacheMap != null) {
                    if (newMap != cacheMap) {
                        newMap.mergeFrom(cacheMap);
                    }
                }
            }
            cacheMap = newMap;
        }
        // Set in both branches, after the map is chosen, so currentName always names the map that
        // cacheMap points to.
        currentName = name;
    }

    /**
     * Receives deletion results from the map. Success is broadcast as DELETED; failure is
     * broadcast as an item error carrying the localized unable_to_delete_file text with the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        public void onFileDeleted(String fromUri, String toFile, boolean successful) {
            if (successful) {
                broadcastDeleted(fromUri, toFile);
            } else {
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toFile));
            }
        }
    };

    /**
     * Matches saver results against savingFilename. Any of the three results ends the save, clears
     * savingFilename and then starts a queued load, so a load waiting on a save proceeds however
     * the save ended. Only SAVED advances lastSaveMillis, so after a cancel or an error the next
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("devotional.kannada.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("devotional.kannada.songs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    lastSaveMillis = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFilename = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            } else if ("devotional.kannada.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("devotional.kannada.songs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);
                    savingFilename = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            } else if ("devotional.kannada.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("devotional.kannada.songs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            }
        }
    }

    /**
     * Called whenever the download count reaches zero, and in onDestroy. It writes the current
     * table under currentName only when a change is newer than the last save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentName, cacheMap);
        }
    }

    /**
     * Used by selectFile before switching away, so the outgoing table is written to its own name.
     */
    private void saveCurrent() {
        registerMap(currentName, cacheMap);
        saveCacheFor(currentName);
    }

    /**
     * Example: a change at 2000 ms and a save at 1500 ms gives true. Equal times, or both still 0
     * at start, give false.
     */
    private boolean hasChanged() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Handles two kinds of loads. A plain load comes from startLoader and replaces or merges into
     * the current table. A prefetch load carries MERGE_AND_DELETE and is folded into the current
     * table by mergeAndDelete. The extra keeps the results of the two kinds apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("devotional.kannada.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("devotional.kannada.songs.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // A prefetch result counts as a change only when a map for that name was found
                    // and merged, which is when mergeAndDelete returns true.
                    if (intent.getBooleanExtra("devotional.kannada.songs.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(fileName)) {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load finishing for a name that is no longer current is ignored,
                        // so a late load cannot replace the table the user has since selected.
                        if (fileName.equals(currentName)) {
                            switchCurrent(fileName, true);
                            if (fileName.equals(queuedName)) {
                                queuedName = "";
                            }
                            // The loaded data is marked as changed, because switchCurrent may have
                            // merged in entries recorded before the load finished.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("devotional.kannada.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("devotional.kannada.songs.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            } else if ("devotional.kannada.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("devotional.kannada.songs.extra.FILENAME");
                // A missing prefetch file is remembered in preferences, so later prefetch calls
                // for that name start no load. For a plain load, the generic error is broadcast
                // instead.
                if (intent.getBooleanExtra("devotional.kannada.songs.extra.MERGE_AND_DELETE", false)) {
                    setNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("devotional.kannada.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("devotional.kannada.songs.extra.FILENAME");
                // Prefetch errors are dropped silently. Only a plain load of the file being loaded
                // reports an error.
                if (!intent.getBooleanExtra("devotional.kannada.songs.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Folds a prefetched table into the current one: the current map's entries are merged into the
     * map loaded for fileName, and that map then becomes current under currentName. Example: with
     * "b" current and "a" prefetched, map A takes B's entries and is registered as "b". Then file
     * "a" is deleted and flagged as not found, and its registry entry is removed. Returns false
     * when fileName is empty or current, or when no map is registered for it.
     */
    private boolean mergeAndDelete(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentName)) {
            AudioCacheMap oldMap = findMap(fileName);
            if (oldMap != null) {
                if (oldMap != null) {
                    oldMap.mapListener = mapListener;
                    oldMap.statusListener = statusListener;

                    if (oldMap != cacheMap) {
                        if (cacheMap != null) {
                            oldMap.mergeFrom(cacheMap);
                        }
                    }
                    cacheMap = oldMap;

                    registerMap(currentName, cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // which is where the deleted cache file lives.
                File cacheFile = getFileStreamPath(fileName);
                String cacheFileName = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            // nothing to do
                        }
                    });
                    task.execute(cacheFileName);
                }
                // Flagging the name stops prefetch from requesting a file that has just been
                // merged and deleted.
                setNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0) {
                    if (cachesByName != null) {
                        cachesByName.remove(fileName);
                    }
                }
                return true;
            }
        }
        return false;
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("devotional.kannada.songs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("devotional.kannada.songs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("devotional.kannada.songs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("devotional.kannada.songs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change marks the data as changed, which drives hasChanged and saveIfChanged. It
     * is then broadcast as STATUS_CHANGE with the enum name in STATUS and the URI in FILE, and
     * finally passed on to callback.
     */
    private CacheService.StatusListener statusListener = new CacheService.StatusListener() {
        @Override
        public void onStatusChanged(final String uri, final CacheItem.CacheState state) {
            lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("devotional.kannada.songs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("devotional.kannada.songs.extra.STATUS", state.name());
            intent.putExtra("devotional.kannada.songs.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);
            if (callback != null) {
                callback.onStatusChanged(uri, state);
            }
        }
    };

    /**
     * Built once and reused. Content text and progress set by PROGRESS or download() stay on the
     * builder until they are overwritten. It posts to the "audio_cache" channel that onCreate
     * creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns an empty string when no map exists, as after onDestroy.
     */
    public String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * The same name does nothing. When no name has been selected yet, the switch asks for merging,
     * which takes effect when a map is already registered under the new name. Otherwise the
     * current table is saved under its old name before switching without merging. With no map at
     * all, the method simply switches.
     */
    public void selectFile(String name) {
        if (name.length() > 0) {
            if (cacheMap != null) {
                if (name.equals(currentName)) {
                    return;
                }

                if (currentName == null || currentName.length() <= 0) {
                    switchCurrent(name, true);
                    return;
                } else {
                    saveCurrent();
                }
            }
            switchCurrent(name, false);
        }
    }

    private void saveCacheFor(String name) {
        startSaver(name, cacheMap);
    }

    /**
     * Creates the set lazily, because pendingDownloads is null whenever nothing is pending.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Tolerates a null set and a null URI, and returns false for both.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Starts a plain load unless this name is already loading. Clearing queuedName here stops the
     * saver receiver from loading the same name a second time.
     */
    final void startLoader(String name) {
        if (name != null && name.length() > 0) {
            if (!name.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("devotional.kannada.songs.extra.FILENAME", name);
                loadingFilename = name;
                startService(loadIntent);
                if (name.equals(queuedName)) {
                    queuedName = "";
                }
            }
        }
    }

    /**
     * Downloads without overwrite or autoplay.
     */
    @Override
    public boolean downloadDefault(String url) {
        return download(url, false, false, null);
    }

    @Override
    public boolean download(String url, boolean overWrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            return true;
        }
        if (cacheMap != null) {
            if (url != null && url.length() > 0) {
                if (!overWrite && cacheMap.isCached(url)) {
                    String cachedPath = cacheMap.getFilePath(url);
                    if (new File(cachedPath).exists()) {
                        // already in cache, broadcast and return success
                        cacheMap.setStatus(url, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(url, cachedPath);
                        if (autoplay && autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored: the intent was cancelled
                            }
                        }
                        return true;
                    }
                }
                // The network is checked before the item is marked QUEUED, so an offline call
                // changes no status and returns false.
                if (NetworkChecker.isAvailable()) {
                    cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
                    File cacheDir = new File(cacheMap.getDirectory());
                    cacheDir.mkdirs();
                    String fileName = cacheMap.newFileName(url);
                    cacheMap.setFileName(url, fileName);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("devotional.kannada.songs.extra.FROM_URI", url);
                    downloadIntent.putExtra("devotional.kannada.songs.extra.TO_PATH", cacheMap.getFilePath(url));
                    downloadIntent.putExtra("devotional.kannada.songs.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("devotional.kannada.songs.extra.AUTOPLAY", autoplay);
                    // The owner name travels with the download. Its events can then be matched
                    // against currentName later, even if the user switches tables in between.
                    downloadIntent.putExtra("devotional.kannada.songs.extra.AUDIO_CACHE_FILENAME", currentName);
                    downloadIntent.putExtra("devotional.kannada.songs.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("devotional.kannada.songs.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadIntent.putExtra("devotional.kannada.songs.extra.OVERWRITE", false);

                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("devotional.kannada.songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // The count is raised and the foreground notification posted before the
                    // downloader starts. Text is reset to an empty string on the shared builder.
                    // Local broadcasts are delivered later on the main thread, so the addPending
                    // call below still runs before any downloader event is handled.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    startService(downloadIntent);
                    addPending(url);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState state = cacheMap.getStatus(fromUri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("devotional.kannada.songs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("devotional.kannada.songs.extra.FROM_URI", fromUri);
                    intent.putExtra("devotional.kannada.songs.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("devotional.kannada.songs.extra.AUDIO_CACHE_FILENAME", currentName);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public boolean deleteCachedFile(final String name) {
        if (cacheMap != null) {
            if (name != null && name.length() > 0) {
                if (cacheMap.isCached(name)) {
                    final String filePath = cacheMap.getFilePath(name);
                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        cacheMap.setDownloaded(name, false);
                                        cacheMap.setStatus(name, CacheItem.CacheState.READY);
                                        broadcastDeleted(name, filePath);
                                    } else {
                                        broadcastErrorFor(name, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });
                            task.execute(filePath);
                        } else {
                            cacheMap.setDownloaded(name, false);
                            cacheMap.setStatus(name, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setItemStatus(String uri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, state);
        }
    }

    @Override
    public void setItemProgressStatus(String uri, int progress, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(uri, progress, state);
        }
    }

    @Override
    public void setItemDownloaded(String uri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public void setItemProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean containsItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    @Override
    public boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    @Override
    public String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    @Override
    public String getTempPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(key);
        }
        return "";
    }

    /**
     * A map exists before onCreate and before any name is chosen, so calls work with currentName
     * empty. The status listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        currentName = "";
        queuedName = "";
        cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that exposes this instance as a CacheService.
        return new ServiceBinder<CacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // for rebind after unbind
    }

    /**
     * On Android O and later the "audio_cache" channel must exist before startForeground can post
     * to it. It is created with low importance, is hidden on the lock screen, and has no badge,
     * lights or vibration. Each receiver is registered only once, guarded by its null field, and
     * its matching file-name field is reset.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map, or the shared EMPTY map, is replaced by a fresh one so that the status
        // listener can be attached below.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
        }
        cacheMap.statusListener = statusListener;

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("devotional.kannada.songs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("devotional.kannada.songs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("devotional.kannada.songs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("devotional.kannada.songs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("devotional.kannada.songs.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("devotional.kannada.songs.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("devotional.kannada.songs.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("devotional.kannada.songs.AudioCacheSaver.broadcast.ERROR");

            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("devotional.kannada.songs.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("devotional.kannada.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("devotional.kannada.songs.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("devotional.kannada.songs.AudioCacheLoader.broadcast.ERROR");

            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("devotional.kannada.songs.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("devotional.kannada.songs.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("devotional.kannada.songs.AudioCacheUpdater.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no later broadcast changes state during teardown.
     * saveIfChanged then starts a save of the current table; startSaver registers the map, so the
     * saver can still find it by name after cacheMap is nulled. Listeners are detached because the
     * registry may keep the map alive after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // the START action is ignored
        if (action.equals("devotional.kannada.songs.AudioCache.action.START")) {
        } else if (action.equals("devotional.kannada.songs.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("devotional.kannada.songs.extra.FILENAME");

            // If both names are empty, fileName stays null or empty, and startSaver ignores it.
            if (fileName == null || fileName.length() == 0) {
                if (currentName != null && currentName.length() > 0) {
                    fileName = currentName;
                }
            }

            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when
            // hasChanged is true.
            if (!intent.getBooleanExtra("devotional.kannada.songs.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCacheFor(fileName);
            }
        } else if (action.equals("devotional.kannada.songs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("devotional.kannada.songs.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentName != null && currentName.length() > 0) {
                    filename = currentName;
                }
            }
            // startLoader ignores a null or empty name, as when neither an extra nor a current
            // name exists.
            startLoader(filename);
        } else if (action.equals("devotional.kannada.songs.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("devotional.kannada.songs.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("devotional.kannada.songs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("devotional.kannada.songs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("devotional.kannada.songs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("devotional.kannada.songs.extra.AUTOPLAY_INTENT");
            // The result of download() is discarded; callers learn the outcome only from the
            // broadcasts it sends.
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("devotional.kannada.songs.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("devotional.kannada.songs.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void prefetch(String fileName) {
        if (fileName.length() > 0) {
            if (!isNotFound(this, fileName)) {
                if (!fileName.equals(currentName)) {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("devotional.kannada.songs.extra.FILENAME", fileName);
                    loadIntent.putExtra("devotional.kannada.songs.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }
}
