package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class TrackInfoResultListener
  implements TrackInfoListener
{
  final Audio578679 activity;
  final AudioItem item;

  TrackInfoResultListener(Audio578679 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is closed and the request stopped before the fields are filled, so dialog 2 opens
    // with fresh values.
    this.activity.removeDialog(3);
    Audio578679.stopInfoRequest(this.activity);
    this.activity.infoTitle = this.item.title;
    // Without track info the artist, album and genre are blanked, but the title and URL still come
    // from the item.
    if (trackInfo != null)
    {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoGenre = trackInfo.genre;
      this.activity.infoComment = "";
      this.activity.infoUrl = this.item.url;
      Audio578679.updateInfoFields(this.activity);
      // Marked as requested before dialog 2 is shown, in the same order as the fallback path.
      this.activity.infoRequested = true;
      Audio578679.resetInfoState(this.activity);
      this.activity.showDialog(2);
      return;
    }
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoUrl = this.item.url;
    Audio578679.updateInfoFields(this.activity);
    this.activity.infoRequested = true;
    Audio578679.resetInfoState(this.activity);
    this.activity.showDialog(2);
  }
}
