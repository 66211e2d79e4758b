package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

/** How the screens play their tracks. */
public enum PlayerType {
    STREAM
}
