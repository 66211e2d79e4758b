package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder AudioService and AudioCacheService return: it hands the bound service over. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
