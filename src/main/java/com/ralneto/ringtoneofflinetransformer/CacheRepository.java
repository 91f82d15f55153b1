package com.ralneto.ringtoneofflinetransformer;

/**
 * CacheRepository
 * The offline audio cache as AudioCacheService and AudioCacheMap offer it: one CacheItem per uri.
 * Getters answer empty defaults for an unknown uri; setters create the item.
 */
public interface CacheRepository {

    // told of every change of an item's status
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    void setStatusListener(StatusListener listener);

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    void setItemSize(String uri, int size);

    void setItemSizeAndStatus(String uri, int size, CacheItem.CacheState status);

    void setItemStatus(String uri, CacheItem.CacheState status);

    void setItemPath(String uri, String path);

    void setItemDownloaded(String uri, boolean downloaded);

    // a path for the uri's file inside getCacheDirectory()
    String createItemPath(String uri);

    // true when the item is marked downloaded; the file itself is not checked
    boolean isCached(String uri);

    CacheItem.CacheState getItemStatus(String uri);

    // never null; "" for an unknown uri
    String getItemPath(String uri);

    String getItemName(String uri);

    String getCacheDirectory();
}
