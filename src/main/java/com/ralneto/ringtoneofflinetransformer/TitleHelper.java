package com.ralneto.ringtoneofflinetransformer;

import android.content.Context;

/**
 * The app's name, used when a screen shares without a track title.
 */
public final class TitleHelper {

    private TitleHelper() {
    }

    /** The string id of the app's label. */
    public static int getDefaultTitleId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getTitle(Context context, int titleId) {
        return context.getString(titleId);
    }
}
