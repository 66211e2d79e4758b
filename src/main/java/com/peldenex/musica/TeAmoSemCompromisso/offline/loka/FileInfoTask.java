package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track from a file path or an http(s) address. */
public class FileInfoTask extends TagTask<String> {
    public FileInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void open(MediaMetadataRetriever retriever, String uri) {
        // setDataSource(path) opens files only; web addresses take the form with headers.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
