package devotional.kannada.songs;

/**
 * Type of the screens' session fields, which are written and never read.
 */
public class AdHelper {
}
