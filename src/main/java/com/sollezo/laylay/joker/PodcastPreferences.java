/*
 * A static holder that cannot be created; its player type ignores the context and is always
 * STREAM.
 */
package com.sollezo.laylay.joker;

import android.content.Context;

/**
 * Podcast playback settings of the audio screens.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** Tracks are always streamed. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
