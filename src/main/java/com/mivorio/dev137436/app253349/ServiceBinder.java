/*
 * Binder that holds its service through a WeakReference. Clients call serviceReference.get() and
 * must handle null once the service has been collected.
 */
package com.mivorio.dev137436.app253349;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; weak, so a client cannot keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
