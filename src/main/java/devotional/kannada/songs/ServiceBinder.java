package devotional.kannada.songs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder shared by AudioService and AudioCacheService. It holds its service weakly, so a
 * client that keeps the binder does not keep a destroyed service alive; clients cast
 * serviceRef.get() to the service class.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
