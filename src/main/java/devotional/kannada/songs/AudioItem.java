package devotional.kannada.songs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a Playlist: its texts, its uri (a file name inside the playlist's asset folder, or
 * an http(s) URL) and the kind of source it is played from. Parcelable, so it can travel as an
 * Intent extra (e.g. to SetRingtoneService).
 */
public class AudioItem implements Parcelable {
    /** The kinds of entry in a *_track_types array, parsed case-insensitively by name. */
    public enum Source {
        ASSET, FILE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static Source parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title, album, artist, year, description;
    public String uri;
    public Source source;

    public AudioItem() {
    }

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A sentinel with no uri; it matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when a and b are the same track. Either may be null. */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    /** Same track: equal uri. */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** The uri is a shareable http(s) address. */
    public boolean hasUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote, non-live file the cache may download. */
    public boolean isDownloadable() {
        return source == Source.FILE;
    }

    /** A file bundled in the playlist's asset folder. */
    public boolean isAsset() {
        return source == Source.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(source != null ? source.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            String source = in.readString();
            item.source = source != null ? Source.valueOf(source) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
