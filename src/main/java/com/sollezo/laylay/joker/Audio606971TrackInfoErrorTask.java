/*
 * Closes dialog 3 on the Audio606971 and shows a long toast saying track info could not be
 * obtained.
 */
package com.sollezo.laylay.joker;

import android.widget.Toast;

final class Audio606971TrackInfoErrorTask implements Runnable
{
	@Override
	public final void run ()
	{
		this.audio.removeDialog (3);
		Toast.makeText
			(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
	}
	
	final Audio606971 audio;
	
	Audio606971TrackInfoErrorTask (Audio606971 audio)
	{
		super ();
		this.audio = audio;
	}
}
