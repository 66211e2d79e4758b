/*
 * Takes the track-info result for one AudioItem and fills the activity's track-info fields. It
 * closes dialog 3 and clears the pending request first, then prepares and shows dialog 2.
 */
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
    // The activity's dialog 3 is removed first, before any field is updated.
    this.activity.removeDialog(3);
    this.activity.setPendingInfoNull();
    this.activity.trackInfoTitle = this.item.title;
    // Without track info the artist, album and year are blanked, but the title and description
    // still come from the item.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
      // The Shoutcast field is emptied in both branches, so a result never shows old stream info.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.updateTrackInfoViews();
      this.activity.showingTrackInfo = true;
      this.activity.prepareTrackInfoDialog();
      this.activity.showDialog(2);
      return;
    }
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
