package com.ralneto.ringtoneofflinetransformer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the app's services under Robolectric as Android would: a bind to AudioService or
 * AudioCacheService connects with the real service's binder, every started service is created
 * (one instance per class; an IntentService afresh per intent) and handed its intent, AsyncTasks
 * run one at a time on a background thread, and settle() runs all that and the main looper until
 * nothing is left to do. Every track plays for TRACK_MILLIS to MediaPlayer.
 */
final class AppHarness {
    static final String P = "com.ralneto.ringtoneofflinetransformer.";
    static final int TRACK_MILLIS = 5000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final AtomicInteger tasks = new AtomicInteger();
    private final ExecutorService taskThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "AsyncTask #1"));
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
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        audioService = (AudioService) bindable(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY");
        cacheService = (AudioCacheService) bindable(AudioCacheService.class, null, P + "AudioCache.action.START");
        bindOnly.add(new Intent.FilterComparison(new Intent(P + "audio.action.START", null, app, AudioService.class)));
        bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
    }

    /** Creates the service and lets binds with these actions (null: none) connect to its binder. */
    private Service bindable(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
        return service;
    }

    private Service service(Class<? extends Service> type) {
        return services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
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
            if (intent == last || bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            last = intent;
            Class<? extends Service> type;
            try {
                type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            } else {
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
}
