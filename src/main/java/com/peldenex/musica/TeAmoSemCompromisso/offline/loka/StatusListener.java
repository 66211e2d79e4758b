package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

/**
 * Hears every status change of an AudioCacheMap entry, on the thread that made the change.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
