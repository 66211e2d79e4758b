package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for, when the service has since
 * selected another file. Answers with SAVED (key and path) or ERROR (key).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String P = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.";
    private static final String EXTRA = P + "extra.";
    /** AudioService's playing notification is 1 and the saver's 2. */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service starts this as a foreground service, so it has to call startForeground
        // within seconds of every start. The notification goes when the service stops.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent reply = new Intent(P + "AudioCacheUpdater.broadcast.SAVED");

        try {
            // A map still in memory is changed too, or the service's next save of it would undo
            // this. Otherwise the file is read, or a new map started when there is none.
            AudioCacheMap map = AudioCacheService.getCache(filename);

            if (map == null) {
                map = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename) : new AudioCacheMap(null);
            }

            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            reply.setAction(P + "AudioCacheUpdater.broadcast.ERROR");
        }

        // AUTOPLAY is not passed back. The service has sent the autoplay intent already when its
        // selected map tracks the key, and a second one would start the track again. A download
        // for a file that is no longer selected is recorded without being played.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "KEY", key);
        reply.putExtra(EXTRA + "PATH", path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
