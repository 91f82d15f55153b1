package com.ralneto.ringtoneofflinetransformer;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Runs the app's services under Robolectric as Android would: a bind to AudioService or
 * AudioCacheService connects with the real service's binder (a service only bound ends when its
 * last connection goes), every started service is created (one instance per class; an
 * IntentService afresh per intent) and handed its intent, AsyncTasks run one at a time on a
 * background thread, and settle() runs all that and the main looper until nothing is left to do.
 * Every track plays for TRACK_MILLIS to MediaPlayer; MediaMetadataRetriever reads the bundled
 * MP3s' own tags.
 */
final class AppHarness {
    static final String P = "com.ralneto.ringtoneofflinetransformer.";
    static final int TRACK_MILLIS = 5000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Class<? extends Service>, String[]> bindActions = new HashMap<>();
    private final Set<Class<?>> started = new HashSet<>(), bound = new HashSet<>();
    private final AtomicInteger tasks = new AtomicInteger();
    private final ExecutorService taskThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "AsyncTask #1");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    private int startId, seen;

    AppHarness() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            taskThread.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(TRACK_MILLIS, 0));
        tagBundledTracks();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        bindActions.put(AudioService.class, new String[] {P + "audio.action.START", P + "audio.action.PLAY"});
        bindActions.put(AudioCacheService.class, new String[] {null, P + "AudioCache.action.START"});
        bindActions.keySet().forEach(this::bindable);
        bindOnly.add(new Intent.FilterComparison(new Intent(P + "audio.action.START", null, app, AudioService.class)));
        bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
    }

    /** Gives MediaMetadataRetriever the ID3v2.3 text tags of each bundled MP3. */
    private void tagBundledTracks() {
        String[] keys = {"TIT2", "TPE1", "TALB", "TYER"};
        int[] fields = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        try {
            // Robolectric lists every asset path from the root
            for (String path : app.getAssets().list("")) {
                if (!path.endsWith(".mp3")) {
                    continue;
                }
                byte[] b = new byte[4096];
                try (InputStream in = app.getAssets().open(path)) {
                    in.read(b);
                }
                DataSource source;
                try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
                    source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                for (int i = 10; i + 10 < b.length && b[i] != 0; ) {
                    int size = ByteBuffer.wrap(b, i + 4, 4).getInt();
                    int key = Arrays.asList(keys).indexOf(new String(b, i, 4, StandardCharsets.ISO_8859_1));
                    if (key >= 0) {
                        ShadowMediaMetadataRetriever.addMetadata(source, fields[key],
                                new String(b, i + 11, size - 1, b[i + 10] == 1 ? StandardCharsets.UTF_16
                                        : StandardCharsets.ISO_8859_1).replace("\0", ""));
                    }
                    i += 10 + size;
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Creates the service and lets binds with its actions (null: none) connect to its binder. */
    private void bindable(Class<? extends Service> type) {
        Service service = service(type);
        for (String action : bindActions.get(type)) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
    }

    private Service service(Class<? extends Service> type) {
        return services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    AudioService audioService() {
        return (AudioService) service(AudioService.class);
    }

    AudioCacheService cacheService() {
        return (AudioCacheService) service(AudioCacheService.class);
    }

    /** A service only bound, never started, ends once no connection is left; a later bind creates it anew. */
    private void endUnbound() {
        if (shadowOf(app).getBoundServiceConnections().isEmpty()) {
            for (Class<? extends Service> type : bindActions.keySet()) {
                if (bound.remove(type) && !started.contains(type)) {
                    services.remove(type).onDestroy();
                    bindable(type);
                }
            }
        }
    }

    /**
     * Hands each started service its intent; true when there was one. Robolectric lists binds
     * with the started services: a bind-only intent, or the same intent bound right after it
     * was started, is no start.
     */
    @SuppressWarnings("unchecked")
    private boolean runStarted() {
        boolean any = false;
        Intent intent, last = null;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            Class<? extends Service> type;
            try {
                type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (intent == last || bindOnly.contains(new Intent.FilterComparison(intent))) {
                bound.add(type);
                continue;
            }
            last = intent;
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                started.add(type);
                service(type).onStartCommand(intent, 0, ++startId);
            }
        }
        return any;
    }

    /** A service's own worker thread (Executors' "pool-" threads) still at work. */
    private static boolean workersBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("pool-") && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /** Runs started services, background work and the main looper until all are quiet. */
    void settle() {
        Looper main = Looper.getMainLooper();
        long end = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 3; ) {
            boolean busy = runStarted() | !shadowOf(main).isIdle() | tasks.get() > 0 | workersBusy();
            shadowOf(main).idle();
            endUnbound();
            quiet = busy ? 0 : quiet + 1;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not settle");
            }
            try {
                Thread.sleep(busy ? 5 : 2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets time pass (playback, timers), then settles. */
    void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Starts the stand-in Shoutcast server (stubs/) on a free port; its first output line is the stream URL. */
    static Process startStandIn(String title) throws IOException {
        File audio = File.createTempFile("stream", ".mp3");
        Files.write(audio.toPath(), new byte[4000]);
        audio.deleteOnExit();
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/ShoutcastServer.java", "0", audio.getPath(), title).start();
    }

    /** Starts the app from the launcher, chooses the screen's row and opens the screen it starts. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ListView rows = (ListView) main.findViewById(R.id.screen_list);
        int row = Arrays.asList(main.getResources().getStringArray(R.array.main_screen_classes)).indexOf(screen.getName());
        rows.performItemClick(rows.getChildAt(row), row, rows.getItemIdAtPosition(row));
        Intent started = shadowOf(main).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        settle();
        return controller;
    }

    /** The last part of the name of each broadcast sent since the last call, e.g. "PLAYLIST_SAVED". */
    List<String> broadcasts() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        List<String> names = new ArrayList<>();
        for (Intent intent : sent.subList(seen, sent.size())) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        seen = sent.size();
        return names;
    }

    /**
     * Activity's own managed dialogs (shown, removed, restored after recreation) in place of
     * Robolectric's, whose removeDialog leaves the dialog shown and which keeps none across
     * recreation. robolectric.properties gives it to every test class, as Robolectric shares one
     * sandbox among classes whatever their own shadows.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected void showDialog(int id) {
            reflector(Dialogs.class, realActivity).showDialog(id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Dialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Dialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Dialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Dialogs {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
