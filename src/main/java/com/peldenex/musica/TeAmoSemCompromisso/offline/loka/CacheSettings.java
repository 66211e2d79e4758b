package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.os.Environment;

/**
 * Whether the offline cache can be used now. Its folder is on external storage (see
 * AudioCacheMap.getFolder), so both answers need that storage mounted.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** Downloaded files are kept and new downloads are allowed. */
    public static boolean isEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued rows may start downloading during a screen's sync pass. The app has no setting of
     * its own for this, so it follows isEnabled.
     */
    public static boolean isQueueEnabled() {
        return isEnabled();
    }
}
