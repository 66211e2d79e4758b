/*
 * Passes a downloaded shoutcast result for an item to Audio578677.showTrackInfo, and keeps the
 * error HTML when the code is -3 or -1.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class TrackInfoDownloadCallback implements Downloader.DownloadListener {
	private final Audio578677 audio;
    private final AudioItem item;
    
    TrackInfoDownloadCallback(Audio578677 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		this.audio.showTrackInfo(this.item, shoutcastInfo);
	}
	
	@Override
	public final void onError(String html, int code) {
		// Any other code is ignored, leaving lastErrorHtml as it was.
		switch (code) {
			case -3:
			case -1:
				this.audio.lastErrorHtml = html;
		}
	}
}
