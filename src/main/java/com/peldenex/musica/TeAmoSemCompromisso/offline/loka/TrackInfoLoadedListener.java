/*
 * Callback for a track-info lookup that copies artist, album and year into Audio578681's
 * track-info fields when a result exists. Title and description always come from the item, and
 * shoutcast text is cleared. It removes dialog 3 and shows dialog 2.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio578681 audio;
    final AudioItem item;

    TrackInfoLoadedListener(final Audio578681 audio, final AudioItem mainItem) {
        this.audio = audio;
        this.item = mainItem;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.setPendingInfoNull();

        audio.trackInfoTitle = item.title;
        // A null result blanks the three lookup fields, giving the same display as
        // Audio578681_TrackInfoFallbackRunnable.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // Here the dialog is prepared after the views are updated, so it is built from the values
        // just assigned.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
