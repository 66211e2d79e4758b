/*
 * When run, removes dialog 3, clears the pending info, resets the track info dialog, and fills
 * Audio578677's fields from the item's title and description with every other field blank. It then
 * refreshes the views and shows dialog 2.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class ShowTrackInfoRunnable implements Runnable {
	private final Audio578677 audio;
	private final AudioItem item;
	
	ShowTrackInfoRunnable(Audio578677 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.setPendingInfoNull();
		// Prepared before the fields are set, so updateTrackInfoViews below shows the new values.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
	    audio.showingTrackInfo = true;
	    audio.showDialog(2);
	}
}
