/*
 * Keeps an in-memory audio cache map, serves the CacheRepository calls from it, and runs
 * downloads, deletions, saves and loads for its items. requestDownload starts the FileDownloader
 * service, and FileDownloaderReceiver turns that service's broadcasts into item status changes and
 * AudioCache broadcasts. Saving and loading run in the AudioCacheSaver and AudioCacheLoader
 * services. Their result broadcasts are matched against saveFileName and loadFileName, and
 * queueLoad uses pendingLoadName to hold a load back until the current cache has been saved.
 * onCreate installs the status listener and registers the three receivers, and onDestroy
 * unregisters them, saves the cache and drops the map.
 */
package com.ralneto.ringtoneofflinetransformer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * AudioCacheService
 * AudioCacheService is a Service to manage the AudioCacheMap and its persistence.
 */
public class AudioCacheService extends Service implements CacheRepository {

    private final Handler handler = new Handler();
    /**
     * Name of the file the current map came from. It stays empty until a LOADED broadcast for the
     * requested file arrives. queueLoad uses it to decide whether a save must come first, and
     * onDestroy saves back to it.
     */
    private String cacheFileName = "";
    /**
     * The whole map is replaced when a load finishes and is set to null in onDestroy, which is why
     * every delegating method below checks it for null.
     */
    private CacheRepository cache = new AudioCacheMap();
    /**
     * Outside listener. The forwarding listener installed on the map reads this field on each
     * change, so setting it reaches whichever map is current.
     */
    private CacheRepository.StatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Set to true when a saver or loader service is started, and cleared on that operation's
     * outcome broadcast, in onCreate and in onDestroy.
     */
    private boolean saving, loading;
    /**
     * File of the save or load in flight. Outcome broadcasts naming any other file are ignored,
     * and a new request for this same file is skipped. Both start as null until onCreate sets them
     * to empty.
     */
    private String saveFileName, loadFileName;
    /**
     * A load waiting for the current cache to finish saving. The saver receiver starts it after a
     * SAVED, CANCELLED or ERROR outcome and then clears it.
     */
    private String pendingLoadName = "";

    // internal class to receive FileDownloader broadcasts
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /*
         * onReceive
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // check filters for each broadcast
            String action = intent.getAction();

            // handle downloading of source file
            if ("com.ralneto.ringtoneofflinetransformer.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // Every branch in this receiver acts only for a non-empty uri that the map already
                // holds, so broadcasts for unknown items are dropped.
                final String cacheUri = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.FROM_URI");
                if (cacheUri != null && cacheUri.length() > 0 && cache.hasItem(cacheUri)) {
                    String cachePath = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.TO_PATH");
                    // The status change goes through the map, so the forwarding listener also
                    // emits a STATUS_CHANGE broadcast in addition to the DOWNLOADING broadcast
                    // below.
                    cache.setItemStatus(cacheUri, CacheItem.CacheState.DOWNLOADING);
                    // broadcast downloading message
                    Intent sendIntent = new Intent();
                    // Sent again under the AudioCache action so that clients only need to listen
                    // to this service, not to FileDownloader.
                    sendIntent.setAction("com.ralneto.ringtoneofflinetransformer.AudioCache.broadcast.DOWNLOADING");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FROM_URI", cacheUri);
                    sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.TO_PATH", cachePath);
                    sendBroadcast(sendIntent);
                }
            }

            // after file has downloaded
            if ("com.ralneto.ringtoneofflinetransformer.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String cacheUri = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.FROM_URI");
                if (cacheUri != null && cacheUri.length() > 0 && cache.hasItem(cacheUri)) {
                    String cachePath = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.TO_PATH");
                    // The downloaded flag is set before the status, so anything the status change
                    // triggers already sees the item as downloaded.
                    cache.setItemDownloaded(cacheUri, true);    // mark as downloaded not ready
                    cache.setItemStatus(cacheUri, CacheItem.CacheState.DOWNLOADED);
                    // The autoplay flag travels unchanged from requestDownload through
                    // FileDownloader and back out in the DOWNLOADED broadcast.
                    boolean autoplay = intent.getBooleanExtra("com.ralneto.ringtoneofflinetransformer.extra.AUTOPLAY", false);
                    // broadcast downloaded message
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.ralneto.ringtoneofflinetransformer.AudioCache.broadcast.DOWNLOADED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FROM_URI", cacheUri);
                    sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.TO_PATH", cachePath);
                    sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.AUTOPLAY", autoplay);
                    sendBroadcast(sendIntent);
                }
            }

            // download has been cancelled
            if ("com.ralneto.ringtoneofflinetransformer.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String cacheUri = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.FROM_URI");
                if (cacheUri != null && cacheUri.length() > 0 && cache.hasItem(cacheUri)) {
                    // A cancelled download only changes the status; any STATUS_CHANGE broadcast
                    // comes from the map's listener, and no separate CANCELLED broadcast is sent
                    // here.
                    cache.setItemStatus(cacheUri, CacheItem.CacheState.CANCELLED);
                }
            }

            // handle FileDownloader error
            if ("com.ralneto.ringtoneofflinetransformer.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String cacheUri = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.FROM_URI");
                if (cacheUri != null && cacheUri.length() > 0 && cache.hasItem(cacheUri)) {
                    // The status becomes ERROR whether or not the downloader supplied a message.
                    cache.setItemStatus(cacheUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // broadcast error message
                        Intent sendIntent = new Intent();
                        sendIntent.setAction("com.ralneto.ringtoneofflinetransformer.AudioCache.broadcast.ERROR");
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The downloader's message text is sent in the FILE extra of the ERROR
                        // broadcast.
                        sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FILE", message);
                        sendBroadcast(sendIntent);
                    } else {
                        // With no message, the ERROR broadcast carries an empty FILE extra.
                        sendErrorBroadcast();
                    }
                }
            }
        }
    }

    /*
     * sendErrorBroadcast
     */
    final void sendErrorBroadcast()
    {
        // broadcast error message
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.ralneto.ringtoneofflinetransformer.AudioCache.broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error that has no file or message attached.
        sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FILE", "");
        sendBroadcast(sendIntent);
    }

