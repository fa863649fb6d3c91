package com.sollezo.laylay.joker;

import android.widget.Toast;

final class Audio606968TrackInfoErrorTask implements Runnable {
    final Audio606968 this$0;

    Audio606968TrackInfoErrorTask(Audio606968 audio606968) {
        this.this$0 = audio606968;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
