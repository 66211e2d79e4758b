package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.widget.Toast;

final class NoItemCallback implements Runnable {
	final Audio578680 audio;
	
	NoItemCallback(Audio578680 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio578680.DIALOG_GET_TRACK_INFO);
		// The dialog with id 3 is removed before the message is shown.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