    /*
     * sendStatusBroadcast
     */
    final void sendStatusBroadcast(final String uri, final CacheItem.CacheState status)
    {
        // broadcast display status message
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.ralneto.ringtoneofflinetransformer.AudioCache.broadcast.STATUS_CHANGE");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so a receiver turns it back with
        // CacheState.valueOf.
        sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.STATUS", status.name());
        sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FILE", uri);
        sendBroadcast(sendIntent);
    }

    /*
     * sendCancelledBroadcast
     */
    final void sendCancelledBroadcast(final String filepath)
    {
        // broadcast cancelled message
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.ralneto.ringtoneofflinetransformer.AudioCache.broadcast.CANCELLED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Used for both cancelled saves and cancelled loads; the extra holds the cache file name.
        sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FILENAME", filepath);
        sendBroadcast(sendIntent);
    }

    /*
     * requestDownload
     */
    public final boolean requestDownload(String cacheUri, boolean overwrite, boolean isAutoPlay)
    {
        // Returns false, without any status change, for a null or empty uri or once the map is
        // gone.
        if (cache == null || cacheUri == null || cacheUri.length() == 0) {
            return false;
        }

        // check if already in cache
        if (!overwrite && cache.isCached(cacheUri)) {
            // When a cached item's file has vanished from disk, the check falls through and the
            // file is downloaded again. For example, with overwrite false, a cached item and a
            // deleted file, the method re-queues the download when online.
            String cachePath = cache.getItemPath(cacheUri);
            File f = new File(cachePath);
            if (f.exists()) {
                // A file that is still on disk needs no network: the item is marked READY,
                // ALREADY_IN_CACHE is broadcast with the existing path, and true is returned.
                cache.setItemStatus(cacheUri, CacheItem.CacheState.READY);
                // broadcast already in cache message
                Intent sendIntent = new Intent();
                sendIntent.setAction("com.ralneto.ringtoneofflinetransformer.AudioCache.broadcast.ALREADY_IN_CACHE");
                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FROM_URI", cacheUri);
                sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.TO_PATH", cachePath);
                sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.AUTOPLAY", isAutoPlay);
                sendBroadcast(sendIntent);

                return true;
            }
        }

        // When offline, false is returned and the item keeps its previous status.
        if (ConnectionUtils.isOnline()) {

            // QUEUED is set before the downloader starts, so cancelDownload ignores the item until
            // the downloader reports DOWNLOADING.
            cache.setItemStatus(cacheUri, CacheItem.CacheState.QUEUED);

            // ensure directory exists
            File dir = new File(cache.getCacheDirectory());
            // The result of mkdirs is not checked; it also returns false when the directory
            // already exists.
            dir.mkdirs();

            // create path to hold download
            String destPath = cache.createItemPath(cacheUri);
            // A fresh path is stored for the item even when an old one existed, and the intent
            // below reads it back from the map.
            cache.setItemPath(cacheUri, destPath);

            // download the file
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FROM_URI", cacheUri);
            intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.TO_PATH", cache.getItemPath(cacheUri));
            intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.AUTOPLAY", isAutoPlay);
            intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.OVERWRITE", overwrite);
            final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            // Responses of these MIME types are listed as unacceptable to the downloader.
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.ralneto.ringtoneofflinetransformer.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // Progress and the outcome come back through FileDownloaderReceiver.
            startService(intent);

            // True means only that the download was dispatched, not that it finished.
            return true;
        }

        return false;
    }

