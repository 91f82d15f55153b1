package com.ralneto.ringtoneofflinetransformer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * ConnectionUtils
 * Tells whether the device has a network connection, and whether it is Wi-Fi. Keeps the
 * application context, which AudioCacheService hands over in its onCreate; AudioCacheMap finds its
 * directory through it too.
 */
public final class ConnectionUtils {

    private static Context appContext;

    private ConnectionUtils() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    static Context getContext() {
        return appContext;
    }

    public static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isOnWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
