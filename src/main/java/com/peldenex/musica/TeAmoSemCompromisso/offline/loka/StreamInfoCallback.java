/*
 * Passes download results for one AudioItem to Audio578680: stream info is shown for that item,
 * and error codes -3 or -1 keep the returned HTML in lastHtml.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class StreamInfoCallback implements Downloader.DownloadListener {
	final Audio578680 audio;
	final AudioItem item;
	
	StreamInfoCallback(Audio578680 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
		audio.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch(errorCode) {
			case -3: 
			case -1: 
				audio.lastHtml = html;
			// Codes -3 and -1 fall through to here after storing the HTML; -2 and any other code
			// change nothing.
			case -2: 
			default:
				return;
		}
	}
}