    /*
     * cancelDownload
     */
    public final void cancelDownload(String uri)
    {
        // Null or empty uris, and calls made after onDestroy, are ignored.
        if (cache == null || uri == null || uri.length() == 0) {
            return;
        }

        CacheItem.CacheState status = cache.getItemStatus(uri);
        // Only a DOWNLOADING item gets a CANCEL request. QUEUED and every other status are left
        // alone, and the status itself changes later through the downloader's CANCELLED broadcast.
        if (status != CacheItem.CacheState.QUEUED) {
            if (status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.ralneto.ringtoneofflinetransformer.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }

    /**
     * deleteAudioRecording
     */
    public final boolean deleteAudioRecording(String uri) {

        // Returns false for a null or empty uri or once the map is gone.
        if (cache == null || uri == null || uri.length() == 0) {
            return false;
        }

        // The connection is checked first, so when offline nothing is deleted and false is
        // returned even for cached items.
        if (!ConnectionUtils.isOnline()) {
            return false;
        }

        boolean existsAudioRecording = cache.isCached(uri);
        // Only cached items are handled; for any other uri the method returns false.
        if (existsAudioRecording) {
            final String path = cache.getItemPath(uri);
            final String fileUri = uri;
            if (path != null && path.length() > 0) {
                File f = new File(path);
                // A file that exists is deleted asynchronously by DeleteFileTask. True then means
                // the delete was started, and the outcome arrives as a DELETED or ERROR broadcast.
                if (f.exists()) {
                    // after looking up the file then delete it
                    DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean result) {
                            // file was deleted so broadcast message was deleted
                            if (result) {
                                // set new cache status to ready
                                cache.setItemDownloaded(fileUri, false);
                                // The item stays in the map with status READY and downloaded set
                                // to false, so a later requestDownload fetches it again.
                                cache.setItemStatus(fileUri, CacheItem.CacheState.READY);
                                // broadcast success
                                Intent sendIntent = new Intent();
                                sendIntent.setAction("com.ralneto.ringtoneofflinetransformer.AudioCache.broadcast.DELETED");
                                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FROM_URI", fileUri);
                                sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.TO_PATH", path);
                                sendBroadcast(sendIntent);
                            } else {
                                // broadcast error
                                String errorMessage = getString(R.string.unable_to_delete_file, path);
                                Intent sendIntent = new Intent();
                                sendIntent.setAction("com.ralneto.ringtoneofflinetransformer.AudioCache.broadcast.ERROR");
                                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.ERROR_MESSAGE", errorMessage);
                                sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FILE", fileUri);
                                sendBroadcast(sendIntent);
                            }
                        }
                    });
                    task.execute(path);
                    return true;
                }
                else
                {
                    // set flag to indicate file no longer exists
                    cache.setItemDownloaded(fileUri, false);
                    cache.setItemStatus(fileUri, CacheItem.CacheState.READY);
                }
            }
            // A cached item with an empty path also returns true, without any change.
            return true;
        }

