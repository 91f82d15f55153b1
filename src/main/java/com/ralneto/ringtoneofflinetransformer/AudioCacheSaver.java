/*
 * Mirrors AudioCacheLoader: one queued write per start request on a single worker thread. The map
 * is flattened with writeToParcel and the raw parcel bytes are stored, so the file can only be
 * read back through AudioCacheMap.CREATOR.
 */
package com.ralneto.ringtoneofflinetransformer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AudioCacheSaver
 * Service that writes the AudioCacheMap of its AUDIO_CACHE extra to the app-private file FILENAME,
 * off the main thread, and broadcasts SAVED, or ERROR, with that FILENAME. A save still waiting when
 * the service is destroyed is dropped with CANCELLED.
 */
public class AudioCacheSaver extends Service {

    /**
     * A single thread keeps saves in arrival order, so the last queued map is the one left in the
     * file.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile: onDestroy sets it on the main thread, and the worker reads it before each save.
     */
    private volatile boolean destroyed;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String fileName = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.FILENAME");
        // Read on the main thread. A missing extra leaves cache null; writeToParcel then throws,
        // which gives ERROR.
        final AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.ralneto.ringtoneofflinetransformer.extra.AUDIO_CACHE");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String result = "SAVED";
                if (destroyed) {
                    result = "CANCELLED";
                } else {
                    Parcel parcel = Parcel.obtain();
                    // MODE_PRIVATE overwrites any earlier contents rather than appending.
                    try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                        cache.writeToParcel(parcel, 0);
                        // marshall returns every byte written to the parcel, which the loader
                        // unmarshalls and reads from position 0.
                        out.write(parcel.marshall());
                    } catch (IOException | RuntimeException e) {
                        result = "ERROR";
                    } finally {
                        // Recycled on every path, including errors.
                        parcel.recycle();
                    }
                }
                Intent sendIntent = new Intent("com.ralneto.ringtoneofflinetransformer.AudioCacheSaver.broadcast." + result);
                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sendIntent.setPackage(getPackageName());
                sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FILENAME", fileName);
                sendBroadcast(sendIntent);
                stopSelf(startId);
            }
        });
        // Not sticky: a killed service is not restarted, and saves still queued in it are lost.
        return START_NOT_STICKY;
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
