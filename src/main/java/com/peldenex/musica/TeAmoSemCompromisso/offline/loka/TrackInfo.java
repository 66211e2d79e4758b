package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

/** A track's tags; the lookups hand null instead when a track has none. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
