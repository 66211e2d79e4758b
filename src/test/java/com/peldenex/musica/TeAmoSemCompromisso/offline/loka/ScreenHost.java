package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts the app's screens as Android would, with the shared services hosted by a ServiceHost. */
final class ScreenHost {
    private static final String P = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.";

    private ScreenHost() {
    }

    /**
     * A host whose AudioService and AudioCacheService answer the screens' binds. Media play for 3 s;
     * what earlier runs left in the services' static state is cleared.
     */
    static ServiceHost prepare() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost host = new ServiceHost(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        host.service(AudioService.class).setPlaylist(null);
        AudioCacheService.putCache("audio_cache.dat", null);
        host.bindable(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY");
        host.bindable(AudioCacheService.class, P + "AudioCache.action.START");
        return host;
    }

    /** Starts the activity an intent names and lets its services answer. */
    static Activity open(ServiceHost host, Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        host.run();
        return activity;
    }
}
