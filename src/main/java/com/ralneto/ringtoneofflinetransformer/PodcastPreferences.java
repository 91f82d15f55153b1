package com.ralneto.ringtoneofflinetransformer;

import android.content.Context;

/**
 * Player settings read by the screens in onStart.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The app has one player, the MediaPlayer in AudioService, so no setting is kept for it.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
