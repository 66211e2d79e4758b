package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's artist, album and year on a worker thread; AssetInfoTask and FileInfoTask give
 * it the track. The listener hears on the main thread, with null when there are no tags or the
 * track cannot be read; a cancelled task reports nothing.
 */
abstract class TagTask<Params> extends AsyncWorker<Params, Void, TrackInfo> {
    private final TrackInfoListener listener;

    TagTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /** Gives the retriever the track to read. */
    abstract void open(MediaMetadataRetriever retriever, Params source) throws IOException;

    @Override
    protected TrackInfo doInBackground(Params... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            open(retriever, params[0]);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info.artist == null && info.album == null && info.year == null ? null : info;
        } catch (IOException | RuntimeException e) {
            // A track the retriever cannot open has no tags to show.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