        return false;
    }

    // internal class to receive AudioCacheSaver broadcasts
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /*
         * onReceive
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // check filters for each broadcast
            String action = intent.getAction();

            // if finished saving
            if ("com.ralneto.ringtoneofflinetransformer.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.FILENAME");
                // Each branch handles only the save that this service started, matched by file
                // name.
                if (fileName != null && fileName.equals(saveFileName)) {
                    // broadcast saved message
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.ralneto.ringtoneofflinetransformer.AudioCache.broadcast.SAVED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FILENAME", fileName);
                    sendBroadcast(sendIntent);

                    // The save state is cleared before loadCache runs, so the pending load starts
                    // from a clear state.
                    saving = false;
                    saveFileName = "";

                    // handle pending load
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        // Here the pending load queued by queueLoad starts, once the current cache
                        // has been saved. For example, after queueLoad("b.dat") while "a.dat" is
                        // loaded, the SAVED broadcast for "a.dat" triggers loadCache("b.dat").
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }

            // if saving has been cancelled
            if ("com.ralneto.ringtoneofflinetransformer.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    // broadcast cancelled message
                    sendCancelledBroadcast(fileName);
                    saving = false;
                    saveFileName = "";

                    // handle pending load
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        // The pending load still runs after a cancelled save, so the unsaved
                        // changes of the old map are not written.
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }

            // if error saving
            if ("com.ralneto.ringtoneofflinetransformer.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    sendErrorBroadcast();
                    saving = false;
                    saveFileName = "";

                    // handle pending load
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        // The pending load also runs after a failed save.
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /*
     * saveCache
     */
    private void saveCache(String fileName)
    {
        // Ignored for a null or empty name or when there is no map, so onDestroy's call does
        // nothing if no cache file was ever loaded.
        if (fileName != null && fileName.length() > 0 && cache != null) {
            // ignore if request is for the same save thats currently in operation
            if (!fileName.equals(saveFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is sent to the saver as a parcel, so the field must hold an
                // AudioCacheMap or this cast throws.
                intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FILENAME", fileName);
                saving = true;
                // The name is recorded before the service starts so that the result broadcast can
                // be matched against it.
                saveFileName = fileName;
                startService(intent);
            }
        }
    }

    // internal class to receive loaded AudioCacheMap from an AudioCacheLoader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /*
         * onReceive
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // check filters for each broadcast
            String action = intent.getAction();

            // if finished loading
            if ("com.ralneto.ringtoneofflinetransformer.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.FILENAME");
                // Only the load this service requested is accepted; LOADED broadcasts for other
                // files are ignored.
                if (fileName != null && fileName.equals(loadFileName)) {
                    // The loaded file becomes the current cache file, so later saves and queueLoad
                    // compare against it.
                    cacheFileName = fileName;
                    // The parcelled map replaces the current one entirely, so any unsaved changes
                    // in the old map are lost here.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.ralneto.ringtoneofflinetransformer.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingLoadName)) {
                        pendingLoadName = "";
                    }
                    // The new map gets the same forwarding listener that onCreate installs, so its
                    // status changes still produce STATUS_CHANGE broadcasts and reach
                    // statusListener.
                    cache.setStatusListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String uri, CacheItem.CacheState status) {
                            sendStatusBroadcast(uri, status);
                            if (statusListener != null) {
                                statusListener.onStatusChanged(uri, status);
                            }
                        }
                    });
                    // broadcast loaded message
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.ralneto.ringtoneofflinetransformer.AudioCache.broadcast.LOADED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FILENAME", fileName);
                    sendBroadcast(sendIntent);

                    // Cleared last, so the same file can be requested again from now on.
                    loading = false;
                    loadFileName = "";
                }
                return;
            }

            // if loading has been cancelled
            if ("com.ralneto.ringtoneofflinetransformer.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.FILENAME");
                // After a cancelled or failed load, both the map and cacheFileName stay as they
                // were.
                if (fileName != null && fileName.equals(loadFileName)) {
                    sendCancelledBroadcast(fileName);
                    loading = false;
                    loadFileName = "";
                }
                return;
            }

            // if error loading cache
            if ("com.ralneto.ringtoneofflinetransformer.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.FILENAME");
                if (fileName != null && fileName.equals(loadFileName)) {
                    sendErrorBroadcast();
                    loading = false;
                    loadFileName = "";
                }
            }
        }
    }

    /*
     * onCreate
     */
    @Override
    public void onCreate()
    {
        // Runs first because requestDownload and deleteAudioRecording call
        // ConnectionUtils.isOnline.
        ConnectionUtils.init(this);
        // The field already holds a fresh map. A null map or the shared EMPTY_CACHE instance is
        // replaced, so that the listener is never installed on the shared empty map.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap();
        }
        // Forwards each change reported by the map as a STATUS_CHANGE broadcast and to the outside
        // statusListener, if one is set.
        cache.setStatusListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.CacheState status) {
                sendStatusBroadcast(uri, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(uri, status);
                }
            }
        });

        // create the receiver for all file downloader broadcasts
        if (downloaderReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.ralneto.ringtoneofflinetransformer.FileDownloader.broadcast.DOWNLOADED");
            statusIntentFilter.addAction("com.ralneto.ringtoneofflinetransformer.FileDownloader.broadcast.DOWNLOADING");
            statusIntentFilter.addAction("com.ralneto.ringtoneofflinetransformer.FileDownloader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.ralneto.ringtoneofflinetransformer.FileDownloader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            // register the new receiver if successfully created
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, statusIntentFilter);
            }
        }

        // create the receiver for all AudioCacheSaver broadcasts
        if (saverReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.ralneto.ringtoneofflinetransformer.AudioCacheSaver.broadcast.SAVED");
            statusIntentFilter.addAction("com.ralneto.ringtoneofflinetransformer.AudioCacheSaver.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.ralneto.ringtoneofflinetransformer.AudioCacheSaver.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            // register the new receiver if successfully created
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, statusIntentFilter);
                // A new saver receiver starts with no save in flight, so that no stale name blocks
                // a save or matches an old broadcast.
                saving = false;
                saveFileName = "";
            }
        }

        // create the receiver for all AudioCacheLoader broadcasts
        if (loaderReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.ralneto.ringtoneofflinetransformer.AudioCacheLoader.broadcast.LOADED");
            statusIntentFilter.addAction("com.ralneto.ringtoneofflinetransformer.AudioCacheLoader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.ralneto.ringtoneofflinetransformer.AudioCacheLoader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            // register the new receiver if successfully created
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, statusIntentFilter);
                // Same reset for loads, for the same reason.
                loading = false;
                loadFileName = "";
            }
        }
    }

    /*
     * registerAppReceiver
     * registers a receiver that only accepts broadcasts from this app
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From API 33 (TIRAMISU), runtime registration takes an export flag; RECEIVER_NOT_EXPORTED
        // keeps other apps from delivering broadcasts to these receivers. Older versions register
        // without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /*
     * onDestroy
     */
    @Override
    public void onDestroy()
    {
        // unregister the receiver for downloader broadcasts
        if (downloaderReceiver != null) {
            // Each receiver is unregistered at most once, because its field is nulled right
            // afterwards.
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // unregister the receiver for saving
        if (saverReceiver != null) {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing saveFileName here keeps saveCache below from skipping a save whose name
            // matches the last one.
            saveFileName = "";
        }

        // unregister the receiver for loader
        if (loaderReceiver != null) {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadFileName = "";
        }

        // make sure cache is saved before exiting
        saveCache(cacheFileName);

        if (cache != null) {
            // The listener is removed before the map is dropped, so that the map no longer calls
            // back into this destroyed service.
            cache.setStatusListener(null);
        }
        // From here on the delegating methods return their fallbacks: false, an empty string, NONE
        // or CacheItem.empty().
        cache = null;
    }

    /*
     * onBind
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // return custom binder that exposes the service
        return new ServiceBinder<>(this);
    }

    /*
     * onUnbind
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // returning true will call onRebind next client to bind
        return true;
    }

    /**
     * Only the outside listener is stored. The map keeps the forwarding listener, which reads this
     * field on each change.
     */
    @Override
    public final void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public final CacheItem getItem(String uri) {
        // Returns CacheItem.empty() instead of null once the map is gone.
        return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
    }

    /**
     * Each method below passes straight to the current map. Setters do nothing without a map, and
     * getters return false, an empty string or NONE.
     */
    @Override
    public final boolean hasItem(String uri) {return (cache != null) && cache.hasItem(uri);}
    @Override
    public final void setItemSize(String uri, int size) {
        if (cache != null) cache.setItemSize(uri, size);
    }
    @Override
    public final void setItemSizeAndStatus(String uri, int size, CacheItem.CacheState status) {
        if (cache != null) cache.setItemSizeAndStatus(uri, size, status);
    }
    @Override
    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (cache != null) cache.setItemStatus(uri, status);
    }
    @Override
    public final void setItemPath(String uri, String path) {
        if (cache != null) cache.setItemPath(uri, path);
    }
    @Override
    public final void setItemDownloaded(String uri, boolean downloaded) {
        if (cache != null) cache.setItemDownloaded(uri, downloaded);
    }

    @Override
    public final String createItemPath(String uri) {return (cache != null) ? cache.createItemPath(uri) : "";}
    @Override
    public final boolean isCached(String uri) {return (cache != null) && cache.isCached(uri);}
    @Override
    public final CacheItem.CacheState getItemStatus(String uri) {return (cache != null) ? cache.getItemStatus(uri) : CacheItem.CacheState.NONE;}
    @Override
    public final String getItemPath(String uri) {return (cache != null) ? cache.getItemPath(uri) : "";}
    @Override
    public final String getItemName(String uri) {return (cache != null) ? cache.getItemName(uri) : "";}
    @Override
    public final String getCacheDirectory() {return (cache != null) ? cache.getCacheDirectory() : "";}

    /**
     * loadCache
     * load the cache asynchronously
     */
    final void loadCache(String fileName)
    {
        // Ignored for a null or empty name or when there is no map, so no load starts after
        // onDestroy.
        if (fileName != null && fileName.length() > 0 && cache != null) {
            // ignore if request is for the same load thats currently in operation
            if (!fileName.equals(loadFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FILENAME", fileName);
                loading = true;
                loadFileName = fileName;
                startService(intent);
                // A directly requested load that matches the pending one makes the pending entry
                // obsolete.
                if (fileName.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Switches to another cache file, saving the current one first. newFileName must not be null,
     * and an empty name is ignored.
     */
    public final void queueLoad(String newFileName)
    {
        if (newFileName.length() > 0) {
            if (cacheFileName == null || cacheFileName.length() == 0) {
                // With no current cache file there is nothing to save, so the load starts at once.
                loadCache(newFileName); // no current cache to save so nothing to queue
            }  else  {   // current cache must be saved first
                if (!newFileName.equals(cacheFileName)) {   // new cache requested so put in pending load until current saved
                    // The load waits in pendingLoadName until the saver receiver sees the outcome
                    // of this save. A newer call replaces the waiting name.
                    pendingLoadName = newFileName;
                    saveCache(cacheFileName);
                } else { // same cache requested but it is already loaded so nothing to queue
                    // The requested file is already current, so any waiting load is dropped
                    // instead.
                    pendingLoadName = "";
                }
            }
        }
    }

    /*
     * onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // getAction must not be null here. START_NOT_STICKY means the system does not restart the
        // service with a null intent.
        final String action = intent.getAction();
        if (action.equals("com.ralneto.ringtoneofflinetransformer.AudioCache.action.START")) {
            // nothing to do on start
        } else if (action.equals("com.ralneto.ringtoneofflinetransformer.AudioCache.action.SAVE_CACHE")) {
            // if intent contains filename then set the cache filename
            String fileName = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // Without a FILENAME extra, saves and loads use this default cache file.
                fileName = "com.ralneto.ringtoneofflinetransformer_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.ralneto.ringtoneofflinetransformer.AudioCache.action.LOAD_CACHE")) {
            // if intent contains filename then load that cache
            String fileName = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.ralneto.ringtoneofflinetransformer_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.ralneto.ringtoneofflinetransformer.AudioCache.action.SET_ITEM")) {
            // nothing to do for a single item
        }   else if (action.equals("com.ralneto.ringtoneofflinetransformer.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.FROM_URI");
            boolean isOverwrite = intent.getBooleanExtra("com.ralneto.ringtoneofflinetransformer.extra.OVERWRITE", false);
            boolean isAutoPlay = intent.getBooleanExtra("com.ralneto.ringtoneofflinetransformer.extra.AUTOPLAY", false);
            // requestDownload rejects a missing or empty FROM_URI itself, so it is not checked
            // here.
            requestDownload(fromUri, isOverwrite, isAutoPlay);
        } else if (action.equals("com.ralneto.ringtoneofflinetransformer.AudioCache.action.DELETE")) {
            String cacheUri = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.FROM_URI");
            if (cacheUri != null && cacheUri.length() > 0) {
                // Both the boolean result and the asynchronous outcome of the delete are left to
                // broadcasts; nothing is returned to the caller.
                deleteAudioRecording(cacheUri);
            }
        }
        // return START_NOT_STICKY so system will not restart service if killed in the background
        return START_NOT_STICKY;
    }
}
