/*
 * Fills the player screen's track fields once the tag lookup ends and then opens the info dialog.
 * The title and description always come from the chosen item; artist, album and year come from the
 * tags, or are blanked when none were read.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class FileInfoCallback implements TrackInfoListener {
	final Audio578680 audio;
	final AudioItem item;
	
	FileInfoCallback(Audio578680 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Hides the dialog with id 3 before the track info dialog with id 2 is shown.
		audio.removeDialog(Audio578680.DIALOG_GET_TRACK_INFO);
		audio.setPendingInfoNull();
		audio.trackTitle = item.title;
		// A null result means no tags were read. Writing empty strings keeps the previous track's
		// values from showing in the dialog.
		if(trackinfo != null) {
			audio.trackArtist = trackinfo.artist;
			audio.trackAlbum = trackinfo.album;
			audio.trackYear = trackinfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(Audio578680.DIALOG_TRACK_INFO);
	}
}
