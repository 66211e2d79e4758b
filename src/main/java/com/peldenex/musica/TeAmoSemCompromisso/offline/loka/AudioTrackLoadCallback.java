package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class AudioTrackLoadCallback
  implements Downloader.DownloadListener
{
  final Audio578679 activity;
  final AudioItem item;

  AudioTrackLoadCallback(Audio578679 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
  {
    this.activity.showTrackInfo(this.item, shoutcastInfo);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only status codes -3 and -1 set the activity's lastBadHtml; all other codes are ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = message;
  }
}
