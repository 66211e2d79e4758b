package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio578679 activity;
  final AudioItem item;

  TrackInfoFallbackRunnable(Audio578679 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback path: opens the info dialog with only the item's title and URL when no track info
    // is available.
    this.activity.removeDialog(3);
    Audio578679.stopInfoRequest(this.activity);
    Audio578679.resetInfoState(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoUrl = this.item.url;
    Audio578679.updateInfoFields(this.activity);
    this.activity.infoRequested = true;
    this.activity.showDialog(2);
  }
}
