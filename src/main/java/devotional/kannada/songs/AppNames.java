package devotional.kannada.songs;

import android.content.Context;

/**
 * The app name that share texts close with. The app has one name, so its index is always 0.
 */
public final class AppNames {
    private AppNames() {
    }

    /** The index of the app name to use, despite the method's name. */
    public static int getDefaultColor(Context context) {
        return 0;
    }

    public static String getName(Context context, int index) {
        return context.getString(R.string.app_name);
    }
}
