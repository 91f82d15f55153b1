/*
 * Entries are created lazily by the setters through item(), while the getters never add one and
 * answer with CacheItem.empty() for an unknown uri. Map access is synchronized on the instance. A
 * status change is reported to the single listener only when the state really changes, and outside
 * the lock. The parcel form is a count followed by uri, path, size, downloaded flag and state name
 * for each entry, read back in the same order.
 */
package com.ralneto.ringtoneofflinetransformer;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * AudioCacheMap
 * The audio cache kept by AudioCacheService: a CacheItem for each uri, its files in the app's
 * cache directory. It travels as a Parcelable to AudioCacheSaver and back from AudioCacheLoader;
 * the status listener stays behind.
 */
public class AudioCacheMap implements CacheRepository, Parcelable {

    /**
     * Mutable like any other instance: a setter called on it adds entries that every holder of
     * EMPTY_CACHE then sees.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri leaves the map unchanged, so hasItem stays false for it.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized void setItemSize(String uri, int size) {
        item(uri).size = size;
    }

    @Override
    public void setItemSizeAndStatus(String uri, int size, CacheItem.CacheState status) {
        // Two separate locks, so another thread may see the new size before the new status.
        setItemSize(uri, size);
        setItemStatus(uri, status);
    }

    @Override
    public void setItemStatus(String uri, CacheItem.CacheState status) {
        StatusListener listener;
        synchronized (this) {
            CacheItem item = item(uri);
            // Setting the same state again notifies no one, so repeated calls do not produce
            // duplicate notifications.
            if (item.state == status) {
                return;
            }
            item.state = status;
            listener = statusListener;
        }
        // told outside the lock: the service's listener sends a broadcast
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized void setItemPath(String uri, String path) {
        // A null path is kept as an empty string, which getItemName can still pass to new File.
        item(uri).path = (path != null) ? path : "";
    }

    @Override
    public synchronized void setItemDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    @Override
    public String createItemPath(String uri) {
        // the uri's hash keeps two files of the same name apart
        String name = Uri.parse(uri).getLastPathSegment();
        // For example, a uri ending in /a/song.mp3 gives a file named by the hex of
        // uri.hashCode(), then an underscore, then song.mp3. A negative hash prints as eight hex
        // digits with no minus sign. A uri with no path segment falls back to audio.
        name = Integer.toHexString(uri.hashCode()) + "_" + ((name != null) ? name : "audio");
        return new File(getCacheDirectory(), name).getPath();
    }

    @Override
    public synchronized boolean isCached(String uri) {
        // Lookup and read happen under one lock; the nested synchronized getItem works because the
        // lock is reentrant.
        return getItem(uri).downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getItemStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public synchronized String getItemPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getItemName(String uri) {
        return new File(getItemPath(uri)).getName();
    }

    @Override
    public String getCacheDirectory() {
        // The directory is AudioCache under the app's files directory, not under its cache
        // directory.
        return new File(ConnectionUtils.getContext().getFilesDir(), "AudioCache").getPath();
    }

    // the item of the uri, added when missing
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // The count comes first so CREATOR knows how many five-field records follow; the write
        // order here and the read order below must match.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.size);
            out.writeInt(item.downloaded ? 1 : 0);
            // The state is stored by name, so reordering the enum keeps saved files readable, but
            // renaming a constant makes valueOf fail on older files.
            out.writeString(item.state.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                // map.item adds the entry; if a uri repeated, its later record would overwrite the
                // earlier one's fields.
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.size = in.readInt();
                item.downloaded = in.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(in.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
