/*
 * Relays downloader results for one audio item back to its Audio578683 instance, showing shoutcast
 * info for that item or recording rejected html on errors.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class Audio578683_StreamInfoCallback implements Downloader.DownloadListener {
	final Audio578683 audio;
	final AudioItem item;

	Audio578683_StreamInfoCallback(Audio578683 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void onShoutcastInfo(final ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
    }

	@Override
    public final void onError(final String invalidHtml, final int reason) {
		// keep the returned html only for these failure reasons
		switch (reason) {
            case -3:
            case -1:
                // Any other reason code leaves the previously stored html untouched, so it may
                // still hold html from an earlier failure.
                audio.lastBadHtml = invalidHtml;
                break;
		}
    }
}
