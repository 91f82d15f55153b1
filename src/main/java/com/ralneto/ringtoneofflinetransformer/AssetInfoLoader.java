package com.ralneto.ringtoneofflinetransformer;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of a bundled track from its asset file descriptor, which it closes.
 */
final class AssetInfoLoader extends AudioLoadTask<AssetFileDescriptor, TrackDetails> {

    private final TrackInfoCallback callback;

    AssetInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        return TrackDetails.read(files[0]);
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackInfoLoaded(details);
    }
}
