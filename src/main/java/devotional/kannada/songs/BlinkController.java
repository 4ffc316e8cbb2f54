package devotional.kannada.songs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every half second on the main thread between start and stop, for the blinking time.
 */
public class BlinkController implements Runnable {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
