package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** Starts the app's screens as Android would, with the shared services hosted by a ServiceHost. */
final class ScreenHost {
    private static final String P = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.";

    final ServiceHost services;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /**
     * AudioService and AudioCacheService answer the screens' binds; media play for 3 s. What
     * earlier tests left in the services' static state is cleared.
     */
    ScreenHost() {
        Application app = RuntimeEnvironment.getApplication();
        services = new ServiceHost(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        services.service(AudioService.class).setPlaylist(null);
        AudioCacheService.putCache("audio_cache.dat", null);
        services.bindable(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY");
        services.bindable(AudioCacheService.class, P + "AudioCache.action.START");
    }

    /** Starts an activity as Android would and lets its services answer. */
    <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        screens.add(controller);
        services.run();
        return controller.get();
    }

    /**
     * Turns the screen as Android would: the activity is made again from its saved state. Its
     * services have not answered yet.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> T recreate(T activity) {
        for (ActivityController<? extends Activity> controller : screens) {
            if (controller.get() == activity) {
                controller.recreate();
                return (T) controller.get();
            }
        }
        throw new AssertionError("not started here");
    }

    /** Starts the activity an intent names. */
    Activity open(Intent intent) throws ClassNotFoundException {
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Ends every activity and service, so none of them hears the next test's broadcasts. */
    void close() {
        for (ActivityController<? extends Activity> controller : screens) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        services.run();
        services.stopAll();
    }
}
