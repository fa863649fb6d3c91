/*
 * Removes dialog id 3 on audio and shows a long toast saying that track info could not be got.
 */
package com.sollezo.laylay.joker;

import android.widget.Toast;

final class Audio606968TrackInfoErrorTask implements Runnable {
    final Audio606968 audio;

    Audio606968TrackInfoErrorTask(Audio606968 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
