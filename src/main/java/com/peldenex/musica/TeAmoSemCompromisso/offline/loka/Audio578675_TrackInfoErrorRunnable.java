/*
 * Closes the progress dialog on the owner and shows a long toast saying track info could not be
 * obtained, as a Runnable that the caller can post.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.widget.Toast;

final class Audio578675_TrackInfoErrorRunnable implements Runnable {
    final  Audio578675 owner;
    
    Audio578675_TrackInfoErrorRunnable(Audio578675 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(Audio578675.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
