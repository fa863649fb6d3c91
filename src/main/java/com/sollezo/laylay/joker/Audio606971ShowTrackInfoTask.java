package com.sollezo.laylay.joker;

/**
 * Shows track info without any lookup result: artist, album and year are blank.
 * prepareTrackInfoView runs here before showingTrackInfo is set.
 */
final class Audio606971ShowTrackInfoTask implements Runnable
{
	@Override
	public final void run ()
	{
		this.audio.removeDialog (3);
		
		this.audio.dismissLoadingState ();
		this.audio.prepareTrackInfoView ();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";					
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.formatTrackInfo ();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog (2);
	}
	
	final Audio606971 audio;
	final AudioItem item;

	Audio606971ShowTrackInfoTask (Audio606971 audio, AudioItem item)
	{
		super ();
		this.audio = audio;
		this.item = item;
	}
}
