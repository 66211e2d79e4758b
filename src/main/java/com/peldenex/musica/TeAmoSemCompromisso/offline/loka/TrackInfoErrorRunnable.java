package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable
{
    final Audio578676 activity;

    TrackInfoErrorRunnable(Audio578676 audio578676Activity)
    {
        activity = audio578676Activity;
    }

    @Override
    public final void run()
    {
        // Closes the progress dialog first, so the toast is not shown under it.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
