package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class Audio578683_TrackInfoCallback implements TrackInfoListener {
	final Audio578683 audio;
	final AudioItem item;

	Audio578683_TrackInfoCallback(Audio578683 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * The title and description always come from the item. Artist, album and year come from the
	 * received info, or are blank when the info is null.
	 */
	@Override
    public final void onTrackInfo(final TrackInfo info) {
		// dialog 3 is shown while the track info is being fetched
		audio.removeDialog(3);
		audio.setPendingInfoNull();
		audio.trackInfoTitle = item.title;
		if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
		}
		else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
		}

        // Shoutcast info is cleared because this path does not supply it.
        audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // The dialog is prepared after all fields are set so it shows the new values.
        audio.prepareTrackInfoDialog();
		// dialog 2 shows the track info
		audio.showDialog(2);
	}
}
