/*
 * Wraps a service object in a binder so a bound client can reach it; the weak reference lets get()
 * return null once the service has been collected.
 */
package com.garsavik.lagupopuler;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services: a client reads the service through {@code serviceRef.get()}.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
