package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    final Audio578682 owner;

    TrackInfoErrorRunnable(Audio578682 audio)
    {
        owner = audio;
       
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
