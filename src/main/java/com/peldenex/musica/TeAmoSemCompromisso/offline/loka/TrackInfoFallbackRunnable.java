/*
 * Shows the track info dialog for one audio item with only its title and description filled in. It
 * removes dialog 3, clears the pending lookup, blanks the artist, album, year and Shoutcast
 * fields, and shows dialog 2.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class TrackInfoFallbackRunnable
implements Runnable
{
    final Audio578676 activity;
    final com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioItem item;

    TrackInfoFallbackRunnable(Audio578676 activity, com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.setPendingInfoNull();
        // Unlike in TrackDetailsLoadedCallback, prepareTrackInfoDialog runs here before the fields
        // are filled and the views are refreshed.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
