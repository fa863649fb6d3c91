/*
 * Passes Shoutcast info downloaded for one audio item to the owning Audio606976, and stores the
 * failing url in its lastBadHtml field for some download errors.
 */
package com.sollezo.laylay.joker;

final class Audio606976DownloadListener implements ShoutcastDownloader.DownloadListener
{
	@Override
	public final void onInfoDownloaded (ShoutcastInfo info)
	{
		this.audio.showShoutcastInfo (this.item, info);
	}
	
	// remember the url for error codes -3 and -1
	@Override
	public final void onDownloadError (String url, int errorCode)
	{
		switch (errorCode)
		{
			case -3:
			case -1:
				this.audio.lastBadHtml = url;
				break;
			// Any other error code leaves lastBadHtml as it was.
			default:
				break;
		}
	}
	
	// constructor
	Audio606976DownloadListener (Audio606976 audio, AudioItem item)
	{
		super ();
		this.audio = audio;
		this.item = item;
	}
	
	final Audio606976 audio;
	final AudioItem item;
}
