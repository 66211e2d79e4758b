package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.content.Context;

/** The app's playback preferences. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Tracks are played by streaming them through AudioService. */
    public static PlayerType getPlayerType(Context c) {
        return PlayerType.STREAM;
    }
}
