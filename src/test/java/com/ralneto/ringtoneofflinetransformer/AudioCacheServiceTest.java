/*
 * Tests the audio cache service end to end against a local HTTP server. Each test sends command
 * intents straight to onStartCommand, then waits for the service's broadcasts in a fixed order. A
 * receiver registered in setUp appends every cache broadcast to received, and await walks that
 * list with the seen cursor, so each wait starts after the previous match. Between polls,
 * runStarted starts any services the cache asked Android to start, keeping one instance per class,
 * and idles the main looper so queued broadcasts reach the receiver. The server counts tone
 * fetches, which tells a real download from a cache hit.
 */
package com.ralneto.ringtoneofflinetransformer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioCacheService driven by its own intents; the services it starts are run as the app would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.ralneto.ringtoneofflinetransformer.";
    private static final String X = P + "extra.";
    /**
     * setUp fills this with i * 7 cast to a byte, so values wrap: index 40 gives 280, stored as
     * 24. A varied pattern makes a truncated or reordered download fail the byte comparison.
     */
    private static final byte[] TONE = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Keyed by component class name, so later starts of the same class reuse the instance created
     * on its first start.
     */
    private final Map<String, Service> started = new HashMap<>();
    private final AtomicInteger toneRequests = new AtomicInteger();
    /**
     * seen is the index in received of the first broadcast not yet examined. startId grows by one
     * for every start that runStarted delivers.
     */
    private int seen, startId;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < TONE.length; i++) TONE[i] = (byte) (i * 7);
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this context counts requests, so toneRequests says how many times the service
        // really fetched the tone.
        server.createContext("/tone.wav", ex -> { toneRequests.incrementAndGet(); respond(ex, "audio/wav", TONE); });
        server.createContext("/page.html", ex -> respond(ex, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "STATUS_CHANGE", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // A filter with a category still matches broadcasts that carry no category, and it also
        // accepts those marked with the default one.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void respond(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // Passing the exact body length sends a fixed-length 200 response, so the client gets the
        // whole body and knows where it ends.
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static Intent command(String action) {
        return new Intent(P + "AudioCache.action." + action);
    }

    private static Intent download(String uri) {
        // AUTOPLAY is set so the first test can check that the flag comes back on the DOWNLOADED
        // broadcast.
        return command("DOWNLOAD").putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", true);
    }

    private static AudioCacheService startCache() {
        // Only onCreate runs here; the tests feed intents to onStartCommand themselves and choose
        // the start ids.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** Runs the services started so far (one instance per class, as Android keeps), idles the main looper. */
    @SuppressWarnings("unchecked")
    private void runStarted() throws Exception {
        Intent intent;
        // Each call removes the intent from the shadow's queue, so the loop ends once every
        // pending start has been delivered, including starts made by the services it runs.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = started.get(name);
            if (service == null) {
                // The class name is only known from the intent at run time, hence the unchecked
                // cast to a service class.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
                started.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
        // Runs the tasks posted to the main thread, which is where the registered receiver gets
        // the broadcasts sent so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next AudioCache broadcast of this name after the last one awaited (earlier ones fail the order). */
    private Intent await(String name) throws Exception {
        // Polls every 5 ms for up to 10 s, since the HTTP server answers on its own thread and the
        // service's result can arrive well after the command.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            runStarted();
            while (seen < received.size()) {
                Intent intent = received.get(seen++);
                // Broadcasts of other names are passed over and stay consumed, so awaiting a name
                // whose broadcast was already passed times out.
                if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) return intent;
            }
        }
        throw new AssertionError("no " + name + " broadcast");
    }

    @Test
    public void downloadsIntoCacheAnswersAlreadyInCacheAndDeletes() throws Exception {
        AudioCacheService cache = startCache();
        String uri = base + "/tone.wav";
        cache.onStartCommand(download(uri), 0, 1);
        assertEquals("QUEUED", await("STATUS_CHANGE").getStringExtra(X + "STATUS"));
        assertEquals(uri, await("DOWNLOADING").getStringExtra(X + "FROM_URI"));
        Intent done = await("DOWNLOADED");
        assertTrue(done.getBooleanExtra(X + "AUTOPLAY", false));
        File file = new File(done.getStringExtra(X + "TO_PATH"));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));

        // Same URI again: the test expects the cached path back and, as the request count then
        // shows, no second fetch.
        cache.onStartCommand(download(uri), 0, 2);
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // OVERWRITE fetches the cached file again
        cache.onStartCommand(download(uri).putExtra(X + "OVERWRITE", true), 0, 3);
        await("DOWNLOADED");
        // Two fetches: the first download and the OVERWRITE one. The ALREADY_IN_CACHE answer made
        // none.
        assertEquals(2, toneRequests.get());

        cache.onStartCommand(command("DELETE").putExtra(X + "FROM_URI", uri), 0, 4);
        assertEquals(uri, await("DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void htmlPageOrMissingFileEndsInError() throws Exception {
        AudioCacheService cache = startCache();
        // page.html is served as HTML rather than audio, and no server context matches
        // missing.wav, so the server answers it with an error status. Both are expected to end in
        // ERROR.
        for (String uri : new String[] {base + "/page.html", base + "/missing.wav"}) {
            cache.onStartCommand(download(uri), 0, 1);
            assertTrue(await("ERROR").getStringExtra(X + "FILE").contains(uri));
            assertEquals(CacheItem.CacheState.ERROR, cache.getItemStatus(uri));
            assertFalse(cache.isCached(uri));
            // The item path is still answered after the failure, and nothing may exist at it.
            assertFalse(new File(cache.getItemPath(uri)).exists());
        }
    }

    @Test
    public void saveThenLoadBringsItemsBack() throws Exception {
        AudioCacheService first = startCache();
        // The item is marked as downloaded directly, with no fetch, so only the save and load path
        // is under test.
        first.setItemPath("http://host/a.wav", "/data/a.wav");
        first.setItemDownloaded("http://host/a.wav", true);
        first.onStartCommand(command("SAVE_CACHE").putExtra(X + "FILENAME", "t.dat"), 0, 1);
        assertEquals("t.dat", await("SAVED").getStringExtra(X + "FILENAME"));

        // A second, separate instance has none of the first one's items until it loads the saved
        // file.
        AudioCacheService second = startCache();
        second.onStartCommand(command("LOAD_CACHE").putExtra(X + "FILENAME", "t.dat"), 0, 1);
        assertEquals("t.dat", await("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(second.isCached("http://host/a.wav"));
        assertEquals("/data/a.wav", second.getItemPath("http://host/a.wav"));
    }

    @Test
    public void queueLoadSavesTheFirstFileThenLoadsTheSecond() throws Exception {
        AudioCacheService cache = startCache();
        cache.queueLoad("a.dat");
        assertEquals("a.dat", await("LOADED").getStringExtra(X + "FILENAME"));  // no file yet: empty
        // This item is added only while a.dat is the current file, so its presence shows which
        // file was loaded.
        cache.setItemStatus("http://host/a.wav", CacheItem.CacheState.QUEUED);

        cache.queueLoad("b.dat");
        // Switching to b.dat first writes the queued item out to a.dat, then loads b.dat, which
        // lacks it.
        assertEquals("a.dat", await("SAVED").getStringExtra(X + "FILENAME"));
        assertEquals("b.dat", await("LOADED").getStringExtra(X + "FILENAME"));
        assertFalse(cache.hasItem("http://host/a.wav"));

        // Going back to a.dat saves b.dat first, then restores the QUEUED item that was saved into
        // a.dat.
        cache.queueLoad("a.dat");
        assertEquals("b.dat", await("SAVED").getStringExtra(X + "FILENAME"));
        assertEquals("a.dat", await("LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItemStatus("http://host/a.wav"));
    }
}
