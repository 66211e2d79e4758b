package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class Audio578680$18 implements Runnable {
	final Audio578680 audio;
	final AudioItem item;
	
	Audio578680$18(Audio578680 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoViews();
		// Runs prepareTrackInfo before setting the fields, unlike the TrackInfo listener that
		// calls it afterwards.
		audio.prepareTrackInfo();
		audio.trackInfoTitle = item.title;
		// Used when no track info lookup is done; only the item's title and description are shown.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.populateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
