package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for services under Robolectric: one real instance per service class, which
 * gets every intent started for it and whose binder answers bindService; the loopers are idled
 * until nothing is left to do.
 */
public class ServiceHost {
    private final Application app;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    public ServiceHost(Application app) {
        this.app = app;
    }

    /** The instance of this service class, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /** Lets bindService with any of these actions (null for none) reach the real service. */
    public void bindable(Class<? extends Service> serviceClass, String... actions) {
        IBinder binder = service(serviceClass).onBind(new Intent(app, serviceClass));
        ComponentName name = new ComponentName(app, serviceClass);
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, serviceClass), name, binder);
        }
    }

    /**
     * Destroys every service this host created. Receivers they registered with the support
     * library's LocalBroadcastManager, whose one instance outlives a test, are dropped with them.
     */
    public void stopAll() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    /** Hands started intents to their services and idles every looper until all is quiet. */
    public void run() {
        boolean busy = true;
        while (busy) {
            busy = runWorkers();
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                busy = true;
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /**
     * Hands started intents to their services and idles every looper but the main one, so what
     * the workers post to the main thread waits; true when anything ran.
     */
    public boolean runWorkers() {
        boolean busy = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            try {
                Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
                service(serviceClass.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                busy = true;
                shadowOf(looper).idle();
            }
        }
        return busy;
    }

    /** Runs until the condition holds, for work on threads that no looper shows; fails after 10 s. */
    public void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
