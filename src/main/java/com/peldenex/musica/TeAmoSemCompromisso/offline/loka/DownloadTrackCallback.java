/*
 * Download listener bound to one item. Errors -3 and -1 keep the returned HTML on
 * audio.lastBadHtml, other codes are ignored, and shoutcast info is passed to showTrackInfo for
 * the item.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class DownloadTrackCallback implements Downloader.DownloadListener {

    final Audio578681 audio;
    final AudioItem item;

    DownloadTrackCallback(final Audio578681 audio, final AudioItem mainItem) {
        this.audio = audio;
        this.item = mainItem;
    }

    @Override
    public void onError(String html, int errorStatus) {
        // Guarda o HTML apenas para os códigos -3 e -1.
        if (errorStatus == -3 || errorStatus == -1) {
            // Each matching error overwrites the previous HTML, and other codes leave it
            // unchanged.
            audio.lastBadHtml = html;
        }
    }

    @Override
    public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        audio.showTrackInfo(item, shoutcastInfo);
    }

}
