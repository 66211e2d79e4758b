package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a filename to the app's file of that
 * name, and answers with SAVED or ERROR and the filename.
 */
public class AudioCacheSaver extends IntentService {
    private static final String P = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.";
    private static final String EXTRA_FILENAME = P + "extra.FILENAME";
    /** AudioService's playing notification is 1 and the updater's 3. */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service starts this as a foreground service, so it has to call startForeground
        // within seconds of every start. The notification goes when the service stops.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "SAVED";

        try {
            AudioCacheService.getCache(filename).save(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent reply = new Intent(P + "AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
