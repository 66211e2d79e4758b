package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file from the app's files and answers with LOADED, FILE_NOT_FOUND or ERROR,
 * each with the filename and the MERGE_AND_DELETE flag of the request. It never deletes the file:
 * after a merge the service does.
 */
public class AudioCacheLoader extends IntentService {
    private static final String P = "com.peldenex.musica.TeAmoSemCompromisso.offline.loka.";
    private static final String EXTRA_FILENAME = P + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = P + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";

        try {
            // Registered before the broadcast, because the service takes the loaded map from the
            // shared caches when LOADED arrives.
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent reply = new Intent(P + "AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
