/*
 * Fills the Audio606976 track info fields from a lookup result, or with blanks when the result is
 * null, then formats them and swaps dialog 3 for dialog 2.
 */
package com.sollezo.laylay.joker;

final class Audio606976TrackInfoCallback implements TrackInfoCallback
{
	@Override
	public final void onTrackInfo (TrackInfo trackInfo)
	{
		this.audio.removeDialog (3);
		
		this.audio.dismissLoadingState ();
		this.audio.trackInfoTitle = this.item.title;
		
		if (trackInfo != null)
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";					
		}
		
		// Title and description always come from the item, and the Shoutcast field is always
		// cleared.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		
		this.audio.formatTrackInfo ();
		this.audio.showingTrackInfo = true;
		// Runs after formatting and after showingTrackInfo is set, the reverse of the order in the
		// show-without-lookup task.
		this.audio.prepareTrackInfoView ();
		this.audio.showDialog (2);
	}
	
	final Audio606976 audio;
	final AudioItem item;
	
	Audio606976TrackInfoCallback (Audio606976 audio, AudioItem item)
	{
		super ();
		this.audio = audio;
		this.item = item;
	}
}
