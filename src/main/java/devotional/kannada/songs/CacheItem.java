package devotional.kannada.songs;

/**
 * One entry of an AudioCacheMap: the state of a track uri and the name of its cached file, which
 * getFilePath(fileName) resolves in the cache directory.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED }

    public boolean downloaded;
    public String fileName;
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * A new item in state NONE, with no file.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
