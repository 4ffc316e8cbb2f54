package devotional.kannada.songs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes, so that no two PendingIntents of the screens replace each other.
 */
public final class RequestIdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private RequestIdGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
