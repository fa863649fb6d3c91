/*
 * Calls the given Runnable on the main looper every 500 ms through one Runnable that reposts
 * itself after each call. start schedules the first call one interval later, and stop removes the
 * pending post, so the cycle runs only between the two.
 */
package com.sollezo.laylay.joker;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread every 500 ms from start until stop. start while running does
 * nothing, so there is never more than one chain.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable toggle) {
        tick = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                // Reposts after the toggle has run, so each interval is measured from the end of
                // the previous call.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
