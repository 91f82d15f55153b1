package com.ralneto.ringtoneofflinetransformer;

/**
 * CacheItem
 * One entry of the audio cache: where its file is kept, its size, whether it is downloaded and its
 * status.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String path = "";
    public int size;
    public boolean downloaded;
    public CacheState state = CacheState.NONE;

    /*
     * empty
     * the item answered for a uri that is not in the cache
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
