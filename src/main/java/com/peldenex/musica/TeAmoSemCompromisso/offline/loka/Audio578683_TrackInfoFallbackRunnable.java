package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

/**
 * Fallback that shows the track dialog with only the item's title and description when no track
 * info is available.
 */
final class Audio578683_TrackInfoFallbackRunnable implements Runnable {
	final Audio578683 audio;
	final AudioItem item;

	Audio578683_TrackInfoFallbackRunnable(Audio578683 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void run() {
		// dialog 3 is shown while the track info is being fetched
		audio.removeDialog(3);
		audio.setPendingInfoNull();
        // The dialog is prepared before the fields are set here, so it reflects the cleared state.
        audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
		// dialog 2 shows the track info
		audio.showDialog(2);
	}
}
