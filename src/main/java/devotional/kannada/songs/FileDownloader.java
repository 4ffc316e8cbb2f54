/*
 * Downloads files for the audio cache, handling one queued request at a time. onStartCommand
 * records cancel times on the main thread while onHandleIntent runs each request on the worker
 * thread, and the concurrent cancelTimes map is the only state they share. A request counts as
 * cancelled when the map holds a time for its uri at or after the request's own TIMESTAMP, so a
 * cancel stops downloads queued before it but not later ones. Every reply passes through send,
 * which copies the request's cache file name and source uri so receivers can match it. Data is
 * written to TO_PATH plus ".tmp" and appears under TO_PATH only after a successful rename.
 */
package devotional.kannada.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to TO_PATH one request at a time, through a temp file
 * renamed on success. Replies DOWNLOADING, PROGRESS, DOWNLOADED (with all input extras), CANCELLED
 * or ERROR as local broadcasts, each echoing AUDIO_CACHE_FILENAME and FROM_URI. A CANCEL action is
 * seen in onStartCommand on the main thread and stops every download of that uri started at or
 * before its TIMESTAMP, between two reads.
 */
public class FileDownloader extends IntentService {
    /**
     * These are prefixes; each full key is built by appending a name, as in EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "devotional.kannada.songs.extra.";
    private static final String BROADCAST = "devotional.kannada.songs.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "devotional.kannada.songs.FileDownloader.action.CANCEL";

    /**
     * TIMESTAMP of the latest cancel request by uri. Dropped when that request reaches the worker,
     * after every download queued before it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A missing TIMESTAMP reads as 0, and a newer cancel for the same uri overwrites the
            // older one, so only the latest time is kept.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        // A cancel is queued too, so that the service stops once the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The two-argument remove drops the entry only while it still holds this cancel's own
            // time, so a newer cancel recorded meanwhile survives. For example, with a cancel at
            // 100 queued and a cancel at 200 recorded later, removing (uri, 100) leaves 200 in
            // place.
            cancelTimes.remove(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
            return;
        }
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File tempFile = new File(toPath + ".tmp");
        // This check runs before connecting, so a request cancelled while it waited in the queue
        // replies CANCELLED without any network traffic. For example, a download with TIMESTAMP 50
        // and a cancel with TIMESTAMP 80 give 80 >= 50, so it is cancelled.
        if (isCancelled(fromUri, timestamp)) {
            send(intent, new Intent(BROADCAST + "CANCELLED"));
            return;
        }
        Intent downloading = new Intent(BROADCAST + "DOWNLOADING");
        downloading.putExtra(EXTRA + "TO_PATH", toPath);
        send(intent, downloading);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code but 200 becomes an IOException, so it ends in the catch below as an ERROR
            // broadcast.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters after ";" are cut off and the comparison ignores case, so
                // "Audio/MPEG; charset=x" matches "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + contentType);
                    }
                }
            }
            // This is -1 when the server sends no length, and that -1 is passed on as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressMillis = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Cancellation is checked after each read and before the write, so the chunk
                    // just read is dropped.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // At most two progress broadcasts a second.
                    long now = System.currentTimeMillis();
                    // lastProgressMillis starts at 0, so the first chunk always sends a progress
                    // broadcast.
                    if (now - lastProgressMillis >= 500) {
                        lastProgressMillis = now;
                        Intent progress = new Intent(BROADCAST + "PROGRESS");
                        progress.putExtra(EXTRA + "TO_PATH", toPath);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                        send(intent, progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // The partial temp file is removed, so nothing from a cancelled download reaches
                // TO_PATH.
                tempFile.delete();
                send(intent, new Intent(BROADCAST + "CANCELLED"));
                return;
            }
            if (!tempFile.renameTo(new File(toPath))) {
                throw new IOException("Cannot rename " + tempFile + " to " + toPath);
            }
            Intent downloaded = new Intent(BROADCAST + "DOWNLOADED");
            // Every request extra is copied, so the receiver gets TO_PATH, TIMESTAMP and the other
            // inputs back.
            downloaded.putExtras(intent);
            send(intent, downloaded);
        } catch (IOException e) {
            // Partial data is removed on any IOException. The message is the exception's message,
            // or its toString when the message is null.
            tempFile.delete();
            Intent error = new Intent(BROADCAST + "ERROR");
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            send(intent, error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Equal times count as cancelled, so a cancel carrying the same TIMESTAMP as a download
        // stops it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * Adds CATEGORY_DEFAULT, AUDIO_CACHE_FILENAME and FROM_URI of the request, and broadcasts.
     */
    private void send(Intent request, Intent reply) {
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        reply.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
