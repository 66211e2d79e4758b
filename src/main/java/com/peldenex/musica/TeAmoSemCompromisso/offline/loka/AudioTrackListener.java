/*
 * Passes one track's download callbacks to the activity: Shoutcast info goes to showTrackInfo for
 * that track, and responses for reasons -3 or -1 are kept as lastBadHtml.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class AudioTrackListener implements Downloader.DownloadListener {
    AudioTrackListener(Audio578684 activity, AudioItem track) {
        audio = activity;
        item = track;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String response, int reason) {
        // Responses for any other reason are dropped.
        if(reason == -3 || reason == -1) audio.lastBadHtml = response;
    }

    final Audio578684 audio;
    final AudioItem item;
}
