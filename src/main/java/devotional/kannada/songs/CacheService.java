package devotional.kannada.songs;

import android.app.PendingIntent;

/**
 * The audio cache API that AudioCacheService offers to the screens through its binder.
 */
public interface CacheService {
    /**
     * Told about every status change of a cached item.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }

    boolean downloadDefault(String url);

    boolean download(String url, boolean overWrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String name);

    void setItemStatus(String uri, CacheItem.CacheState state);

    void setItemProgressStatus(String uri, int progress, CacheItem.CacheState state);

    void setItemDownloaded(String uri, boolean downloaded);

    void setItemProgress(String uri, int progress);

    CacheItem getCacheItem(String uri);

    boolean containsItem(String uri);

    boolean isCached(String uri);

    String getFilePath(String key);

    String getTempPath(String key);

    void prefetch(String fileName);
}
