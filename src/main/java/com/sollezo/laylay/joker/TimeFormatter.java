/*
 * Turns a millisecond position into a clock string, dropping fractions of a second and clamping
 * negatives to zero.
 */
package com.sollezo.laylay.joker;

import java.util.Locale;

/**
 * Playback times for the player bar.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * m:ss below an hour (0 gives "0:00"), h:mm:ss from an hour on; negative times give "0:00".
     */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        // For example, 3725000 ms is 3725 s, so hours is 1 and the result is "1:02:05". By
        // contrast, 59999 ms is 59 s and gives "0:59".
        int hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
