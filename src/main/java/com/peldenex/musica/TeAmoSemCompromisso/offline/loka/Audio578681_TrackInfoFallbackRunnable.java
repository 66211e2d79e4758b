/*
 * Fallback for track details: it fills the Audio578681 track-info fields from the item alone,
 * blanking artist, album, year and shoutcast. It then removes dialog 3 and shows dialog 2. The
 * dialog is prepared before the fields are set, unlike in TrackInfoLoadedListener.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class Audio578681_TrackInfoFallbackRunnable implements Runnable {
    final Audio578681 audio;
    final AudioItem item;

    Audio578681_TrackInfoFallbackRunnable(final Audio578681 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        audio.setPendingInfoNull();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // The flag is raised before showDialog so that state already marks track info as visible
        // when the dialog is created.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
