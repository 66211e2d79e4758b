/*
 * Handles the result of a track-info lookup for one item: it closes the progress dialog, clears
 * the owner's pending lookup, fills the owner's track-info fields from the result and the item,
 * then shows the track-info dialog.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class Audio578675_TrackInfoCallback implements TrackInfoListener {
    final  Audio578675 owner;
    final  AudioItem item;
    
    Audio578675_TrackInfoCallback(Audio578675 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audio578675.DIALOG_GETTING_TRACK_INFO);
        owner.setPendingInfoNull();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank and only the
        // title and description taken from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // The fields are filled and the views updated before the dialog is prepared and shown.
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio578675.DIALOG_TRACK_INFO);
    }
}
