/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    TrackInfoErrorTask(Audio578684 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio578684 audio;
}
