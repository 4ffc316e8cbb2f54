package devotional.kannada.songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes of the current theme, or of a theme overlay such as the toolbar's.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Resource id held by the theme attribute, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemeContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's textColorPrimary. */
    public static int getPrimaryColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's textColorSecondary, or fallback when the theme has none. */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        TypedArray array = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color = array.getColor(0, fallback);
        array.recycle();
        return color;
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }
}
