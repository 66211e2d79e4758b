/*
 * Resets the track info dialog for one track: it removes dialog 3 and clears pending info, fills
 * in the title and description with blank artist, album, year and Shoutcast fields, and then shows
 * dialog 2.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class ShowTrackDialogTask implements Runnable {
    ShowTrackDialogTask(Audio578684 activity, AudioItem track) {
        audio = activity;
        item = track;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.setPendingInfoNull();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The views are refreshed before dialog 2 is shown, so it opens with this track's fields.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio578684 audio;
    final AudioItem item;
}
