package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio578681 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(final Audio578681 audio, final AudioItem mainItem) {
        this.audio = audio;
        this.item = mainItem;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Audio578681.stopTrackInfoRequest(audio);
        // Unlike TrackInfoLoadedListener, the dialog is prepared before the fields are filled.
        Audio578681.prepareTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio578681.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
