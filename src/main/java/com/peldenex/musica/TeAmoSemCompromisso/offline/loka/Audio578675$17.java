package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class Audio578675$17 implements TrackInfoListener {
    final  Audio578675 owner;
    final  AudioItem item;
    
    Audio578675$17(Audio578675 audio578675, AudioItem item) {
        this.owner = audio578675;
        this.item = item;
    }

    /**
     * Replaces dialog 3 with track info dialog 2. When trackInfo is null, the title and
     * description come from the item alone.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio578675.clearTrackInfo(owner);
        // The title and description always come from the item, never from the looked-up info.
        owner.trackTitle = item.title;
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio578675.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio578675.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
