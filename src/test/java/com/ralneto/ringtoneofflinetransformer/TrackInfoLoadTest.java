/*
 * Runs the three track-info loaders end to end and collects what they report in a Result listener.
 * StreamInfoLoadTask is pointed at a Shoutcast server process, at a local HttpServer serving an
 * unrelated page, and at a closed port. AssetInfoLoader and MetadataLoadTask read tags registered
 * with ShadowMediaMetadataRetriever beforehand. Each loader is started with execute and then
 * drained by finish before anything is asserted.
 */
package com.ralneto.ringtoneofflinetransformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track info loaders against the stand-in Shoutcast server, a page of our own and tagged files. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadTest {

    /** What a loader hands back; loaded counts the final calls that close the progress dialog. */
    static final class Result implements StreamInfoLoadTask.TrackListener, TrackInfoCallback {
        int loaded;
        ShoutcastMetadata metadata;
        TrackDetails details;
        /**
         * Compared as a whole against List.of(...), so both the order and the number of errors
         * matter; each entry is the code, a space and the URL.
         */
        final List<String> errors = new CopyOnWriteArrayList<>();

        @Override public void onTrackInfoLoaded(ShoutcastMetadata m) { loaded++; metadata = m; }
        @Override public void onError(String url, int code) { errors.add(code + " " + url); }
        @Override public void onTrackInfoLoaded(TrackDetails d) { loaded++; details = d; }
    }

    /**
     * Waits up to 30 seconds for the background work to end, then idles the main looper so the
     * posted result reaches the Result listener; without the idle its fields would stay untouched.
     */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheSevenValuesOfTheStandInServer() throws Exception {
        // The process's first output line is read as its stream URL, which ends in a slash. A GET
        // without a browser User-Agent gets the audio stream rather than the statistics page.
        // Waiting for ICY 200 OK makes sure this connection is counted before the statistics are
        // read, which is why the current, peak and unique listener counts are all expected to be
        // 1.
        Process server = AppHarness.startStandIn("Song, with, commas");
        try (Socket listener = new Socket()) {
            String streamUrl = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            listener.connect(new InetSocketAddress("127.0.0.1", URI.create(streamUrl).getPort()));
            listener.getOutputStream().write("GET /;stream.mp3 HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            assertEquals("ICY 200 OK", new BufferedReader(new InputStreamReader(listener.getInputStream())).readLine());

            Result result = new Result();
            StreamInfoLoadTask task = new StreamInfoLoadTask(result);
            // Because streamUrl ends in a slash, the task receives the path /;stream.mp3 on that
            // server.
            task.execute(streamUrl + ";stream.mp3");
            finish(task);
            ShoutcastMetadata m = result.metadata;
            // The song title itself contains commas, so this check passes only if the title keeps
            // its commas rather than being cut at the first one.
            assertEquals("1 1 1 32 1 128 Song, with, commas", m.currentListeners + " " + m.streamStatus + " "
                    + m.peakListeners + " " + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate + " "
                    + m.getSongTitle());
            assertEquals(List.of(), result.errors);
        } finally {
            server.destroy();
        }
    }

    @Test
    public void anotherPageOrNoServerEndsWithAnErrorAndNoMetadata() throws Exception {
        // Bound to loopback on port 0 so a free port is chosen; the handler records every
        // requested path and answers with an HTML page that holds no statistics.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        List<String> paths = new CopyOnWriteArrayList<>();
        http.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            byte[] page = "<html><body><h1>Now playing</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        http.start();
        int closedPort;
        // Binding a ServerSocket and closing it at once yields a port with nothing listening, so a
        // connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        try {
            String other = "http://127.0.0.1:" + http.getAddress().getPort() + "/live/stream.mp3";
            String refused = "http://127.0.0.1:" + closedPort + "/";
            Result result = new Result();
            StreamInfoLoadTask otherTask = new StreamInfoLoadTask(result);
            otherTask.execute(other);
            finish(otherTask);
            StreamInfoLoadTask refusedTask = new StreamInfoLoadTask(result);
            refusedTask.execute(refused);
            finish(refusedTask);
            // Only /7.html was requested, although the URL named /live/stream.mp3, so the task
            // builds the statistics address from host and port alone.
            assertEquals(List.of("/7.html"), paths);
            // The unusable page yields code -3 and the refused connection yields -2, in run order.
            // Both tasks still report completion once each, which gives loaded 2 with metadata
            // left null.
            assertEquals(List.of("-3 " + other, "-2 " + refused), result.errors);
            assertEquals(2, result.loaded);
            assertNull(result.metadata);
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void readsTheTagsOfABundledTrackAndOfAUrl() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio325995/bell.wav");
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        // The DataSource is built from the asset's descriptor, start offset and length so that it
        // matches the key the loader looks up. Only artist, album and year are registered for it.
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        String tagged = "http://127.0.0.1/tones/tagged.mp3";
        // Only the artist is registered for this URL, so album must come back null; the untagged
        // URL has nothing registered at all.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");

        Result assetResult = new Result();
        AssetInfoLoader assetLoader = new AssetInfoLoader(assetResult);
        assetLoader.execute(asset);
        finish(assetLoader);
        Result taggedResult = new Result();
        MetadataLoadTask taggedTask = new MetadataLoadTask(taggedResult);
        taggedTask.execute(tagged);
        finish(taggedTask);
        Result untaggedResult = new Result();
        MetadataLoadTask untaggedTask = new MetadataLoadTask(untaggedResult);
        untaggedTask.execute("http://127.0.0.1/tones/untagged.mp3");
        finish(untaggedTask);

        TrackDetails d = assetResult.details;
        assertEquals("Bell Ringers Tones 2019", d.artist + " " + d.album + " " + d.year);
        assertEquals("Remote Artist", taggedResult.details.artist);
        assertNull(taggedResult.details.album);
        // With no tags at all, MetadataLoadTask still reports once, but with null details.
        assertTrue(untaggedResult.loaded == 1 && untaggedResult.details == null);
    }
}
