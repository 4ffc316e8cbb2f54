package devotional.kannada.songs;

import android.content.Context;

/**
 * Player settings of the audio screens.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
