package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

/** Formats playback times for the control bar. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", e.g. 61000 as "1:01". */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }
}
