package devotional.kannada.songs;

import android.os.Environment;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Thread-safe map from track uri to CacheItem, kept in least recently used order. Beyond its
 * capacity the least recently used entries are dropped and their files deleted. Cached files live
 * in one directory on external storage; the map itself is saved as JSON by AudioCacheSaver and read
 * back by AudioCacheLoader.
 */
public class AudioCacheMap {
    /**
     * Sentinel for "no map", compared with ==.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);

    public interface MapListener {
        void onFileDeleted(String fromUri, String toFile, boolean successful);
    }

    CacheService.StatusListener statusListener;
    MapListener mapListener;

    private final int capacity;
    // Access order: every read or write of an entry makes it the most recently used.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, MapListener mapListener) {
        this.capacity = capacity;
        this.mapListener = mapListener;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    /**
     * A copy of the entry, or an empty item for an unknown uri. Never null.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Creates the entry for an unknown uri. The status listener hears only real changes.
     */
    public void setStatus(String uri, CacheItem.CacheState state) {
        CacheItem.CacheState old;
        synchronized (this) {
            CacheItem item = itemFor(uri);
            old = item.state;
            item.state = state;
        }
        if (old != state) {
            notifyStatus(uri, state);
        }
        evict();
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState state) {
        setProgress(uri, progress);
        setStatus(uri, state);
    }

    /**
     * A change of the downloaded flag is reported to the status listener with the current state,
     * so the map counts as changed and is saved.
     */
    public void setDownloaded(String uri, boolean downloaded) {
        boolean changed;
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = itemFor(uri);
            changed = item.downloaded != downloaded;
            item.downloaded = downloaded;
            state = item.state;
        }
        if (changed) {
            notifyStatus(uri, state);
        }
        evict();
    }

    public void setProgress(String uri, int progress) {
        synchronized (this) {
            itemFor(uri).progress = progress;
        }
        evict();
    }

    /**
     * A new, unique file name for the url, keeping a short extension of its last path segment
     * (for example "…/song.mp3?x=1" gives "<random>.mp3").
     */
    public String newFileName(String url) {
        String path = url.replaceAll("[?#].*$", "");
        String extension = "";
        int dot = path.lastIndexOf('.');
        if (dot > path.lastIndexOf('/') && path.length() - dot <= 5 && path.substring(dot + 1).matches("[A-Za-z0-9]+")) {
            extension = path.substring(dot);
        }
        return UUID.randomUUID().toString() + extension;
    }

    public void setFileName(String url, String name) {
        synchronized (this) {
            itemFor(url).fileName = name;
        }
        evict();
    }

    /**
     * The path of the file stored for the uri key. Any other key is taken as a bare file name in
     * the cache directory. Never null.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item != null && item.fileName != null && item.fileName.length() > 0) {
            return getDirectory() + "/" + item.fileName;
        }
        return getDirectory() + "/" + key;
    }

    /**
     * Where FileDownloader writes before renaming to getFilePath(key).
     */
    public String getTempPath(String key) {
        return getFilePath(key) + ".tmp";
    }

    /**
     * The app's own folder on external storage, shared by all maps.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/devotional.kannada.songs/files/audio_cache").getAbsolutePath();
    }

    /**
     * Copies every entry of other into this map; other's entries win.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
        evict();
    }

    /**
     * Replaces the entries with those saved in file, oldest used first.
     */
    void readFrom(File file) throws IOException, JSONException {
        JSONArray array = new JSONObject(new String(new AtomicFile(file).readFully(), "UTF-8")).getJSONArray("items");
        synchronized (this) {
            items.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = object.optString("fileName", null);
                item.downloaded = object.getBoolean("downloaded");
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.progress = object.getInt("progress");
                items.put(object.getString("uri"), item);
            }
        }
        evict();
    }

    /**
     * Writes the entries to file as JSON, replacing it whole.
     */
    void writeTo(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("uri", entry.getKey());
                object.put("fileName", item.fileName);
                object.put("downloaded", item.downloaded);
                object.put("state", item.state.name());
                object.put("progress", item.progress);
                array.put(object);
            }
        }
        byte[] bytes = new JSONObject().put("items", array).toString().getBytes("UTF-8");
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(bytes);
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            atomicFile.failWrite(out);
            throw e;
        }
    }

    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItem.CacheState state) {
        CacheService.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    /**
     * Drops the least recently used entries beyond capacity, deleting their files and telling the
     * map listener about each file.
     */
    private void evict() {
        List<String> uris = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            while (items.size() > capacity && iterator.hasNext()) {
                Map.Entry<String, CacheItem> entry = iterator.next();
                String fileName = entry.getValue().fileName;
                if (fileName != null && fileName.length() > 0) {
                    uris.add(entry.getKey());
                    paths.add(getDirectory() + "/" + fileName);
                }
                iterator.remove();
            }
        }
        for (int i = 0; i < uris.size(); i++) {
            File file = new File(paths.get(i));
            if (file.exists()) {
                boolean deleted = file.delete();
                MapListener listener = mapListener;
                if (listener != null) {
                    listener.onFileDeleted(uris.get(i), paths.get(i), deleted);
                }
            }
        }
    }
}
