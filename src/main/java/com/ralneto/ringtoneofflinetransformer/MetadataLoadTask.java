package com.ralneto.ringtoneofflinetransformer;

/**
 * Reads the tags of a track that is not bundled, from its URL.
 */
final class MetadataLoadTask extends AudioLoadTask<String, TrackDetails> {

    private final TrackInfoCallback callback;

    MetadataLoadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        return TrackDetails.read(urls[0]);
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackInfoLoaded(details);
    }
}
