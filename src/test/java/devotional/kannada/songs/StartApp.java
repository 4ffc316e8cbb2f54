/*
 * Launches a chosen launcher activity of the app under Robolectric and prints its player state and
 * playlist rows to standard output. The activity class is found by querying the package manager
 * for launcher activities, then the same intent is started twice in one run, so the second start
 * sees the playlist file written by the first. Each start waits through AppHost.runUntil until
 * that file exists and the list adapter has rows, prints, optionally taps a row and waits for
 * playback, then tears the activity down before the next start.
 */
package devotional.kannada.songs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * Starts the app (README): launches the launcher activity named by -Dscreen (Audio274111 by
 * default) and prints what the screen shows, twice: the first start expands the list and saves it,
 * the second loads the saved playlist file. With -Dplay=N the first start then taps row N.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // The property names only the simple class name of the activity, with Audio274111 used
        // when it is unset.
        String screen = System.getProperty("screen", "Audio274111");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setPackage(host.app.getPackageName());
        String activityName = null;
        // The endsWith("." + screen) test matches only a whole simple name: "Audio" does not match
        // "...Audio274111". If several activities match, the last one returned wins.
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launch, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                activityName = info.activityInfo.name;
            }
        }
        if (activityName == null) {
            throw new IllegalArgumentException("no launcher activity " + screen);
        }
        launch.setClassName(host.app, activityName);
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> type = Class.forName(activityName).asSubclass(Activity.class);
        // For the default screen this is Audio274111_playlist.json in the app's files directory,
        // so each screen keeps its own saved list.
        File saved = host.app.getFileStreamPath(screen + "_playlist.json");
        for (int start = 1; start <= 2; start++) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).setup();
            Activity activity = controller.get();
            // On the second start the file already exists, so only the filled adapter is awaited.
            host.runUntil(() -> saved.exists() && AppHost.list(activity).getAdapter() != null
                    && AppHost.list(activity).getAdapter().getItemCount() > 0);
            System.out.println();
            System.out.println("== start " + start + (start == 1 ? ": list expanded by the playlist manager and saved"
                    : ": list loaded from " + saved.getName()));
            print(activity);
            String play = System.getProperty("play");
            if (start == 1 && play != null) {
                // Integer.parseInt throws NumberFormatException for a non-numeric -Dplay value.
                AppHost.row(activity, Integer.parseInt(play)).performClick();
                // The pause button becoming visible is what shows that playback started.
                host.runUntil(() -> activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
                System.out.println("-- tapped row " + play);
                print(activity);
            }
            // Running through pause, stop and destroy ends the first activity fully, so the second
            // start has to rebuild its list from the saved file.
            controller.pause().stop().destroy();
        }
    }

    private static void print(Activity activity) {
        System.out.println(activity.getTitle());
        System.out.println("Now playing: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total) + "  "
                + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "playing" : "not playing"));
        RecyclerView list = AppHost.list(activity);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // This relies on every adapter position having a laid-out holder, which the
            // RecyclerView setup provides.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Rows are numbered from 1 in the output, and " > " marks the activated row.
            System.out.println((row.isActivated() ? " > " : "   ") + (i + 1) + ". " + text(row, R.id.title_text)
                    + "  - " + text(row, R.id.description_text));
        }
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // A view id missing from the layout prints as an empty string rather than failing.
        return view == null ? "" : view.getText().toString();
    }
}
