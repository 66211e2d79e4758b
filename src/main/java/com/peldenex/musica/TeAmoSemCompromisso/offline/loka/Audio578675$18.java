package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

/**
 * Shows item-only track info in dialog 2 after closing dialog 3. Here the dialog is prepared
 * before the fields are filled, unlike Audio578675$17.
 */
final class Audio578675$18 implements Runnable {
    final  Audio578675 owner;
    final  AudioItem item;
    
    Audio578675$18(Audio578675 audio578675, AudioItem item) {
        this.owner = audio578675;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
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
        owner.showDialog(2);
    }
}
