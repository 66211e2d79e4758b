/*
 * Download listener bound to one item and an Audio578675 owner: Shoutcast info is passed to the
 * owner, which shows it and opens the item, and the text from some errors is kept on the owner.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class Audio578675_StreamInfoCallback implements Downloader.DownloadListener {
    final  Audio578675 owner;
    final  AudioItem item;
    
    Audio578675_StreamInfoCallback(Audio578675 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        this.owner.showTrackInfoAndOpen(item, info);
    }
    
    @Override
    public final void onError(String badHtml, int status) {
        // Only these two error codes carry the received text
        switch (status) {
        case -3:
        case -1:
            // Any other status is ignored, so lastHtml keeps its earlier value.
            this.owner.lastHtml = badHtml;
            break;
        }
    }
}
