package com.ralneto.ringtoneofflinetransformer;

/**
 * Receives the tags read by {@link AssetInfoLoader} or {@link MetadataLoadTask}, on the UI thread.
 */
interface TrackInfoCallback {

    /** details is null when the file has no tags or cannot be read. */
    void onTrackInfoLoaded(TrackDetails details);
}
