/*
 * Because the service is held weakly, a client keeping the binder does not keep the service in
 * memory, and service.get() may return null.
 */
package com.sollezo.laylay.joker;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the activities by AudioService and AudioCacheService; it holds the service weakly.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
