package com.ralneto.ringtoneofflinetransformer;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens by the app's local services (AudioService, AudioCacheService):
 * the screens run in the same process and reach the service object through {@link #serviceRef}.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
