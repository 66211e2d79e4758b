package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset from its open descriptor, which it closes. */
public class AssetInfoTask extends TagTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void open(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws IOException {
        // The retriever needs the descriptor only while it sets its source.
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
    }
}
