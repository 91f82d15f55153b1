package com.ralneto.ringtoneofflinetransformer;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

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
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This form of setDataSource also reads http(s) URLs.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not a media file the retriever can read.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackInfoLoaded(details);
    }
}
