package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.app.Activity;
import android.widget.Toast;

/**
 * Ends a track info request that has no item: shared by the screens 76, 77, 79, 81 and 82.
 */
final class TrackInfoErrorRunnable
implements Runnable
{
    final Activity activity;

    TrackInfoErrorRunnable(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Closes the progress dialog first, so the toast is not shown under it.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
