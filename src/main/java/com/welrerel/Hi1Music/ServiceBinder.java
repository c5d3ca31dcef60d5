/*
 * Lets a local client reach the service object through a weak reference, so the binder doesn't
 * keep the service alive.
 */
package com.welrerel.Hi1Music;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services; a bound client reaches the service through
 * serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // get() returns null once the service has been garbage-collected, so clients must check
        // the result.
        serviceReference = new WeakReference<>(service);
    }
}
