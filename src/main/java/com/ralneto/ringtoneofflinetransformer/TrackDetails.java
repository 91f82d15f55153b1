package com.ralneto.ringtoneofflinetransformer;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. Each field is null when the file lacks that tag.
 */
final class TrackDetails {

    final String title;
    final String artist;
    final String album;
    final String year;

    private TrackDetails(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the file set on the retriever; null when it has none of them.
     */
    static TrackDetails read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        return new TrackDetails(title, artist, album, year);
    }
}
