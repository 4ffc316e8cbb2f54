package devotional.kannada.songs;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a cursor (the current index, -1 for none), the shuffle and
 * repeat modes and the last known playback state. Built from the resource arrays by
 * PlaylistBuilder, expanded from remote M3U playlists by PlaylistExpander, and read from or written
 * to a JSON file in the app's private files dir by PlaylistLoader.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** Owner key: the screen's class name. */
    public String id;
    /** Asset sub-folder of the ASSET items. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description, author, category, language;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** The play order under SHUFFLE: item indexes, the current one first; made by shuffle(). */
    private final List<Integer> shuffleOrder = new ArrayList<Integer>();

    /** Hook called before a service list is reconciled; nothing to do. */
    public static void reset() {
    }

    /** True when any entry of the types array is a PLAYLIST that PlaylistExpander must fetch. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (AudioItem.Source.parse(type) == AudioItem.Source.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The item at i, or null for a bad index. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The uri of the item at i, or null. */
    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor one step back in play order (list order, or the shuffled order under
     * SHUFFLE), wrapping to the last item only under ALL_TRACKS. Returns false when it did not move.
     */
    public boolean previous() {
        return step(-1);
    }

    /**
     * Moves the cursor one step forward in play order (list order, or the shuffled order under
     * SHUFFLE), wrapping to the first item only under ALL_TRACKS. Returns false when it did not
     * move.
     */
    public boolean next(AdvanceReason reason) {
        return step(1);
    }

    private boolean step(int delta) {
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled && shuffleOrder.size() != items.size()) {
            shuffle();
        }
        int i = (shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex) + delta;
        if (i < 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            i = items.size() - 1;
        }
        if (i >= items.size() && repeatMode == RepeatMode.ALL_TRACKS) {
            i = 0;
        }
        if (!isValidIndex(i)) {
            return false;
        }
        currentIndex = shuffled ? shuffleOrder.get(i) : i;
        return true;
    }

    /**
     * Makes a new random play order for SHUFFLE, starting with the current item. The items keep
     * their places in the list.
     */
    public void shuffle() {
        shuffleOrder.clear();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(currentIndex)) {
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            shuffleOrder.add(0, currentIndex);
        }
    }

    /** Same tracks in the same list and play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size() || !shuffleOrder.equals(other.shuffleOrder)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Same list: equal id and folder. */
    public boolean isSameAs(Playlist other) {
        return other != null && equal(id, other.id) && equal(folder, other.folder);
    }

    /** Identity. */
    public boolean matches(Object o) {
        return this == o;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Items from the four parallel resource arrays; PLAYLIST entries stay unexpanded. */
    private static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions,
            String[] types) {
        List<AudioItem> list = new ArrayList<AudioItem>();
        for (int i = 0; i < files.length; i++) {
            list.add(new AudioItem(files[i], titles[i], descriptions[i],
                    AudioItem.Source.parse(types[i])));
        }
        return list;
    }

    /** Builds a screen's list from its resource arrays. */
    public static class PlaylistBuilder {
        /** Becomes Playlist.folder. */
        public String name;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Becomes Playlist.id. */
        public String id;
        private List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        /** Reads the four parallel string-arrays into items. */
        public PlaylistBuilder fromResources(Context context, int files, int titles,
                int descriptions, int types) {
            android.content.res.Resources res = context.getResources();
            items = toItems(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = name;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Reads (load, then toPlaylist) or writes (save) a list as JSON in the app's private files
     * dir. Runs on a manager's worker thread; the manager may set state to CANCELLED meanwhile.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** Last-modified time of the file read by load. */
        public long timestamp;
        private Playlist playlist;
        private boolean failed;

        /** A reader. */
        public PlaylistLoader() {
        }

        /** A writer for the given list. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        private void start() {
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
        }

        private void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Reads the file. Throws FileNotFoundException when it is absent; a malformed file sets
         * hasFailed() instead of throwing.
         */
        public void load(Context context, String fileName) throws IOException {
            start();
            try {
                String text;
                InputStream in = context.openFileInput(fileName);
                try {
                    timestamp = context.getFileStreamPath(fileName).lastModified();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
                if (!isCancelled()) {
                    playlist = fromJson(new JSONObject(text));
                }
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Cannot parse " + fileName, e);
                failed = true;
            } finally {
                finish();
            }
        }

        /** The list read by load. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /** Writes the list given to the constructor. */
        public void save(Context context, String fileName) throws IOException {
            start();
            try {
                String text = toJson(playlist).toString();
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish();
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("language", playlist.language);
            JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject o = new JSONObject();
                o.put("title", item.title);
                o.put("album", item.album);
                o.put("artist", item.artist);
                o.put("year", item.year);
                o.put("description", item.description);
                o.put("uri", item.uri);
                o.put("source", item.source != null ? item.source.name() : null);
                array.put(o);
            }
            json.put("items", array);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.folder = json.optString("folder", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.language = json.optString("language", null);
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = o.optString("title", null);
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                item.description = o.optString("description", null);
                item.uri = o.optString("uri", null);
                String source = o.optString("source", null);
                item.source = source != null ? AudioItem.Source.valueOf(source) : null;
                playlist.items.add(item);
            }
            return playlist;
        }
    }

    /**
     * Turns the resource arrays into a list on a worker thread, fetching every PLAYLIST entry
     * over HTTP and splitting its M3U text into FILE items.
     */
    public static class PlaylistExpander {
        public String description, author, category, language;
        private final String id;
        private final String folder;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private String[] files, titles, descriptions, types;

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The expanded list, or null if cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = folder;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.language = language;
            for (AudioItem entry : toItems(files, titles, descriptions, types)) {
                if (isCancelled()) {
                    return null;
                }
                if (entry.source != AudioItem.Source.PLAYLIST) {
                    playlist.items.add(entry);
                    continue;
                }
                try {
                    playlist.items.addAll(fetch(entry));
                } catch (IOException e) {
                    Log.w(TAG, "Skipping playlist " + entry.uri, e);
                }
            }
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return isCancelled() ? null : playlist;
        }

        /** GETs the M3U at entry.uri and returns its tracks as FILE items. */
        private static List<AudioItem> fetch(AudioItem entry) throws IOException {
            URL base = new URL(entry.uri);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            List<AudioItem> list = new ArrayList<AudioItem>();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        list.add(new AudioItem(new URL(base, line).toString(),
                                title != null && title.length() > 0 ? title : entry.title,
                                entry.description, AudioItem.Source.FILE));
                        title = null;
                    }
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            return list;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
