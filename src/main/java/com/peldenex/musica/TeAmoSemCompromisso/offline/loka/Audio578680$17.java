package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class Audio578680$17 implements TrackInfoListener {
	final Audio578680 audio;
	final AudioItem item;
	
	Audio578680$17(Audio578680 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Hides the dialog with id 3 before the track info dialog with id 2 is shown.
		audio.removeDialog(3);
		audio.clearTrackInfoViews();
		audio.trackInfoTitle = item.title;
		if(trackinfo != null) {
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.populateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfo();
		audio.showDialog(2);
	}
}
