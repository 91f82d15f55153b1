/*
 * Each start request queues one read on a single worker thread, so reads run one at a time in
 * arrival order. Each finished read stops only its own startId. The file holds the raw Parcel
 * bytes that AudioCacheSaver writes, and AudioCacheMap.CREATOR turns them back into a map.
 * Broadcasts are limited to this package.
 */
package com.ralneto.ringtoneofflinetransformer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AudioCacheLoader
 * Service that reads the AudioCacheMap kept in the app-private file FILENAME, off the main thread,
 * and broadcasts LOADED with that FILENAME and the map as AUDIO_CACHE, or ERROR. With no file yet
 * (the first run) the map is empty. A load still waiting when the service is destroyed is dropped
 * with CANCELLED.
 */
public class AudioCacheLoader extends Service {

    /**
     * One thread, so loads run in the order they were queued and the destroyed flag is checked
     * only when a queued load begins.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because onDestroy sets it on the main thread while the worker reads it.
     */
    private volatile boolean destroyed;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String fileName = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.FILENAME");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String result = "LOADED";
                AudioCacheMap cache = null;
                if (destroyed) {
                    result = "CANCELLED";
                } else {
                    try {
                        cache = read(fileName);
                    } catch (IOException | RuntimeException e) {
                        result = "ERROR";
                    }
                }
                Intent sendIntent = new Intent("com.ralneto.ringtoneofflinetransformer.AudioCacheLoader.broadcast." + result);
                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sendIntent.setPackage(getPackageName());
                sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FILENAME", fileName);
                // CANCELLED and ERROR broadcasts carry no AUDIO_CACHE extra, so receivers must not
                // expect one.
                if (cache != null) {
                    sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.AUDIO_CACHE", cache);
                }
                sendBroadcast(sendIntent);
                // stopSelf(startId) stops the service only when this was the latest start request,
                // so a later queued load is not cut off.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private AudioCacheMap read(String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FileInputStream in = openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            // Loops until read returns -1 at end of file; with a non-empty buffer, read never
            // returns 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } catch (FileNotFoundException e) {
            return new AudioCacheMap();
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            // unmarshall leaves the position at the end of the data, so it is reset before the
            // creator reads.
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            // Recycled even when createFromParcel throws, which then leads to the ERROR result.
            parcel.recycle();
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        executor.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is refused.
        return null;
    }
}
