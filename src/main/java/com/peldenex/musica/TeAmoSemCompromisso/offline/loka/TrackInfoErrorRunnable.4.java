package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio578681 audio;

    TrackInfoErrorRunnable(final Audio578681 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        // Dialog 3 is removed before the long toast, so it does not stay open behind the error
        // message.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
