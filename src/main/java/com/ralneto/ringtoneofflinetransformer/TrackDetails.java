package com.ralneto.ringtoneofflinetransformer;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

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

    /**
     * Reads the tags of a bundled track from its asset file descriptor, which it closes; null when
     * it has none or is not a media file the retriever can read.
     */
    static TrackDetails read(AssetFileDescriptor file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the tags of a file from its path or http(s) URL; null when it has none, is unreachable
     * or is not a media file the retriever can read.
     */
    static TrackDetails read(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This form of setDataSource also reads http(s) URLs.
            retriever.setDataSource(url, new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
