/*
 * Takes a track info lookup's result for an Audio578682 screen, removes dialog 3, clears the
 * pending info and shows dialog 2. The title and description come from the item in every case, and
 * the tags come from the result.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class Audio578682_TrackInfoCallback implements TrackInfoListener
{
	final Audio578682 owner;
	final AudioItem item;

	Audio578682_TrackInfoCallback(Audio578682 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.setPendingInfoNull();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty; the Shoutcast field is empty either
		// way.
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
