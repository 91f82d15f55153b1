/*
 * Requests come in through onStartCommand on the main thread, which only queues work: each new uri
 * becomes a download task on the single worker thread, followed by a stopSelf task for that start.
 * The requested and cancelled sets and the volatile downloadingUri and connection fields are the
 * state the two threads share. A cancel marks the uri, and for the running download also
 * disconnects the live connection so that a blocking connect or read fails at once. The download
 * method writes to a .part file, renames it only after a complete copy, and reports each outcome
 * through send.
 */
package com.ralneto.ringtoneofflinetransformer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * FileDownloader
 * Service that downloads FROM_URI over HTTP to the file TO_PATH, one download after another off the
 * main thread. It broadcasts DOWNLOADING when a download starts, then DOWNLOADED (with AUTOPLAY as
 * it came), CANCELLED or ERROR (with ERROR_MESSAGE); every broadcast carries FROM_URI. A start
 * without an action asks for a download; the CANCEL action stops the download of FROM_URI at once.
 * Without OVERWRITE an existing TO_PATH is kept and reported DOWNLOADED.
 */
public class FileDownloader extends Service {

    private static final String EXTRA = "com.ralneto.ringtoneofflinetransformer.extra.";

    /**
     * A single thread runs downloads one after another in the order they were asked for, and each
     * stopSelf task runs after the work queued before it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // uris queued or downloading, and those of them asked to cancel
    private final Set<String> requested = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    /**
     * These are volatile because the main thread reads them on cancel while the worker sets and
     * clears them.
     */
    private volatile String downloadingUri;
    private volatile HttpURLConnection connection;

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.ralneto.ringtoneofflinetransformer.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel for a uri that is neither queued nor downloading is ignored, so only a uri
            // with a pending or running download gets marked.
            if (fromUri != null && requested.contains(fromUri)) {
                cancelled.add(fromUri);
                HttpURLConnection current = connection;
                // The disconnect makes the worker's connect or read throw, and the catch reports
                // CANCELLED because the uri is marked; a uri that is still queued is caught
                // instead by the check at the start of download.
                if (fromUri.equals(downloadingUri) && current != null) {
                    current.disconnect();
                }
            }
        } else if (fromUri != null && requested.add(fromUri)) {
            // a uri already queued or downloading is not asked for twice
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent, fromUri);
                }
            });
        }
        // the service stops once the work asked for up to this start is done
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // stopSelf(startId) stops the service only if no later start has arrived: starts 1
                // and 2 queue D1, S1, D2, S2, and S1 does nothing because 2 is the latest id.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void download(Intent intent, String fromUri) {
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File file = new File(toPath);
        // Bytes go to TO_PATH.part first, so TO_PATH is only created by the rename after a full
        // copy.
        File partFile = new File(toPath + ".part");
        try {
            if (cancelled.contains(fromUri)) {
                send("CANCELLED", intent, null);
                return;
            }
            if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
                send("DOWNLOADED", intent, null);
                return;
            }
            send("DOWNLOADING", intent, null);
            HttpURLConnection conn = (HttpURLConnection) new URL(fromUri).openConnection();
            // These are set before getResponseCode connects, so a cancel that arrives while
            // connecting can already disconnect this connection.
            downloadingUri = fromUri;
            connection = conn;
            try {
                String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    conn.setRequestProperty("Accept", accept);
                }
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // Any status but 200 ends in ERROR, for example 404 gives "HTTP 404 Not Found"
                    // inside ERROR_MESSAGE.
                    throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
                }
                String type = conn.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    throw new IOException(type);
                }
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[8192];
                    // The loop tests cancelled before each read, so a cancel stops the copy after
                    // at most one more 8192-byte buffer.
                    for (int n; !cancelled.contains(fromUri) && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                // These are cleared before the disconnect, so a later cancel no longer finds this
                // connection.
                connection = null;
                downloadingUri = null;
                conn.disconnect();
            }
            // A cancel during the copy leaves a short .part file, which is deleted rather than
            // renamed.
            if (cancelled.contains(fromUri)) {
                partFile.delete();
                send("CANCELLED", intent, null);
            } else if (!partFile.renameTo(file)) {
                throw new IOException(toPath);
            } else {
                send("DOWNLOADED", intent, null);
            }
        } catch (IOException | RuntimeException e) {
            partFile.delete();
            // An exception thrown by a cancel-time disconnect is reported as CANCELLED, not ERROR.
            if (cancelled.contains(fromUri)) {
                send("CANCELLED", intent, null);
            } else {
                send("ERROR", intent, getString(R.string.unable_to_download_file, fromUri, e.getMessage()));
            }
        } finally {
            // Removing the uri from both sets lets it be requested again, and keeps an old cancel
            // from stopping the next download.
            requested.remove(fromUri);
            cancelled.remove(fromUri);
        }
    }

    private void send(String broadcast, Intent request, String errorMessage) {
        Intent sendIntent = new Intent("com.ralneto.ringtoneofflinetransformer.FileDownloader.broadcast." + broadcast);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Restricting the broadcast to this package means only this app's receivers get it.
        sendIntent.setPackage(getPackageName());
        sendIntent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        sendIntent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        // AUTOPLAY defaults to false and is copied into every broadcast, not only DOWNLOADED.
        sendIntent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        if (errorMessage != null) {
            sendIntent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(sendIntent);
    }

    @Override
    public void onDestroy() {
        // shutdown lets tasks already queued run and refuses new ones.
        executor.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
