package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Audio578677 audio;
	
	TrackInfoErrorRunnable(Audio578677 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
