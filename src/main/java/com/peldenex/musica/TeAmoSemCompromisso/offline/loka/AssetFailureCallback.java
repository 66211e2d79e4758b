/*
 * Opens an Audio578680 screen's track info dialog after dismissing the DIALOG_GET_TRACK_INFO
 * dialog and clearing the pending info. It fills the dialog from the item's title and description
 * alone, leaving artist, album, year and Shoutcast empty.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class AssetFailureCallback implements Runnable {
	final Audio578680 audio;
	final AudioItem item;
	
	AssetFailureCallback(Audio578680 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio578680.DIALOG_GET_TRACK_INFO);
		audio.setPendingInfoNull();
		// Runs prepareTrackInfoDialog before setting the fields, unlike the TrackInfo listener that
		// calls it afterwards.
		audio.prepareTrackInfoDialog();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		// The views are refreshed only after every field is set, so none of them shows tags from
		// an earlier track.
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio578680.DIALOG_TRACK_INFO);
	}
}
