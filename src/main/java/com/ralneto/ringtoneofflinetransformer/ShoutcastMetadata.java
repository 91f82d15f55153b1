package com.ralneto.ringtoneofflinetransformer;

/**
 * The statistics of a live stream as its Shoutcast v1 server reports them on its /7.html page.
 * {@link #empty()} stands for "no statistics" and is compared by reference.
 */
final class ShoutcastMetadata {

    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 0 when the stream is offline. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    /** The values in the order of the statistics line. */
    ShoutcastMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /** The current song; "" when there is none, never null. */
    String getSongTitle() {
        return songTitle;
    }
}
