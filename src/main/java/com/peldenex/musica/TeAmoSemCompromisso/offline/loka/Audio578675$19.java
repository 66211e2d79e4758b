package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info could not be fetched.
 */
final class Audio578675$19 implements Runnable {
    final  Audio578675 owner;
    
    Audio578675$19(Audio578675 audio578675) {
        this.owner = audio578675;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
