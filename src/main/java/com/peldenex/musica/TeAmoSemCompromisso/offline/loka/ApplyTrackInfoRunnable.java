/*
 * Runnable that removes dialog 3, clears the owner's pending info, fills the track-info fields
 * from the item's title and description with the other fields blanked, and then shows dialog 2.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class ApplyTrackInfoRunnable
    implements Runnable
{

    final Audio578682 owner;
    final AudioItem item;

    ApplyTrackInfoRunnable(Audio578682 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
       
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.setPendingInfoNull();
        // Unlike Audio578682_TrackInfoCallback, state is refreshed before the fields are set and before
        // showingTrackInfo becomes true.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // The flag is raised only after the views are updated, just before the dialog is
        // requested.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
