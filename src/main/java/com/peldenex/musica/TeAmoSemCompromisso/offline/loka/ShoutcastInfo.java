package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

/** The figures of a Shoutcast stream, as its server's status page gives them. */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    /** Not 0 while the stream is online. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    ShoutcastInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The song on air, "" when none; never null, as the screens call length() on it. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The one instance that stands for "no figures"; the screens compare it by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
