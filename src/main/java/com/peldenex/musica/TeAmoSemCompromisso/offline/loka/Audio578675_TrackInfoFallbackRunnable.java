package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

/**
 * Shows item-only track info in dialog 2 after closing dialog 3. Here the dialog is prepared
 * before the fields are filled, unlike Audio578675_TrackInfoCallback.
 */
final class Audio578675_TrackInfoFallbackRunnable implements Runnable {
    final  Audio578675 owner;
    final  AudioItem item;
    
    Audio578675_TrackInfoFallbackRunnable(Audio578675 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(Audio578675.DIALOG_GETTING_TRACK_INFO);
        owner.setPendingInfoNull();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio578675.DIALOG_TRACK_INFO);
    }
}
