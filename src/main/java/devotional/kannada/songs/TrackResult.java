package devotional.kannada.songs;

/**
 * The status line of a live stream's server: listeners, whether the source is online, bitrate and
 * the title now playing. empty() is a singleton that screens compare with ==.
 */
public class TrackResult {
    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * Non-zero when the stream's source is connected.
     */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    TrackResult(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    public static TrackResult empty() {
        return EMPTY;
    }

    /**
     * The title now playing; "" when the server gave none. Never null.
     */
    public String getStreamTitle() {
        return streamTitle;
    }
}
