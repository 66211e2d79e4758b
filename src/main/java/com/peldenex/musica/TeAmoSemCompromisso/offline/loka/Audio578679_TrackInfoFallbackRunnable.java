package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class Audio578679_TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio578679 activity;
  final AudioItem item;

  Audio578679_TrackInfoFallbackRunnable(Audio578679 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback path: opens the info dialog with only the item's title and description when no
    // track info is available.
    this.activity.removeDialog(3);
    this.activity.setPendingInfoNull();
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
