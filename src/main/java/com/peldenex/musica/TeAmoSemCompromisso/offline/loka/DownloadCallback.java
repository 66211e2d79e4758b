/*
 * Download listener that forwards shoutcast info for its item to the owner's track-info display.
 * On error codes -1 and -3 it keeps the returned HTML in the owner's lastBadHtml, and it ignores
 * other codes.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

final class DownloadCallback implements Downloader.DownloadListener
{
	final Audio578682 owner;
	final AudioItem item;

	DownloadCallback(Audio578682 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info)
	{
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code)
	{
		if(code == -3 || code == -1)
			owner.lastBadHtml = html;
		}
}
