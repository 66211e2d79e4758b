/*
 * Shows fetched TrackInfo for an item in Audio578677's track info dialog. Title and description
 * come from the item, artist, album and year come from the result (or are blank when it is null),
 * and shoutcast is always cleared.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class TrackDetailsReceiver implements TrackInfoListener {
	private final Audio578677 audio;
	private final AudioItem item;
	
	TrackDetailsReceiver(Audio578677 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.setPendingInfoNull();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
	    audio.showingTrackInfo = true;
		// Unlike ShowTrackInfoRunnable, the dialog is prepared here after the views are refreshed.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);				
	}
}
