package devotional.kannada.songs;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
