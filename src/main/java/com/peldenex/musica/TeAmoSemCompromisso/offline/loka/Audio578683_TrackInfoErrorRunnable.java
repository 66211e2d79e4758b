package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.widget.Toast;

/**
 * Shown when track info cannot be fetched: it dismisses the waiting dialog and tells the user with
 * a toast.
 */
final class Audio578683_TrackInfoErrorRunnable implements Runnable {
	final Audio578683 audio;

	Audio578683_TrackInfoErrorRunnable(Audio578683 audio) {
		this.audio = audio;
	}

	@Override
    public final void run() {
		// dialog 3 is shown while the track info is being fetched
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
