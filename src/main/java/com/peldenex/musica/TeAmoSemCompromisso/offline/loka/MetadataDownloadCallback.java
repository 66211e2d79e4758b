/*
 * Passes download events for one audio item back to its activity. Shoutcast info is shown together
 * with the item; of the errors, only codes -1 and -3 keep the returned HTML on the activity, and
 * every other code is ignored.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class MetadataDownloadCallback
implements com.peldenex.musica.TeAmoSemCompromisso.offline.loka.Downloader.DownloadListener
{
    final Audio578676 activity;
    final com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioItem item;

    MetadataDownloadCallback(Audio578676 activity, com.peldenex.musica.TeAmoSemCompromisso.offline.loka.AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(com.peldenex.musica.TeAmoSemCompromisso.offline.loka.ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code)
    {
        switch (code)
        {
        default:
            return;

        // Both codes share one store, so a later matching error replaces the HTML kept earlier.
        case -1: 
        case -3: 
            activity.lastBadHtml = html;
            break;
        }
    }
}
