/*
 * Handles the result of a track details lookup for one audio item by filling the activity's track
 * info fields and showing the info dialog. Both branches remove dialog 3, clear the pending
 * lookup, keep the item's own title and description, refresh the views and show dialog 2. They
 * differ only in whether artist, album and year come from the result or are left blank.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class TrackDetailsLoadedCallback
implements com.peldenex.musica.TeAmoSemCompromisso.offline.loka.TrackInfoListener
{
    final Audio578676 activity;
    final com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioItem item;

    TrackDetailsLoadedCallback(Audio578676 activity, com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(com.peldenex.musica.TeAmoSemCompromisso.offline.loka.TrackInfo trackDetails)
    {
        activity.removeDialog(3);
        // A null result is not treated as an error: the else branch still opens the dialog, with
        // artist, album and year set to empty strings so that no values from an earlier track
        // remain.
        if (trackDetails != null)
        {
            // The pending lookup is cleared before the fields are filled.
            activity.setPendingInfoNull();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = trackDetails.artist;
            activity.trackInfoAlbum = trackDetails.album;
            activity.trackInfoYear = trackDetails.year;
            // The Shoutcast text is cleared in both branches because this result carries no
            // Shoutcast data.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.prepareTrackInfoDialog();
            activity.showDialog(2);
            return;
        } else {
            activity.setPendingInfoNull();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.prepareTrackInfoDialog();
            activity.showDialog(2);
            return;
        }
    }
}
