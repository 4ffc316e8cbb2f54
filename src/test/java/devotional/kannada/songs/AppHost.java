package devotional.kannada.songs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The host that plays the Android system's part for the app under Robolectric: it serves the media
 * files of src/test/resources/www on this machine at the address of R.string.media_server, runs
 * the services that the app starts, hands out the binders of the services that it binds, and runs
 * the main looper. The media player plays every source as a one-minute track.
 */
final class AppHost {
    private static HttpServer server;
    /** While set, the server holds every response until it is counted down (a download in progress). */
    static volatile CountDownLatch hold;
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    AppHost() {
        serve(URI.create(app.getString(R.string.media_server)).getPort());
        forgetEarlierTests();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        bind(new Intent("devotional.kannada.songs.audio.action.START", null, app, AudioService.class), AudioService.class);
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    /**
     * Each test runs as a new process would: statics that Robolectric keeps from test to test are
     * dropped, LocalBroadcastManager's singleton with the receivers of earlier tests' screens, and
     * the cache maps of earlier tests.
     */
    private static void forgetEarlierTests() {
        try {
            for (Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
                    AudioCacheService.class.getDeclaredField("cachesByName")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized void serve(int port) {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            return; // served already, by this class loaded in another Robolectric sandbox
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (hold != null) {
                    hold.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            try (InputStream in = AppHost.class.getResourceAsStream("/www" + path)) {
                byte[] body = in == null ? new byte[0] : in.readAllBytes();
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html"
                        : path.endsWith(".m3u") ? "audio/x-mpegurl" : "audio/mpeg");
                exchange.sendResponseHeaders(in == null ? 404 : 200, in == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
    }

    private void bind(Intent intent, Class<? extends Service> type) {
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, type), service(type).onBind(intent));
    }

    /**
     * Delivers the started services and runs the main looper until done holds, for half a minute
     * at the most. Work on background threads goes on meanwhile.
     */
    boolean runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowMainLooper().idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (isBind(intent)) {
                    continue; // Robolectric lists binds among the started services
                }
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(type).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                shadowMainLooper().idle();
            }
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** The rows of a screen's track list, laid out as the screen shows them. */
    static RecyclerView list(android.app.Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        return recycler;
    }

    /** The row view at a position of a screen's track list. */
    static View row(android.app.Activity screen, int position) {
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }
}
