package devotional.kannada.songs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page ("/7.html") of a live stream's server in the background and parses its
 * status line: current listeners, status, peak, max, unique listeners, bitrate and song title.
 * The listener is called from onPostExecute only, so cancel(true) suppresses it.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackResult> {
    /**
     * Receives the outcome of one RemoteInfoTask. On failure onError comes first, then
     * onResult(null).
     */
    public interface DownloadListener {
        void onResult(TrackResult result);

        /**
         * url is the stream uri passed to execute. code is ERROR_IO, ERROR_CANCELLED or
         * ERROR_BAD_RESPONSE.
         */
        void onError(String url, int code);
    }

    /** The server could not be reached or the read failed. */
    static final int ERROR_IO = -1;
    static final int ERROR_CANCELLED = -2;
    /** The server answered, but not with a status line. */
    static final int ERROR_BAD_RESPONSE = -3;

    private static final int TIMEOUT_MILLIS = 5000;
    /**
     * A status page is one short line. A server that answers with the stream itself is cut off
     * here.
     */
    private static final int MAX_BODY_CHARS = 8192;

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    public RemoteInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(),
                    "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast v1 servers send the status page only to a browser; other clients get the
            // stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_BAD_RESPONSE;
                return null;
            }
            String body = readBody(connection.getInputStream());
            if (isCancelled()) {
                errorCode = ERROR_CANCELLED;
                return null;
            }
            TrackResult result = parseStatus(body);
            if (result == null) {
                errorCode = ERROR_BAD_RESPONSE;
            }
            return result;
        } catch (IOException | RuntimeException e) {
            errorCode = isCancelled() ? ERROR_CANCELLED : ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (result == null) {
            listener.onError(url, errorCode);
        }
        listener.onResult(result);
    }

    private static String readBody(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            StringBuilder body = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while (body.length() < MAX_BODY_CHARS && (count = reader.read(buffer)) != -1) {
                body.append(buffer, 0, count);
            }
            return body.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * Parses a status page such as
     * {@code <html><body>12,1,40,100,9,128,Artist - Title, Live</body></html>}: markup is
     * dropped, the first six fields are numbers and the rest of the line, commas included, is
     * the title. Returns null when the body is not such a line.
     */
    static TrackResult parseStatus(String body) {
        if (body == null) {
            return null;
        }
        String line = body.replaceAll("<[^>]*>", "").trim();
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        String title = fields[6].trim()
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&amp;", "&");
        return new TrackResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], title);
    }
}
