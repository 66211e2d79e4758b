package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio578679 activity;

  TrackInfoErrorRunnable(Audio578679 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // The duration value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
