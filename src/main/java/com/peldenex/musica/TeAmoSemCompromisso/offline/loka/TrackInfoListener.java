package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

/** Hears the result of a tag lookup on the main thread. */
public interface TrackInfoListener {
    /** The track's tags, or null when none were read. */
    void onTrackInfo(TrackInfo info);
}
