package com.ralneto.ringtoneofflinetransformer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the statistics of a live stream from its Shoutcast v1 server's page /7.html, one line of
 * seven comma-separated values in HTML: current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate and song title (which may itself hold commas).
 * A failure goes to onError with -1 (the reply is not HTTP), -2 (I/O failure), -3 (the page is not
 * the statistics line) or the HTTP status, on the loading thread. Unless the task is cancelled,
 * onTrackInfoLoaded follows on the UI thread in every case, with null after a failure, so the
 * progress dialog always closes.
 */
final class StreamInfoLoadTask extends AudioLoadTask<String, ShoutcastMetadata> {

    interface TrackListener {
        void onTrackInfoLoaded(ShoutcastMetadata metadata);

        void onError(String url, int code);
    }

    private static final int TIMEOUT_MILLIS = 15000;
    private static final Pattern STATISTICS = Pattern.compile(
            "<body>(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final TrackListener listener;

    StreamInfoLoadTask(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        String url = urls[0];
        try {
            // The page is at the root of the stream's server, whatever the stream's own path.
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // The server sends the page to browsers only; any other client gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    listener.onError(url, code);
                    return null;
                }
                Matcher values = STATISTICS.matcher(read(connection.getInputStream()));
                if (!values.find()) {
                    listener.onError(url, -3);
                    return null;
                }
                return new ShoutcastMetadata(Integer.parseInt(values.group(1)),
                        Integer.parseInt(values.group(2)), Integer.parseInt(values.group(3)),
                        Integer.parseInt(values.group(4)), Integer.parseInt(values.group(5)),
                        Integer.parseInt(values.group(6)), values.group(7));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            listener.onError(url, -2);
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        listener.onTrackInfoLoaded(metadata);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
