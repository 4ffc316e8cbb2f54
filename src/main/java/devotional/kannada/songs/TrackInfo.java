package devotional.kannada.songs;

import android.media.MediaMetadataRetriever;

/**
 * Title, artist, album and year tags of a track. A tag the file lacks is null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the four tags from a retriever that has its data source set. Returns null when the
     * file has none of them.
     */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }
}
