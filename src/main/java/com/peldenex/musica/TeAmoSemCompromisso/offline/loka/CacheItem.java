package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

/**
 * One entry of the offline cache: the local copy of a track, keyed by the track's URI in an
 * AudioCacheMap.
 */
public class CacheItem {
    /**
     * The service uses the download states; the screens also mark the row that plays, streams,
     * pauses or stops.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;
    /** The download completed; whether the file is still there is checked by the caller. */
    public boolean downloaded;
    /** The local file the downloader writes; empty until a download is asked for. */
    public String filePath = "";
    /** The saved playback position in ms. */
    public int progress;

    /** A new item that tracks nothing, for callers that must not get null. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
