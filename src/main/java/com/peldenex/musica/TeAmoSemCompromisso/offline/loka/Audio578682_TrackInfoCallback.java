package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class Audio578682_TrackInfoCallback implements TrackInfoListener
{
	final Audio578682 owner;
	final AudioItem item;

	Audio578682_TrackInfoCallback(Audio578682 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	/**
	 * Called with null when no info was found; the dialog still opens with blank artist, album and
	 * year.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed and dialog 2 shown, in that order, as the last step.
		owner.removeDialog(3);
		owner.setPendingInfoNull();
		owner.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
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
