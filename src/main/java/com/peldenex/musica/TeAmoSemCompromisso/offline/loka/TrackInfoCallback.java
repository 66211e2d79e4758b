/*
 * Listener that fills the activity's track-info fields from its item and the received info, then
 * removes dialog 3 and shows dialog 2. A null info leaves artist, album and year empty, and the
 * shoutcast field is always cleared. Unlike ApplyTrackInfoRunnable, prepareTrackInfoDialog runs
 * after the fields are set and the flag is raised.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class TrackInfoCallback implements TrackInfoListener {
    TrackInfoCallback(Audio578684 activity, AudioItem track) {
        audio = activity;
        item = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.setPendingInfoNull();
        audio.trackInfoTitle = item.title;
        if(info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    final Audio578684 audio;
    final AudioItem item;
}
